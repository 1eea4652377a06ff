/* Stand-in for the platform's com.norvevo.cache.util.Validator: hands its checks on to StrUtil. */
package com.norvevo.cache.util;

import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

public class Validator {

	public static boolean isNull(String str) {
		return StrUtil.isNull(str);
	}

	public static boolean isNotNull(String str) {
		return StrUtil.isNotNull(str);
	}

	public static boolean isEmpty(Object obj) {
		return StrUtil.isEmpty(obj);
	}

	public static String getDefaultStr(String str, String defaultStr) {
		return StrUtil.doNull(str, defaultStr);
	}

	/** 新的唯一标识 */
	public static String generate() {
		return UUIDUtil.generateId();
	}
}
