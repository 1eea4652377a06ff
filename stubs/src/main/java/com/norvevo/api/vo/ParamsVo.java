/* Stand-in for the platform's com.norvevo.api.vo.ParamsVo. */
package com.norvevo.api.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数载体
 */
public class ParamsVo {

	private String key;

	private Map<String, Object> params = new HashMap<String, Object>();

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(String name, Object value) {
		params.put(name, value);
	}

	public void setParams(Map<String, Object> params) {
		this.params.putAll(params);
	}

	public void setKey(String key) {
		this.key = key;
	}
}
