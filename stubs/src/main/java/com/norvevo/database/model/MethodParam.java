/* Stand-in for the platform's com.norvevo.database.model.MethodParam. */
package com.norvevo.database.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据访问参数（dyncSql 为要执行的SQL）
 */
public class MethodParam {

	private final Map<String, Object> params = new HashMap<String, Object>();

	public MethodParam(String key, String cacheId, String tableName, String namespace) {
		params.put("statement", namespace + "." + key);
	}

	public void setParams(String name, Object value) {
		params.put(name, value);
	}

	public Object getParams(String name) {
		return params.get(name);
	}
}
