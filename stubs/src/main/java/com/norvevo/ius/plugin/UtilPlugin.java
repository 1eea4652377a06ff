/* Stand-in for the platform's com.norvevo.ius.plugin.UtilPlugin. */
package com.norvevo.ius.plugin;

import com.norvevo.api.vo.ResultEntity;

import java.util.Map;

public class UtilPlugin {

	private static final UtilPlugin instance = new UtilPlugin();

	public static UtilPlugin getInstance() {
		return instance;
	}

	/** 按参数新增一条 objName 记录 */
	public ResultEntity saveByParams(String datasource, String objName, Map<String, Object> map) {
		return IusPluginUtil.getInstance().saveInvoke(datasource, "i_" + objName, map);
	}
}
