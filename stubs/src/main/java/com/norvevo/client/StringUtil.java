/* Stand-in for the platform's com.norvevo.client.StringUtil. */
package com.norvevo.client;

public class StringUtil {

	/** 下划线命名转驼峰：pro_id -> proId，已是驼峰的原样返回 */
	public static String toCamelNamed(String name) {
		if (name == null || name.indexOf('_') < 0) {
			return name;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : name.toLowerCase().split("_")) {
			if (part.isEmpty()) {
				continue;
			}
			sb.append(sb.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return sb.toString();
	}
}
