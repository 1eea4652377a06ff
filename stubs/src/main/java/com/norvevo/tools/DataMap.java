/* Stand-in for the platform's com.norvevo.tools.DataMap. */
package com.norvevo.tools;

import com.norvevo.client.StringUtil;

import java.util.HashMap;

/**
 * 数据行：写入的下划线键名转为驼峰（pro_id -> proId）
 */
public class DataMap<V> extends HashMap<String, V> {

	private static final long serialVersionUID = 1L;

	@Override
	public V put(String key, V value) {
		return super.put(StringUtil.toCamelNamed(key), value);
	}
}
