/*
 * Before an organisation is created, asks UctCoreClient whether any organisation already has the
 * submitted uctOrg.orgEname. If none does, it generates one id and writes the matching uctOrg,
 * uctUser and uctDept fields into the same parameter map, so the org, the user and a department
 * share that id. When the map carries ids, afterInvoke saves a further department on the platform
 * datasource, using that value as id, names and org id. run performs only the before step.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctCoreClient;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.UtilPlugin;
import com.norvevo.tools.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * <p> 机构唯一性校验
 */
public class UniqueUctOrgOnlyPluginImpl implements CustomMethodPlugin{
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**调用数据前置插件处理
	 * @param param
	 * @return
	 */
	@Override
	public Object beforeInvoke(Map<String,Object> param) {
			String orgEname = String.valueOf(param.get("uctOrg.orgEname"));
			log.info("\u6821\u9a8c\u673a\u6784\u552f\u4e00\u6027\u5f00\u59cb\uff1a"+orgEname);
			String orgId = Validator.generate();
			if(Validator.isEmpty(orgEname)){
				log.error("\u7f3a\u5c11uctOrg.orgEname\u53c2\u6570");
				throw new BusinessException("\u7f3a\u5c11\u53c2\u6570");
			}
		ResultEntity re = UctCoreClient.getOrgByProperty("orgEname", orgEname);
		// Creation is refused both when a matching organisation comes back and when the lookup
		// reports result false, so a failed lookup also blocks it.
		if(!(Validator.isEmpty(re.getEntity())) || re.getResult().equals("false")){
			throw new BusinessException("\u673a\u6784\u6807\u8bc6["+orgEname+"]\u5df2\u5b58\u5728\uff01");
		}
		//给用户表添必要参数
		param.put("uctOrg.createTime", Long.toString(System.currentTimeMillis()));
		// The one generated id becomes the org id, the user's org and dept ids, and the dept's id
		// and org id, tying the three records together.
		param.put("uctOrg.orgId", orgId);
		param.put("uctUser.orgId", orgId);
		param.put("uctUser.orgEname", orgEname);
		param.put("uctUser.deptId",orgId);
		
		param.put("uctDept.deptId", orgId);
		// The department ename is derived from the org name; for example, org demo gives
		// demo_manager.
		param.put("uctDept.deptEname", orgEname + "_manager");
		param.put("uctDept.deptCname", "\u4fe1\u606f\u7ba1\u7406\u90e8");
		param.put("uctDept.deptStatus", 1);
		param.put("uctDept.orgId", orgId);
		param.put("uctDept.fatherId", "0");
		param.put("uctDept.orgEname", orgEname);
		param.put("uctDept.createTime", Long.toString(System.currentTimeMillis()));
		// Returns the same map it filled in.
		return param;
	}

	@Override
	public Object doInvoke(Map<String,Object> param) {
		
		return null;
	}

	@Override
	public Object afterInvoke(Map<String,Object> param) {
		String orgId = String.valueOf(param.get("ids"));
		if(Validator.isNotNull(orgId)){
			Map<String,Object> deptMap = new HashMap<String,Object>();
			deptMap.put("uctDept.deptId", orgId);
			// Every name field of this department, as well as its id and org id, is set to the ids
			// value.
			deptMap.put("uctDept.deptEname", orgId);
			deptMap.put("uctDept.deptCname", "\u4f1a\u5458\u90e8");
			deptMap.put("uctDept.deptStatus", 1);
			deptMap.put("uctDept.orgId", orgId);
			deptMap.put("uctDept.fatherId", "0");
			deptMap.put("uctDept.orgEname", orgId);
			UtilPlugin.getInstance().saveByParams("platform", "uctDept", deptMap);//创建一个部门
		} 
		return null;
	}

	@Override
	public void run(ParamsVo paramsVo) {
		 this.beforeInvoke(paramsVo.getParams());
		
	}

	/**
	 * Prints the current date text converted by DateUtils.getTime.
	 */
	public static void main(String[] args) {
		Date date = new Date();//得到当前日期
		//转换格式
		String createTime = DateUtils.getTime(date.toString());

		System.out.println(createTime);
	}
}
