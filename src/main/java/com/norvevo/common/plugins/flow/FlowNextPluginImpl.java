/*
 * Advances an approval flow by one step: it stamps the current audit record as passed (91) or
 * rejected (90), reloads that record, and fills in missing request fields from it. It then reads
 * the rule rows for the record's task number and follows every code in each row's "nexts" list.
 * Each code goes through getNodeByCode, which resolves "judge" nodes against the request map. A
 * new pending audit record is inserted by initAudit for each resolved node that is not an "end"
 * node. The param map is shared and mutated throughout, so the update must happen before the
 * reload and the merge before the inserts.
 */
package com.norvevo.common.plugins.flow;

import com.norvevo.api.manager.ProxyManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctProtoclClient;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    前往下一节点
 */
public class FlowNextPluginImpl implements CustomMethodPlugin {
    /**
     * 日志
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    //参数说明 auditsId、auditFlag（T、F）、auditOpinion
    public Object doInvoke(Map<String,Object> param){

        //根据当前记录节点，获取下一节点的节点配置信息
        return beforeInvoke(param);
    }


    public Object beforeInvoke(Map<String,Object> param){

    	String auditsId = String.valueOf(param.get("auditsId"));
    	String auditFlag = Validator.getDefaultStr(String.valueOf(param.get("auditFlag")), "T"); //审核标志，如为T则是审核通过，F则是审核不通过
    	String auditOpinion = String.valueOf(param.get("auditOpinion"));
    	String pid = String.valueOf(param.get("pid"));
    	String colNameY = String.valueOf(param.get("colNameY"));
    	String colNameN = String.valueOf(param.get("colNameN"));
    	String proName = String.valueOf(param.get("proName"));
    	String linkUrl = String.valueOf(param.get("linkUrl"));
    	String personId = String.valueOf(param.get("personId"));
    	String orgId = String.valueOf(param.get("orgId"));
    	String lastId = String.valueOf(param.get("lastId"));
    	String createUser = String.valueOf(param.get("createUser"));
    	String isRevision = String.valueOf(param.get("isRevision"));
    	String taskSource = String.valueOf(param.get("taskSource"));
    	String deptId = String.valueOf(param.get("deptId"));
    	String delStatus = String.valueOf(param.get("delStatus"));
    	String district = String.valueOf(param.get("district"));
    	
    	//审核通过时状态为91，不通过时为90
		String auditsStatus = "91";
		// Only the exact value "F" selects the rejected status; any other flag, including an
		// unexpected one, keeps 91.
		if("F".equals(auditFlag)){
			auditsStatus = "90";
		}

        //判断auditsId是否为空
        if(Validator.isNull(auditsId)){
			// The status is computed before this check, but nothing is written until auditsId has
			// passed it.
			throw new BusinessException("auditsId参数不能为空！请注意不是auditId而是auditsId！");
		}
		
		//更新当前的流程状态
		ResultEntity upResult = updateAudit(auditsId,auditsStatus,auditOpinion,param);
		
		//更新失败则中止
        if(!upResult.getResult().equals("T")){
            // A failed status update stops here, so no rule lookup or new node insert happens for
            // that request.
            throw new BusinessException("执行失败！");
        }else{

        	//取出当前记录的信息，并将其它属性追加到param中
        	String searchObjName = "s_sysAudit";
    		Map<String, Object> whereMap = new HashMap<String, Object>();
			whereMap.put("sysAudit.w_auditsId", auditsId);
    		// The "obj" mode yields a single DataMap for the audit row, which has just been
    		// updated to the new status.
    		ResultEntity auditResult = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")), "obj", searchObjName, whereMap);
    		DataMap auditInfoDataMap = (DataMap)auditResult.getEntity();
    		// proId always comes from the stored record, unlike the fields below, which may be
    		// supplied by the caller.
    		param.put("proId", String.valueOf(auditInfoDataMap.get("proId")));
    		
    		// Each field passes the caller's value first and the stored audit value as the
    		// fallback argument, so explicit request values win over the record.
    		param.put("pid", Validator.getDefaultStr(pid, String.valueOf(auditInfoDataMap.get("pid"))));

    		param.put("colNameY", Validator.getDefaultStr(colNameY, String.valueOf(auditInfoDataMap.get("colNameY"))));
    		param.put("colNameN", Validator.getDefaultStr(colNameN, String.valueOf(auditInfoDataMap.get("colNameN"))));
    		param.put("proName", Validator.getDefaultStr(proName, String.valueOf(auditInfoDataMap.get("proName"))));
    		param.put("linkUrl", Validator.getDefaultStr(linkUrl, String.valueOf(auditInfoDataMap.get("linkUrl"))));
    		param.put("personId", Validator.getDefaultStr(personId, String.valueOf(auditInfoDataMap.get("personId"))));
    		param.put("lastId", Validator.getDefaultStr(lastId, String.valueOf(auditInfoDataMap.get("lastId"))));
    		param.put("orgId", Validator.getDefaultStr(orgId, String.valueOf(auditInfoDataMap.get("orgId"))));
    		param.put("isRevision", Validator.getDefaultStr(isRevision, String.valueOf(auditInfoDataMap.get("isRevision"))));
    		param.put("taskSource", Validator.getDefaultStr(taskSource, String.valueOf(auditInfoDataMap.get("taskSource"))));

			if(Validator.isEmpty(deptId)){
				param.put("deptId", deptId);
			}
			if(Validator.isEmpty(delStatus)){
				param.put("delStatus", delStatus);
			}
			if(Validator.isEmpty(district)){
				param.put("district", district);
			}

            Map<String, Object> whereMap_auditRule = new HashMap<String, Object>();
			// The rule rows looked up here are those of the current record's task number, so their
			// "nexts" describe where the flow goes after this node.
			whereMap_auditRule.put("sysAuditRule.w_taskNo", String.valueOf(auditInfoDataMap.get("taskNo")));
			//执行查询当前流程信息
            ResultEntity dymicSqlParamResult = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")), "list", "s_sysAuditRule", whereMap_auditRule);
            List<DataMap> firstNodeList = (List<DataMap>)dymicSqlParamResult.getEntity();
            String nextNodeCode = "";
            // Every code in every row's "nexts" array is processed, so a node with two successors
            // gets two new audit records.
            for(DataMap node:firstNodeList){
				String nodeConfig = String.valueOf(node.get("nodeConfig"));
				//string to json
				JSONObject jObject = JSONObject.fromObject(nodeConfig);
				JSONArray jsonArray = (JSONArray)jObject.get("nexts");
				if(jsonArray.size()>0){
					for(int i=0;i<jsonArray.size();i++){
						JSONObject job = jsonArray.getJSONObject(i);
						//start set taskNo
						nextNodeCode = String.valueOf(job.get("code"));
						// Judge nodes are resolved here against the merged param map, so the
						// request must carry any fields their rules test.
						DataMap nextTaskNodeInfo = getNodeByCode(param,nextNodeCode);

						// A null result (no resolvable code) is skipped silently, with no record
						// inserted.
						if(nextTaskNodeInfo != null){
							// Reaching an end node only logs; no record is created for it, which
							// is how the flow finishes.
							if(!"end".equals(nextTaskNodeInfo.get("nodeType"))){

								// The request context is copied onto the node row under snake_case
								// keys before it is passed to initAudit.
								nextTaskNodeInfo.put("datasource", String.valueOf(param.get("datasource")));
								nextTaskNodeInfo.put("pro_id", String.valueOf(param.get("proId")));
								nextTaskNodeInfo.put("pid", String.valueOf(param.get("pid")));
								nextTaskNodeInfo.put("col_name_y", String.valueOf(param.get("colNameY")));
								nextTaskNodeInfo.put("col_name_n", String.valueOf(param.get("colNameN")));
								nextTaskNodeInfo.put("pro_name", String.valueOf(param.get("proName")));
								nextTaskNodeInfo.put("link_url", String.valueOf(param.get("linkUrl")));
								nextTaskNodeInfo.put("person_id", String.valueOf(param.get("personId")));
								nextTaskNodeInfo.put("last_id", String.valueOf(param.get("lastId")));
								nextTaskNodeInfo.put("org_id", String.valueOf(param.get("orgId")));
								nextTaskNodeInfo.put("is_revision", String.valueOf(param.get("isRevision")));
								nextTaskNodeInfo.put("task_source", String.valueOf(param.get("taskSource")));
								nextTaskNodeInfo.put("dept_id", String.valueOf(param.get("deptId")));
								nextTaskNodeInfo.put("del_status", String.valueOf(param.get("delStatus")));
								nextTaskNodeInfo.put("district", String.valueOf(param.get("district")));

								//判断该节点的处理人是否是创建该业务的人
								if(Validator.isNotNull(createUser)){
									nextTaskNodeInfo.put("check_user", createUser);
								}else{
									//如果下一节点的处理人为角色配置，则根据配置处理相关角色的人
									String checkType = String.valueOf(nextTaskNodeInfo.get("checkType"));
									// For checkType "rule", the node's checkUser value is sent as
									// a roleId to the user service, and the returned users become
									// the handlers.
									if("rule".equals(checkType)){
										String checkUser = String.valueOf(nextTaskNodeInfo.get("checkUser"));
										Map<String,Object> paramsMap = new HashMap<>();
										paramsMap.put("roleId",checkUser);
										paramsMap.put("doCode","userList");
										paramsMap.put("Client-IP",param.get("requestIp"));
										paramsMap.put("sysPass",param.get("sysPass"));
										InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct","uctServer_ip","uctServer_port");
										ResultEntity entity = LoadRpcService.service().doServiceClient("uctService","userList",paramsMap,uctRegister);
										String checkUsers = "";
										// When the service returns no entity, check_user is left
										// unset on the node.
										if(null != entity.getEntity()){
											List<User> userList = (List<User>)entity.getEntity();
											for(User user:userList){
												// User names are joined with commas, for example
												// users "a" and "b" give "a,b".
												checkUsers = checkUsers == ""?user.getUserEname():checkUsers + "," + user.getUserEname();
											}
											nextTaskNodeInfo.put("check_user", checkUsers);
										}
									}
								}
								// This insert runs once for each non-end successor, and it throws
								// if the save does not report "T".
								initAudit(nextTaskNodeInfo);
							}else{
								log.info("【已到结束节点】流程结束！！");
							}
						}

					}
				}
            }
        }

    	// The same success map is returned whether zero, one or several successor records were
    	// created.
    	Map<String,Object> result = new HashMap<String,Object>();
    	//执行正常后的回执信息
    	result.put("businessSuccese", "操作成功");
        //具体信息
    	result.put("businessResultEntity", null);
    	return result;
    }

    /**
     * Returns nothing; all work happens in beforeInvoke.
     */
    public Object afterInvoke(Map<String,Object> param){
        return null;
    }

    /**
     * 调用接口
     *
     * @param paramsVo
     */
    public void run(ParamsVo paramsVo){
        // The result map from beforeInvoke is discarded when invoked this way.
        this.beforeInvoke(paramsVo.getParams());
    }


	/**
	 * 根据auditsId查询出 审核流程
	 * @param iusProxyManager
	 * @param auditsId
     */
	private DataMap getAuditByAuditsId(ProxyManager iusProxyManager,String auditsId) {
		// Loads one audit row by auditsId through the proxy manager's dynamic-SQL query instead of
		// IusPluginUtil.
		ParamsVo auditVo = new ParamsVo();
		auditVo.setParams("doCode", "dymicSql");
		auditVo.setParams("sqlKeyId", "ByDymicSql");
		auditVo.setParams("resultType", "objInfo");
		auditVo.setParams("resultObjType", "obj");
		auditVo.setKey("iusTransaction");
		//所查询的实体类的模糊特征码
		auditVo.setParams("modelTypes", "s_sysAudit");
		//所传入的参数
		auditVo.setParams("sysAudit.w_auditsId", auditsId);

		//执行查询当前流程信息
		ResultEntity auditResult = (ResultEntity) iusProxyManager.doInvoke(auditVo);
		return (DataMap)auditResult.getEntity();
	}

	/**
	 * 查询配置规则
	 * @param iusProxyManager
     */
	private DataMap getAuditRuleByTaskNo(ProxyManager iusProxyManager,String nextUser) {
		// Same dynamic-SQL pattern for a rule row, using the nextUser argument as the task number
		// filter.
		ParamsVo params = new ParamsVo();
		params.setParams("doCode", "dymicSql");
		params.setParams("sqlKeyId", "ByDymicSql");
		params.setParams("resultType", "objInfo");
		params.setParams("resultObjType", "obj");
		params.setKey("iusTransaction");
		params.setParams("modelTypes", "s_sysAuditRule");
		//所传入的参数
		params.setParams("sysAuditRule.w_taskNo", nextUser);
		//执行查询当前流程信息
        ResultEntity dymicSqlParamResult = (ResultEntity) iusProxyManager.doInvoke(params);
        return (DataMap)dymicSqlParamResult.getEntity();
	}

	/**
	 * 执行修改流程状态
	 * auditsId 流程ID
	 * auditsStatus 流程状态
	 * auditOpinion 审核人的意见
     */
	private ResultEntity updateAudit(String auditsId,String auditsStatus,String auditOpinion,Map<String,Object> param) {

		// Writes an update keyed by auditsId that sets status, opinion and modification time; the
		// modifying user is read from the "sysAudit.modifyUser" entry of param.
		String saveObjName = "u_sysAudit";
		//修改实体类参数
		Map<String, Object> upParamMap = new HashMap<String, Object>();
		upParamMap.put("sysAudit.w_auditsId", auditsId);
		upParamMap.put("sysAudit.auditsStatus", auditsStatus);
		upParamMap.put("sysAudit.auditOpinion", auditOpinion);
		upParamMap.put("sysAudit.modifyTime", DateUtils.Now.fmt_yyyyMMdd_HHmmss());
		upParamMap.put("sysAudit.modifyUser",param.get("sysAudit.modifyUser"));

		ResultEntity result = IusPluginUtil.getInstance().saveInvoke(String.valueOf(param.get("datasource")),saveObjName,upParamMap);
		return result;
	}

	/**
	 * 递归查询下一节点的任务信息
	 * param 参数map
	 * nodeCode 节点编号
	 * (一般为从nodeConfig中获取到了nexts属性，根据属性查询对应编码的业务信息，如果节点类型为judge，则判断执行哪个流程，直到查询出非judge节点为止)
	 * 条件处理
	 * @param param
	 * @param nodeCode
	 * @return
     */
	private DataMap getNodeByCode(Map<String,Object> param,String nodeCode) {
		// Empty codes end the lookup; this includes the empty code that the judge branch passes on
		// when no rule matches.
		if(StrUtil.isNull(nodeCode)){
			return null;
		}
		Map<String, Object> whereMap_next = new HashMap<String, Object>();
		whereMap_next.put("sysAuditRule.w_taskNo", nodeCode);
		ResultEntity nextCodeResult = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")), "obj", "s_sysAuditRule", whereMap_next);
		DataMap nextNodeInfo = (DataMap)nextCodeResult.getEntity();
		// Non-judge nodes are returned as found; only judge nodes trigger another lookup.
		String next_nodeType = String.valueOf(nextNodeInfo.get("nodeType"));
		if("judge".equals(next_nodeType)){
			String nextNode = "";
			String nodeConfig = String.valueOf(nextNodeInfo.get("nodeConfig"));
			//string to json
			JSONObject jObject = JSONObject.fromObject(nodeConfig);
			JSONArray jsonArray = (JSONArray)jObject.get("nexts");
			if(jsonArray.size()>0){
				for(int i=0;i<jsonArray.size();i++){
					JSONObject job = jsonArray.getJSONObject(i);
					//start set taskNo
					nodeCode = String.valueOf(job.get("code"));
					//规则获取
					String rule = String.valueOf(job.get("rule"));
					if(Validator.isNotNull(rule)){
						// Rules take the form key==value; for example "isPass==1" gives arg1
						// "isPass" and arg2 "1", and matches only when param.get("isPass") equals
						// the String "1" (an Integer 1 would not match).
						String arg1 = rule.split("==")[0];
						String arg2 = rule.split("==")[1];
						if(arg2.equals(param.get(arg1))){
							nextNode = String.valueOf(job.get("code"));
							// The first matching rule wins; later nexts of the judge node are not
							// examined.
							break;
						}else{
							log.error("流程节点判断[" + rule + "]不成立，请检查所需参数是否齐全");
						}
					}
				}
			}
			// Recurses so that chains of judge nodes are followed until a non-judge node or an
			// empty code is reached.
			return getNodeByCode(param,nextNode);
		}else{
			return nextNodeInfo;
		}
	}

	/**
	 * 初始化流程参数
	 * @param taskMap
     */
	private  void initAudit(DataMap taskMap) {
		//save Obj
		String saveObjName = "i_sysAudit";
		// Builds the insert for the successor node from the node's own keys.
		Map<String,Object> paramsMap = new HashMap<String,Object>();
		paramsMap.put("sysAudit.auditType", taskMap.get("auditType"));
		paramsMap.put("sysAudit.proId", taskMap.get("proId"));
		paramsMap.put("sysAudit.pid", taskMap.get("pid"));
		// Status "10" is the pending state that FlowSearchPluginImpl filters on, so the new record
		// shows up as a to-do item.
		paramsMap.put("sysAudit.auditsStatus", "10");
		paramsMap.put("sysAudit.checkUser", taskMap.get("checkUser"));
		paramsMap.put("sysAudit.nextUser", taskMap.get("next"));
		paramsMap.put("sysAudit.lastUser", taskMap.get("last"));
		paramsMap.put("sysAudit.toUrl", taskMap.get("toUrl"));
		paramsMap.put("sysAudit.createTime", DateUtils.Now.fmt_yyyyMMdd_HHmmss());
		paramsMap.put("sysAudit.num", taskMap.get("num"));
		paramsMap.put("sysAudit.colNameY", taskMap.get("colNameY"));
		paramsMap.put("sysAudit.colNameN", taskMap.get("colNameN"));
		paramsMap.put("sysAudit.linkUrl", taskMap.get("linkUrl"));
		paramsMap.put("sysAudit.personId", taskMap.get("personId"));
		paramsMap.put("sysAudit.lastId", taskMap.get("lastId"));
		paramsMap.put("sysAudit.isRevision", taskMap.get("isRevision"));
		paramsMap.put("sysAudit.taskSource", taskMap.get("taskSource"));
		paramsMap.put("sysAudit.ifCustom", taskMap.get("ifCustom"));
		paramsMap.put("sysAudit.sysName", taskMap.get("sysName"));
		paramsMap.put("sysAudit.pageName", taskMap.get("pageName"));
		paramsMap.put("sysAudit.formName", taskMap.get("formName"));
		paramsMap.put("sysAudit.orgId", taskMap.get("orgId"));
		paramsMap.put("sysAudit.proName", taskMap.get("proName"));
		paramsMap.put("sysAudit.taskName", taskMap.get("taskName"));
		paramsMap.put("sysAudit.taskNo", taskMap.get("taskNo"));
		paramsMap.put("sysAudit.colName", taskMap.get("colName"));
		paramsMap.put("sysAudit.tableName", taskMap.get("tableName"));
		paramsMap.put("sysAudit.delStatus", taskMap.get("delStatus"));
		paramsMap.put("sysAudit.district", taskMap.get("district"));
		paramsMap.put("sysAudit.deptId", taskMap.get("deptId"));
		ResultEntity result = IusPluginUtil.getInstance().saveInvoke(String.valueOf(taskMap.get("datasource")),saveObjName,paramsMap);
		log.info("初始化节点[" + taskMap.get("taskNo") + "->" + taskMap.get("taskName") + "]完成");
		// The log line above is written even when the save fails; the exception then aborts the
		// remaining successors.
		if(!result.getResult().equals("T")){
			throw new BusinessException("执行失败！");
		}
	}

}
