/* Stand-in for the platform's com.norvevo.ius.plugin.CustomMethodPlugin. */
package com.norvevo.ius.plugin;

import com.norvevo.api.vo.ParamsVo;

import java.util.Map;

/**
 * 自定义插件：数据操作前、操作中、操作后由平台依次调用
 */
public interface CustomMethodPlugin {

	Object beforeInvoke(Map<String, Object> param);

	Object doInvoke(Map<String, Object> param);

	Object afterInvoke(Map<String, Object> param);

	/** 以接口方式调用：参数交给前置方法 */
	default void run(ParamsVo paramsVo) {
		beforeInvoke(paramsVo.getParams());
	}
}
