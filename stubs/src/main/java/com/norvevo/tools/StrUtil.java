/* Stand-in for the platform's com.norvevo.tools.StrUtil. */
package com.norvevo.tools;

import java.util.Collection;
import java.util.Map;

/**
 * 字符串判断：null、空白或文字"null"都算作没有值
 */
public class StrUtil {

	public static boolean isNull(String str) {
		return str == null || str.trim().isEmpty() || "null".equals(str.trim());
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/** null、空串、空集合或空Map */
	public static boolean isEmpty(Object obj) {
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return obj == null || isNull(String.valueOf(obj));
	}

	public static String doNull(String str, String defaultStr) {
		return isNull(str) ? defaultStr : str;
	}
}
