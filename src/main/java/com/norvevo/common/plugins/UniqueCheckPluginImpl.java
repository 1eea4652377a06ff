/*
 * Pre-save duplicate check. For each entry of the comma-separated modelTypes, the object name is
 * the text after the first underscore (i_flTools gives flTools). The check builds a where-map from
 * the submitted values of the configured columns and runs that object's s_ query; any existing
 * match throws BusinessException and stops the save. The checkColumn rule is either a JSON array
 * of key, msg, type and check objects, or a plain list of obj.col entries joined by commas (AND)
 * or || (OR). Only the JSON form lets a single match pass when an update targets that same record,
 * which checkUpdateIsSelfObj decides. run delegates to beforeInvoke.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.NumberUtils;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * <p> 重复数据校验，存在则不能新增
 */
public class UniqueCheckPluginImpl implements CustomMethodPlugin{
	private Logger log = LoggerFactory.getLogger(this.getClass());
	/**调用数据前置插件处理
	 * @param param
	 * @return
	 */
	@Override
	public Object beforeInvoke(Map<String, Object> param) {
		log.info("start->> \u6267\u884c\u63d2\u4ef6\u4e8b\u524d\u65b9\u6cd5....");
		//查询当前提交的modelType
		String modelType = String.valueOf(param.get("modelTypes"));
		String checkColumn=String.valueOf(param.get("checkColumn"));
		log.info("check.checkColumn\u5224\u91cd\u89c4\u5219->"+checkColumn);
		if(!StrUtil.isNull(modelType)){
			// The JSON form is used whenever checkColumn parses as a JSON array; anything else,
			// including a missing value, falls to the plain-list form.
			if(isJSONArray(checkColumn)){
				String[] objNameArray=modelType.split(",");
				for(int i=0;i<objNameArray.length;i++){
					String messageStr="";
					// The rule array is reparsed for each model type, and messageStr, whereMap and
					// the null counters start fresh, so one type's rules never leak into another
					// type's query.
					JSONArray checkArray = JSONArray.fromObject(checkColumn);
					Map<String, Object> whereMap=new HashMap<>();
					Map<String, Object> checkNullMap = new HashMap<>();//关键字段
					int totalCheckNullCount=0;
					String objName=objNameArray[i].split("_")[1];
					// An entry containing i_ counts as an insert, while u_flTools, for example, is
					// an update; only updates can get the self-match exemption below.
					boolean objNameIsAdd = objNameArray[i].indexOf("i_") > -1;
					log.info("check.objName.isAdd,[{}]->{}",objName,objNameIsAdd);
					for(int j=0;j<checkArray.size();j++){
						JSONObject obj=(JSONObject) checkArray.get(j);
						String key=obj.getString("key");
						if(key.startsWith(objName)){
							String msg=obj.containsKey("msg")?StrUtil.doNull(obj.getString("msg"), ""):"";
							if(!StrUtil.isNull(msg)){
								messageStr+=msg+",";
							}
							String[] colArray = key.split("\\.");
							String value=String.valueOf(param.get(key));
							String type=obj.containsKey("type")?obj.getString("type"):"";
							// check defaults to W. A W column must be non-empty and becomes a
							// where condition. A T column only counts toward the all-empty test
							// below.
							String check=obj.containsKey("check")?obj.getString("check"):"W";
							if("W".equals(check)) {
								//获取到判重的字段进行校验
								if(Validator.isNull(value)) {
									throw new BusinessException("["+key+"]\u7684\u503c\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u540e\u518d\u6b21\u63d0\u4ea4");
								}
								// type or selects the OR prefix. For example, key flTools.toolsNo
								// with type or gives where key flTools.wo_toolsNo; any other type
								// gives flTools.w_toolsNo.
								String flag = "or".equals(type) ?".wo_":".w_";
								String attrKey = objName+flag+colArray[1];
								whereMap.put(attrKey, value);
							}
							if("T".equals(check)) {
								totalCheckNullCount += 1;
								if(Validator.isNull(value)) {
									checkNullMap.put(key, value);
								}
							}
							
						}
					}
					
					
					// Fails only when every T column is empty. With three T rules and two empty
					// values, checkNullMap holds 2 entries, 2 is not 3, and the save continues.
					// With zero T rules the test is skipped.
					if(totalCheckNullCount > 0 && totalCheckNullCount == checkNullMap.size()) {
						StringBuffer nullSts= new StringBuffer("");
						checkNullMap.forEach((k,v) -> nullSts.append(k).append(","));
						if(nullSts.length() > 0) {
							log.info("[" + nullSts.substring(0, nullSts.length() -1) + "]\u53c2\u6570\u503c\u4e0d\u80fd\u5168\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u540e\u518d\u6b21\u63d0\u4ea4");
						}
						throw new BusinessException("\u5173\u952e\u53c2\u6570\u503c\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u540e\u518d\u6b21\u63d0\u4ea4");
					}
					
					log.info("check.whereMap->{}",JSONObject.fromObject(whereMap));
					// With no W columns for this object, no query runs and the object passes.
					if(whereMap.size()>0){
						// Uses the list query so the matched rows are available to the self check;
						// a null entity is only logged and the object passes.
						ResultEntity resultEntity = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")), "list","s_"+objName, whereMap);
						if(null!=resultEntity.getEntity()){
							List histList = (List)resultEntity.getEntity();
							int checkCfCount = histList.size();
							log.info("checkCount->"+checkCfCount);
							// On an update, exactly one match is skipped via continue when it is
							// the record being edited. On an insert, or when it is another record,
							// the collected msg labels, with the trailing comma trimmed, go into
							// the error. Two or more matches fail even for updates, and that
							// message keeps the trailing comma.
							if(checkCfCount==1){//若为1条,则判断更新数据本身是否是修改自己本身，不是则不允许
								if(!objNameIsAdd) {
									boolean isMySelf = checkUpdateIsSelfObj(param, objName, histList);
									if(isMySelf) {
										continue;
									}
								}
								if(messageStr.length()>0){
									messageStr=messageStr.substring(0, messageStr.length()-1);
								}
								log.error("\u67e5\u8be2\u5230\u91cd\u590d\u8bb0\u5f55\u6570\uff1a"+String.valueOf(resultEntity.getEntity()));
								log.error(messageStr+"\u8fd9\u4e9b\u5b57\u6bb5\u5df2\u5b58\u5728\u91cd\u590d\u6570\u636e\uff0c\u4e0d\u80fd\u63d0\u4ea4\uff01");
								throw new BusinessException(messageStr+"\u7684\u503c\u5df2\u5b58\u5728,\u4e0d\u80fd\u91cd\u590d\u63d0\u4ea4\uff01");
							}else if(checkCfCount>1){
								log.error("\u67e5\u8be2\u5230\u91cd\u590d\u8bb0\u5f55\u6570\uff1a"+String.valueOf(resultEntity.getEntity()));
								log.error(messageStr+"\u8fd9\u4e9b\u5b57\u6bb5\u5df2\u5b58\u5728\u91cd\u590d\u6570\u636e\uff0c\u4e0d\u80fd\u63d0\u4ea4\uff01");
								throw new BusinessException(messageStr+"\u7684\u503c\u5df2\u5b58\u5728,\u4e0d\u80fd\u91cd\u590d\u63d0\u4ea4\uff01");
							}
						}else{
							log.info("check.resultEntity->{}",JSONObject.fromObject(resultEntity));
						}
					}
				}
			}else{
				String[] objNameArray=modelType.split(",");
				for(int i=0;i<objNameArray.length;i++){
					Map<String, Object> whereMap=new HashMap<>();
					String objName=objNameArray[i].split("_")[1];
					if (Validator.isNotNull(checkColumn)) {//判断是否需要进行判断属性值是否存在重复
						String flag = ".w_";
						String[] colName;
						// A || anywhere switches every column to .wo_ and splits on ||; otherwise
						// columns split on commas and use .w_. For example, flTools.a||flTools.b
						// gives flTools.wo_a and flTools.wo_b.
						if (checkColumn.contains("||")) {
							colName = checkColumn.split("\\|\\|");
							flag = ".wo_";
						} else {
							colName = checkColumn.split(",");
						}
						for (String col : colName) {
							String[] colArray = col.split("\\.");
							String confObjName = colArray[0];
							if (confObjName.equals(objName)) {
								String key = objName + flag + colArray[1];
								String value = String.valueOf(param.get(col));
								if(Validator.isNull(value)) {
									throw new BusinessException("["+objName+"."+colArray[1]+"]\u7684\u503c\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u540e\u518d\u6b21\u63d0\u4ea4");
								}
								whereMap.put(key, value);
							}
						}
						// A non-empty objName.sysEname always adds a .w_ condition, even in the OR
						// form, so a submission with only sysEname still triggers a query.
						if(Validator.isNotNull(String.valueOf(param.get(objName+".sysEname")))){
							whereMap.put(objName+".w_sysEname", String.valueOf(param.get(objName+".sysEname")));
						}
						if (whereMap.size() > 0) {
							// This form uses the count query and has no self-match exemption: any
							// existing matching row, including the one being updated, fails the
							// check.
							ResultEntity resultEntity = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")), "count",
									"s_" + objName, whereMap);
							if (null != resultEntity.getEntity()) {
								// The count text is parsed with fallback 0, so text that fails to
								// parse counts as no duplicates.
								long histCount = NumberUtils.getInt(String.valueOf(resultEntity.getEntity()),0);
								log.info("checkCount->" + histCount);
								if (histCount > 0) {
									log.error("\u67e5\u8be2\u5230\u91cd\u590d\u8bb0\u5f55\u6570\uff1a"+String.valueOf(resultEntity.getEntity()));
									log.error(checkColumn+",\u8fd9\u4e9b\u5b57\u6bb5\u5df2\u5b58\u5728\u91cd\u590d\u6570\u636e\uff0c\u4e0d\u80fd\u63d0\u4ea4\uff01");
									throw new BusinessException("\u5df2\u5b58\u5728\u91cd\u590d\u6570\u636e\uff0c\u4e0d\u80fd\u63d0\u4ea4\uff01");
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 判断当前更新的数据是否是自己内部进行更新
	 * @param param
	 * @param objName
	 * @param histList
	 * @return
	 */
	private boolean checkUpdateIsSelfObj(Map<String, Object> param,String objName,List histList) {
		// Takes the key name from the submission's own where keys: the text after w_ in a key
		// starting with objName.w_, so flTools.w_toolsId gives toolsId. If several such keys
		// exist, the one iterated last wins. Only the first history row is compared. The edit
		// counts as self only when the submitted where value is non-empty and equals that row's
		// value for the same column.
		String pkName = "";
		for(String key : param.keySet()) {
			if(key.startsWith(objName+".w_")) {
				pkName = key.split("w_")[1];
			}
		}
		DataMap firstObj = (DataMap)histList.get(0);//获取第一条记录进行判断
		String pk_this_val = String.valueOf(param.get(objName+".w_"+pkName));
		String pk_hist_val = String.valueOf(firstObj.get(pkName));
		if(!StrUtil.isNull(pk_this_val) && pk_this_val.equals(pk_hist_val)) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public Object doInvoke(Map<String, Object> param) {
		log.info("start->> \u6267\u884c\u63d2\u4ef6\u65b9\u6cd5....");
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> param) {
		log.info("start->> \u6267\u884c\u63d2\u4ef6\u4e8b\u540e\u65b9\u6cd5....");
		return null;
	}

	@Override
	public void run(ParamsVo paramsVo) {
		beforeInvoke(paramsVo.getParams());
	}

	/**
	 * Returns true when json-lib parses the text as a JSON object; text that StrUtil.isNull
	 * rejects, and parse errors, give false.
	 */
	public static boolean isJSONObject(String json){
		if(StrUtil.isNull(json)){
			return false;
		}
		try{
			JSONObject.fromObject(json);
			return true;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same test for arrays; beforeInvoke uses it to pick the rule format.
	 */
	public static boolean isJSONArray(String json){
		if(StrUtil.isNull(json)){
			return false;
		}
		try{
			JSONArray.fromObject(json);
			return true;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Prints whether a sample rule in the JSON form parses as an array.
	 */
	public static void main(String[] args) {
		System.out.println(isJSONArray("[{\"key\":\"flTools.toolsNo\",\"msg\":\"flTools.toolsName\"}]"));
	}
}
