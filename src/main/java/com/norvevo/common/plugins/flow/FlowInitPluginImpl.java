/*
 * Turns a submit request into the first audit task records of a configured flow. beforeInvoke
 * loads the start rules for the request's auditType, and for each code in a rule's "nexts" it
 * calls getNodeByCode, which follows "judge" nodes until it reaches a concrete node. Each non-end
 * node is filled with request values and handed to initAudit, which inserts one i_sysAudit row.
 * run and beforeInvoke are the entry points that do work; doInvoke and afterInvoke return null.
 */
package com.norvevo.common.plugins.flow;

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
import com.norvevo.tools.UUIDUtil;
import com.norvevo.uct.common.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an audit flow: creates the audit task records for the nodes following the start node.
 */
public class FlowInitPluginImpl implements CustomMethodPlugin {

    /**
     * Created per instance from the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Object doInvoke(Map<String, Object> param) {

        return null;
    }

    /**
     * Reads every request value with String.valueOf, so a missing key becomes the text "null"
     * rather than a Java null. Returns a map holding a fixed success message and the entity of the
     * last inserted task, or the empty default when no task was created.
     */
    @Override
    public Object beforeInvoke(Map<String, Object> param) {
        String auditType = String.valueOf(param.get("auditType"));
        String auditsId = String.valueOf(param.get("auditsId"));
        String proId = String.valueOf(param.get("pid"));
        String proNo = String.valueOf(param.get("proNo"));
        String proName = String.valueOf(param.get("proName"));
        String taskType = String.valueOf(param.get("taskType"));
        String linkName = String.valueOf(param.get("linkName"));
        String linkManTel = String.valueOf(param.get("linkManTel"));
        String personId = String.valueOf(param.get("personId"));
        String lastId = String.valueOf(param.get("lastId"));
        String dispatchStatus = String.valueOf(param.get("dispatchStatus"));
        String isRevision = String.valueOf(param.get("isRevision"));
        String taskSource = String.valueOf(param.get("taskSource"));
        String delStatus = String.valueOf(param.get("delStatus"));
        String deptId = String.valueOf(param.get("deptId"));
        String district = String.valueOf(param.get("district"));
        String userEname = String.valueOf(param.get("userEname"));
        String userCname = String.valueOf(param.get("userCname"));
        String orgId = String.valueOf(param.get("orgId"));
        // Overwritten by each initAudit call in the loop, so only the last insert's result reaches
        // the returned map.
        ResultEntity resultEntity = new ResultEntity();
        // A flow may start without a business record; a fresh id then links all tasks created in
        // this call to the same pid.
        if(Validator.isNull(proId)){
            proId = UUIDUtil.generateId();
        }
        // Checked before any query because auditType is the only key that selects the start rules.
        if(Validator.isNull(auditType)){
            throw new  BusinessException("提交审核时auditType参数不能为空！");
        }
        log.info("【启动审核任务】 - > auditType={},proId={}",auditType,proId);
        String ifStart = "T";
        String searchObjName = "s_sysAuditRule";

        // Selects the rule rows that are the enabled start node of this audit type; more than one
        // match creates tasks for each.
        Map<String, Object> whereMap=new HashMap<String,Object>();
        whereMap.put("sysAuditRule.w_auditType",auditType);
        whereMap.put("sysAuditRule.w_ifStart",ifStart);
        whereMap.put("sysAuditRule.w_nodeType","start");
        ResultEntity dymicSqlParamResult = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")),
                "list", searchObjName, whereMap);
        List<DataMap> firstNodeList = (List<DataMap>) dymicSqlParamResult.getEntity();
        String nextNodeCode = "";
        // nodeConfig is JSON whose "nexts" array lists outgoing edges, each with a "code" naming
        // the target node's taskNo.
        for (DataMap node : firstNodeList) {
            String nodeConfig = String.valueOf(node.get("nodeConfig"));
            JSONObject jObject = JSONObject.fromObject(nodeConfig);
            JSONArray jsonArray = (JSONArray)jObject.get("nexts");
            if (jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject job = jsonArray.getJSONObject(i);
                    nextNodeCode = String.valueOf(job.get("code"));
                    // Resolves judge nodes to the branch chosen by the request parameters; null
                    // means the code was empty or no judge rule matched, and that edge is skipped.
                    DataMap nextTaskNodeInfo = getNodeByCode(param, nextNodeCode);
                    if(nextTaskNodeInfo!=null) {
                        // An edge that leads straight to an end node creates no task; it is only
                        // logged.
                        if (!"end".equals(nextTaskNodeInfo.get("nodeType"))) {
                            // Request values are stored under snake_case keys next to the rule
                            // row's own fields, and the whole map is then passed to initAudit.
                            nextTaskNodeInfo.put("pid",proId);
                            nextTaskNodeInfo.put("pro_id",proNo);
                            nextTaskNodeInfo.put("pro_name",proName);
                            nextTaskNodeInfo.put("col_name_y",taskType);
                            nextTaskNodeInfo.put("col_name_n",linkName);
                            nextTaskNodeInfo.put("link_url",linkManTel);
                            nextTaskNodeInfo.put("person_id",personId);
                            nextTaskNodeInfo.put("last_id",lastId);
                            nextTaskNodeInfo.put("dispatch_status",dispatchStatus);
                            nextTaskNodeInfo.put("audits_id",auditsId);
                            nextTaskNodeInfo.put("del_status",delStatus);
                            nextTaskNodeInfo.put("dept_id",deptId);
                            // The optional fields are only set when the request supplies them, so
                            // the node's own values for those keys stay in place otherwise.
                            if (Validator.isNotNull(district)) {
                                nextTaskNodeInfo.put("district",district);
                            }
                            if (Validator.isNotNull(isRevision)) {
                                nextTaskNodeInfo.put("is_revision",isRevision);
                            }
                            if (Validator.isNotNull(taskSource)) {
                                nextTaskNodeInfo.put("task_source",taskSource);
                            }
                            // An explicit user name is used as the checker unless taskType is "6"
                            // or "7"; those types, or a request with no user name, fall through to
                            // the node's own checker setting.
                            if (Validator.isNotNull(userEname) && !"6".equals(taskType)&&!"7".equals(taskType)) {
                                nextTaskNodeInfo.put("check_user",userEname);
                            }else {
                                // Only "rule" nodes are resolved here; for any other checkType
                                // check_user is not written and keeps whatever the rule row held.
                                String checkType = String.valueOf(nextTaskNodeInfo.get("checkType"));
                                if ("rule".equals(checkType)) {
                                    // resolve the checking users from the role configured on the node
                                    String checkUser = String.valueOf(nextTaskNodeInfo.get("checkUser"));
                                    // The uct "userList" call receives the node's checkUser value
                                    // as roleId, together with the caller's IP and sysPass from
                                    // the request.
                                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                                    paramsMap.put("roleId", checkUser);
                                    paramsMap.put("doCode", "userList");
                                    paramsMap.put("Client-IP", param.get("requestIp"));
                                    paramsMap.put("sysPass",param.get("sysPass"));
                                    // Looks up the uct server address from the uctServer_ip and
                                    // uctServer_port settings before making the RPC call.
                                    InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
                                    ResultEntity entity = LoadRpcService.service().doServiceClient("uctService","userList",paramsMap, uctRegister);
                                    String checkUsers = "";
                                    // With a null entity, check_user is left unset; an empty list
                                    // stores an empty string.
                                    if(null!=entity.getEntity()) {
                                        List<User> userList = (List<User>) entity.getEntity();
                                        for (User user : userList) {
                                            // Joins login names with commas, for example users
                                            // "zhang" and "li" give "zhang,li".
                                            checkUsers = (checkUsers == "") ? user.getUserEname() : checkUsers + "," + user.getUserEname();
                                        }
                                        nextTaskNodeInfo.put("check_user",checkUsers);
                                    }
                                }
                            }
                            if (Validator.isNotNull(userCname)) {
                                nextTaskNodeInfo.put("user_name",userCname);
                            }
                            if (Validator.isNotNull(orgId)) {
                                nextTaskNodeInfo.put("org_id",orgId);
                            }
                            // Carried inside the node map because initAudit receives only that map
                            // and needs it to pick the target datasource.
                            nextTaskNodeInfo.put("datasource",String.valueOf(param.get("datasource")));
                            // An insert failure throws from initAudit, which stops the loop, so
                            // tasks for later edges are not created.
                            resultEntity = initAudit(nextTaskNodeInfo);
                        } else {
                            log.info("【已到结束节点】流程结束！！");
                        }
                    }
                }
            }
        }
        Map<String,Object> result = new HashMap<>();
        result.put("businessSuccese","操作成功");
        result.put("businessResultEntity",resultEntity.getEntity());
        return result;
    }

    /**
     * Returns null.
     */
    @Override
    public Object afterInvoke(Map<String, Object> param) {

        return null;
    }

    /**
     * Runs the start logic for a ParamsVo and discards the returned result map.
     */
    public void run(ParamsVo paramsVo) {
        this.beforeInvoke(paramsVo.getParams());
    }

    /**
     * Copies the node's camelCase fields into "sysAudit." insert parameters and saves them as one
     * i_sysAudit row; throws BusinessException unless the save result is "T", otherwise returns
     * that result.
     */
    private ResultEntity initAudit(DataMap taskMap){
        ResultEntity result;
        String saveObjName="i_sysAudit";
        Map<String, Object> paramsMap=new HashMap<String,Object>();

        paramsMap.put("sysAudit.auditsId",taskMap.get("auditsId"));
        paramsMap.put("sysAudit.auditType",taskMap.get("auditType"));
        paramsMap.put("sysAudit.proId",taskMap.get("proId"));
        paramsMap.put("sysAudit.pid",taskMap.get("pid"));
        // Every task created here starts with status "10".
        paramsMap.put("sysAudit.auditsStatus","10");
        paramsMap.put("sysAudit.checkUser",taskMap.get("checkUser"));
        paramsMap.put("sysAudit.userName",taskMap.get("userName"));
        paramsMap.put("sysAudit.nextUser",taskMap.get("next"));
        paramsMap.put("sysAudit.lastUser",taskMap.get("last"));
        paramsMap.put("sysAudit.toUrl",taskMap.get("toUrl"));
        // Stamped at insert time, not taken from the request or the rule row.
        paramsMap.put("sysAudit.createTime",DateUtils.Now.fmt_yyyyMMdd_HHmmss());
        paramsMap.put("sysAudit.num",taskMap.get("num"));
        paramsMap.put("sysAudit.colNameY",taskMap.get("colNameY"));
        paramsMap.put("sysAudit.colNameN",taskMap.get("colNameN"));
        paramsMap.put("sysAudit.linkUrl",taskMap.get("linkUrl"));
        paramsMap.put("sysAudit.personId",taskMap.get("personId"));
        paramsMap.put("sysAudit.lastId",taskMap.get("lastId"));
        paramsMap.put("sysAudit.dispatchStatus",taskMap.get("dispatchStatus"));
        paramsMap.put("sysAudit.isRevision",taskMap.get("isRevision"));
        paramsMap.put("sysAudit.taskSource",taskMap.get("taskSource"));
        paramsMap.put("sysAudit.ifCustom",taskMap.get("ifCustom"));
        paramsMap.put("sysAudit.sysName",taskMap.get("sysName"));
        paramsMap.put("sysAudit.pageName",taskMap.get("pageName"));
        paramsMap.put("sysAudit.formName",taskMap.get("formName"));
        paramsMap.put("sysAudit.proName",taskMap.get("proName"));
        paramsMap.put("sysAudit.orgId",taskMap.get("orgId"));
        paramsMap.put("sysAudit.taskName",taskMap.get("taskName"));
        paramsMap.put("sysAudit.taskNo",taskMap.get("taskNo"));
        paramsMap.put("sysAudit.colName",taskMap.get("colName"));
        paramsMap.put("sysAudit.tableName",taskMap.get("tableName"));
        paramsMap.put("sysAudit.delStatus",taskMap.get("delStatus"));
        paramsMap.put("sysAudit.deptId",taskMap.get("deptId"));
        paramsMap.put("sysAudit.district",taskMap.get("district"));
        // The datasource key was put into the map by beforeInvoke just before this call.
        result=IusPluginUtil.getInstance().saveInvoke(String.valueOf(taskMap.get("datasource")),saveObjName,paramsMap);

        if(!result.getResult().equals("T")){
            throw new BusinessException("执行失败！");
        }
        return  result;
    }

    /**
     * Loads the node with the given code; a "judge" node is resolved recursively
     * to the branch whose rule (key==value) matches the request parameters.
     */
    private DataMap getNodeByCode(Map<String, Object> param,String nodeCode){
        // An empty code ends the search with null; this is also how a judge node with no matching
        // branch stops the recursion.
        if (StrUtil.isNull(nodeCode)) {
            return null;
        }
        Map<String, Object> whereMap_next=new HashMap<String,Object>();
        whereMap_next.put("sysAuditRule.w_taskNo",nodeCode);
        // Fetched as a single object by taskNo.
        ResultEntity nextCodeResult = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")),
                "obj", "s_sysAuditRule", whereMap_next);
        DataMap nextNodeInfo = (DataMap) nextCodeResult.getEntity();
        String next_nodeType = String.valueOf(nextNodeInfo.get("nodeType"));
        // A judge node never becomes a task itself; only the node its matching branch points to is
        // returned.
        if("judge".equals(next_nodeType)){
            String rule = "";
            String nextNode = "";
            String nodeConfig = String.valueOf(nextNodeInfo.get("nodeConfig"));
            JSONObject jObject = JSONObject.fromObject(nodeConfig);
            JSONArray jsonArray = (JSONArray)jObject.get("nexts");
            if(jsonArray.size()>0){
                // Branches are tried in array order and the first matching rule wins; a branch
                // without a rule is never taken.
                for(int i=0;i<jsonArray.size();i++){
                    JSONObject job = jsonArray.getJSONObject(i);
                    nodeCode = String.valueOf(job.get("code"));
                    rule = String.valueOf(job.get("rule"));
                    // A rule has the form key==value, split on "=="; for example "level==2"
                    // compares the request's level parameter with "2".
                    if(Validator.isNotNull(rule)){
                        String arg1 = rule.split("==")[0];
                        String arg2 = rule.split("==")[1];
                        // Compares with String.equals, so the request value must be the same
                        // string; a number 2 in the map does not match "2".
                        if(arg2.equals(param.get(arg1))){
                            nextNode = String.valueOf(job.get("code"));
                            break;
                        }
                    }
                }
            }
            // Recurses so that a judge branch leading to another judge node is resolved the same
            // way, until a non-judge node or null is reached.
            return getNodeByCode(param,nextNode);
        }else{
            return nextNodeInfo;
        }
    }
}
