/* Stand-in for the platform's com.norvevo.client.UctCoreClient: the user centre's look-up, answered from uct_user / uct_org. */
package com.norvevo.client;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.ius.plugin.IusPluginUtil;

import java.util.HashMap;
import java.util.Map;

public class UctCoreClient {

	/** 按属性查用户，实体为该行或null */
	public static ResultEntity getUserByProperty(String property, String value) {
		return getByProperty("uctUser", property, value);
	}

	/** 按属性查机构，实体为该行或null */
	public static ResultEntity getOrgByProperty(String property, String value) {
		return getByProperty("uctOrg", property, value);
	}

	private static ResultEntity getByProperty(String objName, String property, String value) {
		Map<String, Object> whereMap = new HashMap<String, Object>();
		whereMap.put(objName + ".w_" + property, value);
		ResultEntity result = IusPluginUtil.getInstance().select("obj", "s_" + objName, whereMap);
		result.setResult("true");
		return result;
	}
}
