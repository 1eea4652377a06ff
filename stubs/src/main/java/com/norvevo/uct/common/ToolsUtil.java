/* Stand-in for the platform's com.norvevo.uct.common.ToolsUtil. */
package com.norvevo.uct.common;

import com.norvevo.tools.ConfigUtil;

public class ToolsUtil {

	private static final ToolsUtil instance = new ToolsUtil();

	public static ToolsUtil getInstance() {
		return instance;
	}

	/** 类路径下配置文件中的值，不存在时为null */
	public String getValueByKey(String fileName, String key) {
		return ConfigUtil.getInstance().getLocalByKey(fileName, key);
	}
}
