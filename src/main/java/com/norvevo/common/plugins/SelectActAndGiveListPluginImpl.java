/*
 * beforeInvoke builds a raw SQL query for the distinct actions of one system that the given user
 * holds, either granted directly or through a role. It runs the query through IusPluginUtil and
 * puts the list into the param map under businessResultEntity, with businessSuccese set to "T".
 * The other two hooks do nothing.
 */
package com.norvevo.common.plugins;

import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.StrUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>描述: 查询操作与角色、用户关系</p>
 */
public class SelectActAndGiveListPluginImpl implements CustomMethodPlugin {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	@Override
	public Object beforeInvoke(Map<String, Object> paramHashMap) {
		String delStatus = String.valueOf(paramHashMap.get("delStatus"));
		String w_actStatus = String.valueOf(paramHashMap.get("uctAct.w_actStatus"));

		// When delStatus is "1", the fatherId filter is removed and no query is built here.
		if ("1".equals(delStatus)) {

			paramHashMap.remove("uctAct.w_fatherId");
			return null;  
		}
		// fatherId defaults to "0". The value "-1" turns off the parent filter below.
		String fatherId = StrUtil.doNull(String.valueOf(paramHashMap.get("uctAct.w_fatherId")), "0");
		String userId = String.valueOf(paramHashMap.get("userId"));
		String sysEname = String.valueOf(paramHashMap.get("uctAct.w_sysEname"));
		// A missing userId sets the error text as the result entity instead of running the query.
		if (StrUtil.isNull(userId)) {
			paramHashMap.put("businessSuccese", "T");
			paramHashMap.put("businessResultEntity", "必要参数不能为空");
			return null;
		}

		//非数字的状态值按字符串字面量处理，防止拼接注入
		String actStatusSql = w_actStatus.matches("-?\\d+") ? w_actStatus : "'" + escapeSql(w_actStatus) + "'";

		StringBuffer sb=new StringBuffer();
		String columns = " DISTINCT uctAct.act_id AS 'uctAct@act_id',uctAct.act_cname AS 'uctAct@act_cname',uctAct.father_id AS 'uctAct@father_id',uctAct.full_ename AS 'uctAct@full_ename',uctAct.sub_count AS 'uctAct@sub_count',uctAct.full_cname AS 'uctAct@full_cname' ";
		sb.append("SELECT ");
		sb.append(columns);
		sb.append(" FROM uct_act uctAct,uct_act_give uctActGive WHERE uctAct.act_id = uctActGive.act_id AND uctAct.act_status="+actStatusSql);


		if(!"-1".equals(fatherId)){
			sb.append(" AND uctAct.father_id='"+escapeSql(fatherId)+"'");
		}
		sb.append(" AND uctAct.sys_ename='"+escapeSql(sysEname)+"'");
		
		sb.append(" AND(  ");
		sb.append(" (uctActGive.role_id = '"+escapeSql(userId)+"' AND uctActGive.give_type = 'user') ");
		// A match is either a direct grant with give_type 'user', or a grant with give_type 'role'
		// to any role listed for the user in uct_role_give.
		sb.append(" OR (uctActGive.role_id in ( SELECT role_id FROM uct_role_give uctRoleGive WHERE uctRoleGive.user_id = '"+escapeSql(userId)+"') AND uctActGive.give_type = 'role')");
		sb.append(" )");
		
		log.info("sql："+sb.toString());
		List actList = (List)IusPluginUtil.getInstance().select("plateform",sb.toString(),0,0);

		paramHashMap.put("businessSuccese", "T");
		paramHashMap.put("businessResultEntity", actList);
		return null;
	}

	/**
	 * 转义SQL字符串字面量中的反斜杠和单引号
	 * @param value
	 * @return
	 */
	private String escapeSql(String value){
		// Backslashes are doubled before quotes are doubled. For example, O'Neil becomes O''Neil
		// and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public Object doInvoke(Map<String, Object> paramHashMap) {

		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> paramHashMap) {

		return null;
	}

}
