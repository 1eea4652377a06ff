/*
 * After a new organisation is saved, afterInvoke finds the "manager" users of the current user's
 * organisation and gives each one a data right on the new organisation. It does this by sending
 * one string of INSERT statements to saveBatchInvoke. The other two hooks do nothing.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.UUIDUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynActToOrgManagerPluginImpl implements CustomMethodPlugin {

	@Override
	public Object beforeInvoke(Map<String, Object> paramMap) {
		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> map) {
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> map) {
		//通过ius框架查询出当前用户机构管理员
		//获取用户机构id
		String userOrgId = String.valueOf(map.get("userOrgId"));
		//通过新增机构保存之后返回数据库ID
		Map<String,String> idMap = (Map<String,String>)map.get("resultIds");
		// The new id is read from the resultIds map under uctOrg_orgId, so that map must be
		// present in the call.
		String orgId = idMap.get("uctOrg_orgId");
		Map whereMap = new HashMap();
		whereMap.put("uctUser.w_orgId", userOrgId);
		whereMap.put("uctUser.w_userType", "manager");
		ResultEntity userResultEntity = IusPluginUtil.getInstance().select("plateform", "list", "s_uctUser",whereMap);
		// If the manager query returns no entity, no rights are written.
		if(!Validator.isEmpty(userResultEntity.getEntity())){
			//获取user记录List
			List<DataMap> userList = (List<DataMap>)userResultEntity.getEntity();
			if(!Validator.isEmpty(userList)&&userList.size()>0){
				StringBuilder sb = new StringBuilder();
				//将新建机构的数据权限赋予该机构的管理员
				for(DataMap user: userList){
					// Each manager adds one complete statement ending in ';': a generated id, the
					// userId, the literal 'org' and the new orgId. All statements are sent in a
					// single call.
					sb.append("insert into uct_data_right (data_id,user_id,data_name,data_key) values('");
					sb.append(UUIDUtil.generateId()+"','");
					sb.append(user.get("userId")+"','org','");
					sb.append(orgId+"');");
				}
				System.out.println("同步更新顶级机构管理员数据机构权限sql---->>>"+sb.toString());
				boolean b = IusPluginUtil.getInstance().saveBatchInvoke("plateform",sb.toString());
				// The boolean result is only printed, and the method returns null whether or not
				// the batch succeeds.
				System.out.println("执行结果："+b);
			}
		}
		return null;
	}

}
