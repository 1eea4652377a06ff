/*
 * Runs after a rule is saved and rebuilds rule formulas from the stored config rows. When a rule
 * number is present and sourceType is "temp", it copies the template's item values onto every
 * instance row and then rewrites each device's sysRulesProd formula. Otherwise it rebuilds,
 * updates or inserts the prod row for a single device. In both cases the s_sysParamConf rows are
 * linked through fatherId into trees by buildTree, and getRuleStr renders each tree as a bracketed
 * formula string. Batch writes pack one value per row into "-#-"-joined strings. Only afterInvoke
 * does any work.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>描述: 修改模板更新实例</p>
 */
public class RuleTempSyncExamplePluginImpl implements CustomMethodPlugin {

	private Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public Object beforeInvoke(Map<String, Object> paramHashMap) {

		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> paramHashMap) {

		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> paramHashMap) {

		// Starts empty so that the size checks below treat a select with no entity as "no config
		// rows".
		List<Map> configList = new ArrayList<Map>();

		//提取实现里必要的参数值
		String sysRuleNo = String.valueOf(paramHashMap.get("ruleNo"));
		// The top-level ruleNo wins, and the where-clause key is the fallback.
		if(StrUtil.isNull(sysRuleNo)){
			sysRuleNo = String.valueOf(paramHashMap.get("sysParamConf.w_sysRuleNo"));
		}
		String w_sourceType = String.valueOf(paramHashMap.get("sysParamConf.w_sourceType"));
		String rulesType = String.valueOf(paramHashMap.get("rulesType"));

		// 模板更新
		if(StrUtil.isNotNull(sysRuleNo) && "temp".equals(w_sourceType)){

			// The template branch takes rulesType from the template fields, while the instance
			// branch keeps the top-level rulesType.
			rulesType = String.valueOf(paramHashMap.get("sysRulesTemplate.rulesType"));
			//查询该模板规则下是否存在实例，存在则将模板配置同步到实例

			//首先根据配置表该模板规则的example类型查询count
			Map<String, Object> w_exampleMap = new HashMap<String,Object>();
			w_exampleMap.put("sysParamConf.w_sourceType", "example");
			w_exampleMap.put("sysParamConf.w_sysRuleNo", sysRuleNo);
			// Counts the instance rows that use this rule. All the syncing below runs only when
			// the count is above zero. The cast on the next line expects the entity to be a Long.
			ResultEntity  exampleCountEntity = IusPluginUtil.getInstance().select("plateform", "count", "s_sysParamConf", w_exampleMap);
			if(!Validator.isEmpty(exampleCountEntity) && !Validator.isEmpty(exampleCountEntity.getEntity())){
				Long exampleCount = (Long) exampleCountEntity.getEntity();
				if(exampleCount>0){
					//先查询配置表该模板规则下的数据配置
					Map<String, Object> w_tempConfMap = new HashMap<String,Object>();
					w_tempConfMap.put("sysParamConf.w_sourceType", "temp");
					w_tempConfMap.put("sysParamConf.w_sysRuleNo", sysRuleNo);
					ResultEntity  resultEntity2 = IusPluginUtil.getInstance().select("plateform", "list", "s_sysParamConf", w_tempConfMap);
					if(!Validator.isEmpty(resultEntity2) && !Validator.isEmpty(resultEntity2.getEntity())){
						configList = (List<Map>) resultEntity2.getEntity(); 
					}

					//查询配置表无数据，则删除对应配置表及实例表
					if(configList.size()<=0){
						Map<String, Object> d_whereMap = new HashMap<String, Object>();
						d_whereMap.put("sysParamConf.w_sysRuleNo", sysRuleNo);
						d_whereMap.put("sysRulesProd.w_rulesNo", sysRuleNo);
						ResultEntity  d_resultEntity = IusPluginUtil.getInstance().saveInvoke("plateform", "d_sysParamConf,d_sysRulesProd", d_whereMap);
						log.info("删除模板不存在的情况下的配置及对应实例d_resultEntity:"+d_resultEntity.toString());
						return null;
					}

					//用temp配置项同步修改example配置
					String nodeIds = "";
					String paramJuds = "";
					String paramVals = "";
					String ub_confSysRuleNo="";
					String sourceType = "";

					// Only rows with nodeType "item" are collected, so group rows in the instances
					// are left unchanged. The rule number and "example" are repeated once per
					// item, so each split row gets the same filter values.
					for(Map configMap : configList){
						//仅修改配置项
						if("item".equals(String.valueOf(configMap.get("nodeType")))){
							nodeIds = nodeIds + configMap.get("nodeId")+"-#-";
							paramJuds = paramJuds + configMap.get("paramJud")+"-#-";
							paramVals = paramVals + configMap.get("paramVal")+"-#-";
							ub_confSysRuleNo = ub_confSysRuleNo+ sysRuleNo +"-#-";
							sourceType = sourceType+"example-#-";  
						}
					}
							
					// With no items there is nothing to send. This return also keeps the trims
					// below from running on empty strings.
					if(nodeIds.indexOf("-#-")==-1){
						return null;
					}
					// Drops the trailing three-character separator. For example, "n1-#-n2-#-"
					// becomes "n1-#-n2", and the other four strings stay aligned slot by slot.
					nodeIds = nodeIds.substring(0, nodeIds.length()-3);
					paramJuds = paramJuds.substring(0, paramJuds.length()-3);
					paramVals = paramVals.substring(0, paramVals.length()-3);
					ub_confSysRuleNo = ub_confSysRuleNo.substring(0, ub_confSysRuleNo.length()-3);
					sourceType = sourceType.substring(0, sourceType.length()-3);


					// Each key holds a parallel list. ifBatch and splitAttr ask the save call to
					// split on w_nodeId and update one row per slot.
					Map<String, Object> w_ubMap = new HashMap<String, Object>();
					w_ubMap.put("sysParamConf.w_nodeId", nodeIds);//节点ID
					w_ubMap.put("sysParamConf.w_sourceType", sourceType);//来源类型
					w_ubMap.put("sysParamConf.w_sysRuleNo", ub_confSysRuleNo);//模板规则编号
					w_ubMap.put("sysParamConf.paramJud", paramJuds);//判断符
					w_ubMap.put("sysParamConf.paramVal", paramVals);//判断值
					w_ubMap.put("ifBatch", "T");//标识是否进行批量处理
					w_ubMap.put("sysParamConf.splitAttr", "w_nodeId");//被拆分的列名称
					ResultEntity  resultEntity = IusPluginUtil.getInstance().saveInvoke("plateform", "ub_sysParamConf", w_ubMap);
					log.info("修改模板规则项同步conf表返回值：resultEntity=========="+resultEntity.toString());

					//修改conf表后再修改prod表
					if(!Validator.isEmpty(resultEntity) && "操作成功".equals(resultEntity.getMessage())){

						//查询实例表数据
						w_exampleMap.put("sysParamConf.w_sourceType", "example");
						w_exampleMap.put("sysParamConf.w_sysRuleNo", sysRuleNo);
						ResultEntity  exampleListEntity = IusPluginUtil.getInstance().select("plateform", "list", "s_sysParamConf", w_exampleMap);

						//修改实例数据
						if(!Validator.isEmpty(exampleListEntity) && !Validator.isEmpty(exampleListEntity.getEntity())){
							List<Map> exampleList = (List<Map>) exampleListEntity.getEntity();
							// Groups instance rows by sysParamId, so each device gets its own
							// formula. Rows with no sysParamId group under the key "null".
							Map<String,List<Map>>  tempMap = new HashMap<String,List<Map>>();
							for(Map exampleData : exampleList){
								String deviceId = String.valueOf(exampleData.get("sysParamId"));
								if(tempMap.containsKey(deviceId)){
									List<Map> deviceGroupList = tempMap.get(deviceId);
									deviceGroupList.add(exampleData);
								}else{
									List<Map> tempList = new ArrayList<Map>();
									tempList.add(exampleData);
									tempMap.put(deviceId, tempList);
								}

							}  

							//设置修改变量值
							Map<String, Object> w_ubProdMap = new HashMap<String, Object>();
							String  deviceIds = "";
							String inRuleStrs = "";
							String outRuleStrs = "";
							String ub_prodSysRuleNos = "";

							//根据模板类型设置
							if("deviceWarn".equals(rulesType)){//告警
								String dealType = String.valueOf(paramHashMap.get("sysRulesTemplate.nodeType"));
								String constantStatus = String.valueOf(paramHashMap.get("sysRulesTemplate.nodeStatus"));
								w_ubProdMap.put("sysRulesProd.dealType", dealType);
								w_ubProdMap.put("sysRulesProd.constantStatus", constantStatus);

								//设备分组构造
								for (String key : tempMap.keySet()) {

									List<Map> confList = tempMap.get(key);
									List<Map> conftreeList = buildTree(confList);
									String inRuleStr =  getRuleStr(conftreeList);
									deviceIds = deviceIds+key+"-#-";
									inRuleStrs = inRuleStrs+inRuleStr+"-#-" ;
									ub_prodSysRuleNos = ub_prodSysRuleNos+ sysRuleNo+"-#-";

								} 
							}else if("deviceLinkageControl".equals(rulesType)){//设备联动控制

								//设备分组构造
								for (String key : tempMap.keySet()) {
									
									List<Map> confList = tempMap.get(key);
									List<Map> inConfList = new ArrayList<Map>();
									List<Map> outConfList = new ArrayList<Map>();
									//区分in和out配置项列表
									for(Map map : confList){
										// Rows whose ifSubParam is "in" form the condition. Every
										// other row, including one with the field missing, goes to
										// the action side.
										if("in".equals(String.valueOf(map.get("ifSubParam")))){
											inConfList.add(map);
										}else{
											outConfList.add(map);
										}
									}
									String inRuleStr =  getRuleStr(buildTree(inConfList));
									String outRuleStr = getRuleStr(buildTree(outConfList));
									deviceIds = deviceIds+key+"-#-";
									inRuleStrs = inRuleStrs+inRuleStr+"-#-" ;
									outRuleStrs = outRuleStrs+outRuleStr+"-#-";
									ub_prodSysRuleNos = ub_prodSysRuleNos+ sysRuleNo+"-#-";

								} 
								// formulaCal is trimmed and set only for linkage rules. For
								// warning rules it is never sent.
								outRuleStrs = outRuleStrs.substring(0,outRuleStrs.length()-3);
								w_ubProdMap.put("sysRulesProd.formulaCal", outRuleStrs);
							}


							// tempMap cannot be empty here because exampleList was non-empty, so
							// for either rule type these strings end with a separator to strip.
							deviceIds = deviceIds.substring(0,deviceIds.length()-3);
							inRuleStrs = inRuleStrs.substring(0,inRuleStrs.length()-3);
							ub_prodSysRuleNos = ub_prodSysRuleNos.substring(0,ub_prodSysRuleNos.length()-3);

							//通用设置
							w_ubProdMap.put("sysRulesProd.w_cateId", deviceIds);
							w_ubProdMap.put("sysRulesProd.w_rulesNo", ub_prodSysRuleNos);
							w_ubProdMap.put("sysRulesProd.formulaSrc", inRuleStrs);
							w_ubProdMap.put("sysRulesProd.modifyTime", DateUtils.Now.fmt_yyyyMMdd_HHmmss());
							w_ubProdMap.put("sysRulesProd.formulaDesc", String.valueOf(paramHashMap.get("sysRulesTemplate.formulaDesc")));
							w_ubProdMap.put("ifBatch", "T");//标识是否进行批量处理
							// Splitting on w_cateId writes each device's slot to its own prod row.
							w_ubProdMap.put("sysRulesProd.splitAttr", "w_cateId");//被拆分的列名称

							//执行prod表批量修改
							ResultEntity  resultEntity1 = IusPluginUtil.getInstance().saveInvoke("plateform", "ub_sysRulesProd", w_ubProdMap);
							log.info("修改prod表规则字符串返回值：resultEntity1=========="+resultEntity1.toString());
							
						}
					}
				}
			}
		}else{//实例更新

			// The instance branch. sysName falls back to "rpac" through doNull.
			String sysName = StrUtil.doNull(String.valueOf(paramHashMap.get("sysName")), "rpac");
			String modelTypes = String.valueOf(paramHashMap.get("modelTypes"));//更新类型(保存或更新)
			String deviceId = String.valueOf(paramHashMap.get("sysParamConf.sysParamId"));
			String inRuleStr = null;
			String outRuleStr = null;
			// A modelTypes value starting with "d_" selects the update path, and then the device
			// id is read from the where key. A missing modelTypes becomes the string "null", which
			// takes the insert path.
			if(modelTypes.startsWith("d_")){//更新类型
				deviceId = String.valueOf(paramHashMap.get("sysParamConf.w_sysParamId"));
			}

			//查询规则配置表
			Map<String, Object> w_exampleMap = new HashMap<String,Object>();
			w_exampleMap.put("sysParamConf.w_sourceType", "example");
			w_exampleMap.put("sysParamConf.w_sysRuleNo", sysRuleNo);
			w_exampleMap.put("sysParamConf.w_sysParamId", deviceId);
			// Loads only this device's instance rows for the rule.
			ResultEntity  resultEntity2 = IusPluginUtil.getInstance().select("plateform", "list", "s_sysParamConf", w_exampleMap);
			if(!Validator.isEmpty(resultEntity2) && !Validator.isEmpty(resultEntity2.getEntity())){
				configList = (List<Map>) resultEntity2.getEntity(); 
			}

			//如果配置表无数据，则删除对应配置表及实例表
			if(configList.size()<=0){
				Map<String, Object> d_whereMap = new HashMap<String, Object>();
				d_whereMap.put("sysParamConf.w_sysRuleNo", sysRuleNo);
				d_whereMap.put("sysParamConf.w_sysParamId", deviceId);
				d_whereMap.put("sysRulesProd.w_rulesNo", sysRuleNo);
				d_whereMap.put("sysRulesProd.w_cateId", deviceId);
				ResultEntity  d_resultEntity = IusPluginUtil.getInstance().saveInvoke("plateform", "d_sysParamConf,d_sysRulesProd", d_whereMap);
				log.info("删除模板不存在的情况下的配置及对应实例d_resultEntity:"+d_resultEntity.toString());
				return null;
			}

			// For rule types other than linkage, outRuleStr stays null and formulaCal is never
			// set.
			if("deviceLinkageControl".equals(rulesType)){//设备联动控制
				List<Map> inConfigList = new ArrayList<Map>();
				List<Map> outConfigList = new ArrayList<Map>();
				//区分in和out配置项列表
				for(Map map : configList){
					if("in".equals(String.valueOf(map.get("ifSubParam")))){
						inConfigList.add(map);
					}else{
						outConfigList.add(map);
					}
				}

				//in数据处理
				List<Map> inConftreeList = buildTree(inConfigList);
				inRuleStr =  getRuleStr(inConftreeList);

				//out数据处理
				List<Map> outConftreeList = buildTree(outConfigList);
				outRuleStr =  getRuleStr(outConftreeList);
			}else{
				//数据处理
				List<Map> conftreeList = buildTree(configList);
				inRuleStr =  getRuleStr(conftreeList);
			}

			//根据规则类型修改实例表
			Map<String, Object> saveProdMap = new HashMap<String,Object>();
			// The update matches on cateId and rulesNo. Warning fields here come from the
			// top-level nodeType and nodeStatus, not from the template keys.
			if(modelTypes.startsWith("d_")){//修改实例
				saveProdMap.put("sysRulesProd.w_cateId", deviceId);
				saveProdMap.put("sysRulesProd.w_rulesNo", sysRuleNo);
				saveProdMap.put("sysRulesProd.formulaSrc", inRuleStr);
				if("deviceWarn".equals(rulesType)){//告警
					String dealType = String.valueOf(paramHashMap.get("nodeType"));
					String constantStatus = String.valueOf(paramHashMap.get("nodeStatus"));
					saveProdMap.put("sysRulesProd.dealType", dealType);
					saveProdMap.put("sysRulesProd.constantStatus", constantStatus);

				}else if("deviceLinkageControl".equals(rulesType)){//设备联动控制
					saveProdMap.put("sysRulesProd.formulaCal", outRuleStr);
				}

				ResultEntity  resultEntity1 = IusPluginUtil.getInstance().saveInvoke("plateform", "u_sysRulesProd", saveProdMap);
				log.info("修改prod表返回值：resultEntity1=========="+resultEntity1.toString());
			}else{//保存实例
				// The insert path builds a complete prod row, with delStatus "F" and createTime
				// set to now.
				String deviceNo = String.valueOf(paramHashMap.get("deviceNo"));
				String deviceCname = String.valueOf(paramHashMap.get("deviceCname"));
				String rulesName = String.valueOf(paramHashMap.get("rulesName"));
				String formulaDesc = String.valueOf(paramHashMap.get("formulaDesc"));

				if("deviceWarn".equals(rulesType)){//告警
					String dealType = String.valueOf(paramHashMap.get("nodeType"));
					String constantStatus = String.valueOf(paramHashMap.get("nodeStatus"));
					saveProdMap.put("sysRulesProd.dealType", dealType);
					saveProdMap.put("sysRulesProd.constantStatus", constantStatus);
				}else if("deviceLinkageControl".equals(rulesType)){//设备联动控制
					saveProdMap.put("sysRulesProd.formulaCal", outRuleStr);
				}
				saveProdMap.put("sysRulesProd.cateId", deviceId);
				saveProdMap.put("sysRulesProd.cateName", deviceCname);
				saveProdMap.put("sysRulesProd.cateNo", deviceNo);
				saveProdMap.put("sysRulesProd.createTime", DateUtils.Now.fmt_yyyyMMdd_HHmmss());
				saveProdMap.put("sysRulesProd.delStatus", "F");
				saveProdMap.put("sysRulesProd.rulesName", rulesName);
				saveProdMap.put("sysRulesProd.rulesNo", sysRuleNo);
				saveProdMap.put("sysRulesProd.formulaSrc", inRuleStr);
				saveProdMap.put("sysRulesProd.sysName", sysName);
				saveProdMap.put("sysRulesProd.formulaDesc", formulaDesc);
				saveProdMap.put("sysRulesProd.rulesType", rulesType);

				ResultEntity  resultEntity3 = IusPluginUtil.getInstance().saveInvoke("plateform", "i_sysRulesProd", saveProdMap);
				log.info("新增prod表返回值：resultEntity2=========="+resultEntity3.toString());
			}
		}

		// Every path returns null. Save results are only written to the log.
		return null;
	}

	
	/**
	 * 获取规则字符串
	 * @param list
	 * @return
	 */
	private String getRuleStr(List<Map> list){
		// Renders the tree inside one pair of brackets. An item adds paramRef + "{{paramKey}}" +
		// paramJud + paramVal. A group takes its trimmed paramRef and replaces every space in it
		// with its children's rendered string. For example, items ("", t, >, 5) and (&&, h, <, 9)
		// give "({{t}}>5&&{{h}}<9)". An empty list gives "()".
		String ruleStr = "(";
		for(Map dataMap : list){
			String str = "";
			if("group".equals(dataMap.get("nodeType"))){//分组
				str = String.valueOf(dataMap.get("paramRef")).trim().replace(" ", getRuleStr((List<Map>)dataMap.get("children")));
				ruleStr += str;
			}else{
				// In this branch str is still "", so it adds nothing. A null field is appended as
				// the text "null".
				ruleStr = ruleStr+str + dataMap.get("paramRef")+"{{"+dataMap.get("paramKey")+"}}"+dataMap.get("paramJud")+dataMap.get("paramVal");
			}
		}
		ruleStr += ")";
		return ruleStr;
	}

	/**
	 * 生成树形结构
	 * @param menuList
	 * @return
	 */
	private  List<Map> buildTree(List<Map> menuList){
		// Only rows whose fatherId is "0" become roots, and rows that cannot be reached from a
		// root are dropped. The input maps are changed in place, because each one gets a children
		// entry.
		List<Map> treeMenus = new ArrayList<Map>();
		for(Map  menuNode : getRootNode(menuList)) {
			menuNode = buildChildTree(menuNode,menuList);
			treeMenus.add(menuNode);
		}
		return treeMenus;
	}
	
	/**
	 * 递归执行添加节点
	 * @param pNode
	 * @param menuList
	 * @return
	 */
	private  Map buildChildTree(Map pNode,List<Map> menuList){
		List<Map> childMenus = new ArrayList<Map>();
		for(Map menuNode : menuList) {
			// Every row must carry a fatherId, because equals is called on it. The comparison also
			// needs fatherId and nodeId to be the same type, since a String never equals a Long.
			if(menuNode.get("fatherId").equals(pNode.get("nodeId"))) {
				childMenus.add(buildChildTree(menuNode,menuList));
			}
		}
		// Overwrites any children list left from an earlier build of the same maps.
		pNode.put("children", childMenus);
		return pNode;
	}

	/**
	 * 获取根节点
	 * @param menuList
	 * @return
	 */
	private  List<Map> getRootNode(List<Map> menuList){
		List<Map> rootMenuLists = new ArrayList<Map>();
		for(Map  menuNode : menuList) {
			if("0".equals(menuNode.get("fatherId"))){
				rootMenuLists.add(menuNode);
			}
		}
		return rootMenuLists;
	}
}
