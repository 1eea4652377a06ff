/* Stand-in for the platform's com.norvevo.tools.NumberUtils. */
package com.norvevo.tools;

public class NumberUtils {

	/** 转为整数，不能转换时取默认值 */
	public static int getInt(String str, int defaultValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
