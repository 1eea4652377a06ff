/*
 * Counts one platform system's registered items (modules, sort info, parameters, plugins, data
 * categories and user links) with a single SQL query and returns the counts as the business
 * result. beforeInvoke builds the query from searchSysEname and runs it against "plateform".
 * afterInvoke saves a department record against "platform" when an ids value is present.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.util.Validator;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.ius.plugin.UtilPlugin;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlateformDataStatisticsPluginImpl implements CustomMethodPlugin {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public Object beforeInvoke(Map<String, Object> param) {
		String sysEname = String.valueOf(param.get("searchSysEname"));
		log.info("平台系统[" + sysEname + "]功能数据统计....");
		String beanServerId = "";
		String whereSysNameStr = "";
		String whereSysEnameStr = "";
		String whereSysNoStr = "";
		// Without a system name every subquery counts its whole table, and the outer filter
		// becomes bean_id=''.
		if (StrUtil.isNotNull(sysEname)) {
			// quotes are doubled so the value stays inside the SQL literal
			String safeEname = sysEname.replace("'", "''");
			whereSysNameStr = " and sys_name='" + safeEname + "'";
			whereSysEnameStr = " and sys_ename='" + safeEname + "'";
			whereSysNoStr = " and sys_no='" + safeEname + "'";
			// The registered bean id is the system name plus "Service"; the outer count(*) over
			// matching registrations becomes rpc_server_count.
			beanServerId = safeEname + "Service";
		}
		StringBuffer sql = new StringBuffer("");
		sql.append("select ");
		sql.append("count(*) as rpc_server_count,");
		sql.append("(select count(*) from sys_module where 1=1 " + whereSysNameStr + ") as sys_module_count,");
		sql.append("(select count(*) from sys_sort_info where 1=1 " + whereSysNameStr + ") as sort_info_count,");
		sql.append(
				"(select count(*) from sys_param_manager where 1=1 " + whereSysNameStr + ") as param_manager_count,");
		sql.append(
				"(select count(*) from sys_plugin_manager where 1=1 " + whereSysNameStr + ") as plugin_manager_count,");
		sql.append(
				"(select count(*) from sys_data_cate where 1=1 " + whereSysEnameStr + ") as data_cate_count,");
		sql.append("(select count(*) from uct_user_sys where 1=1 " + whereSysNoStr + ") as uct_user_sys_count");
		sql.append(" from sys_interface_register t where t.bean_id='" + beanServerId + "'");
		// The query yields one row of counts, which is returned in a new map instead of being put
		// into the request.
		List<DataMap> resultEntityList = (List<DataMap>) IusPluginUtil.getInstance().select("plateform", sql.toString(),0,0);
		// The capacity of 2 matches the two entries stored.
		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put("businessSuccese", "查询成功");
		result.put("businessResultEntity", resultEntityList);
		return result;
	}

	@Override
	public Object doInvoke(Map<String, Object> req) {
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> param) {
		// The ids value serves as department id, English name, org id and org English name at
		// once, and fatherId "0" puts the department at the top level.
		String orgId = String.valueOf(param.get("ids"));
		if (Validator.isNotNull(orgId)) {
			Map<String, Object> deptMap = new HashMap<>();
			deptMap.put("uctDept.deptId", orgId);
			deptMap.put("uctDept.deptEname", orgId);
			deptMap.put("uctDept.deptCname", "会员部");
			deptMap.put("uctDept.deptStatus", 1);
			deptMap.put("uctDept.orgId", orgId);
			deptMap.put("uctDept.fatherId", "0");
			deptMap.put("uctDept.orgEname", orgId);
			UtilPlugin.getInstance().saveByParams("platform", "uctDept", deptMap);
		}
		return null;
	}

	/**
	 * Forwards the params to beforeInvoke and drops the result map.
	 */
	public void run(ParamsVo paramsVo) {
		this.beforeInvoke(paramsVo.getParams());
	}
	
	/**
	 * Prints what DateUtils.getTime returns for the current Date's toString text.
	 */
	public static void main(String[] args) {
		 Date date = new Date();
	     String createTime = DateUtils.getTime(date.toString());
	    System.out.println(createTime);
	}
}
