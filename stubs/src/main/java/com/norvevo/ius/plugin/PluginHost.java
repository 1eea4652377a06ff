/* Stand-in for the platform's plugin host: runs one plugin the way the platform does (before-plugin, data operation, after-plugin). */
package com.norvevo.ius.plugin;

import com.alibaba.fastjson.JSON;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用法：PluginHost 插件类全名 key=value ...
 */
public class PluginHost {

	public static void main(String[] args) throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			param.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		CustomMethodPlugin plugin = (CustomMethodPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		try {
			System.out.println(JSON.toJSONString(invoke(plugin, param)));
		} catch (BusinessException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * 前置插件；其返回（或 param）含 businessSuccese 时即为应答；否则执行 modelTypes 的数据操作，再调用插件方法与后置插件
	 */
	public static Map<String, Object> invoke(CustomMethodPlugin plugin, Map<String, Object> param) {
		Object before = plugin.beforeInvoke(param);
		Map<String, Object> response = before instanceof Map && ((Map) before).containsKey("businessSuccese") ? (Map<String, Object>) before : param;
		if (response.containsKey("businessSuccese")) {
			return response;
		}
		String modelTypes = String.valueOf(param.get("modelTypes"));
		String datasource = String.valueOf(param.get("datasource"));
		if (modelTypes.startsWith("s_")) {
			String objName = IusSqlTools.getInstance().objName(modelTypes);
			List<DataMap> rows = new ArrayList<DataMap>();
			for (Object row : (List) IusPluginUtil.getInstance().select(datasource, "list", modelTypes, param).getEntity()) {
				DataMap one = new DataMap();
				one.put(objName, row);
				rows.add(one);
			}
			param.put("resultEntity", rows);
			param.put("resultObjType", "list");
		} else if (StrUtil.isNotNull(modelTypes)) {
			ResultEntity saved = IusPluginUtil.getInstance().saveInvoke(datasource, modelTypes, param);
			if (!"T".equals(saved.getResult())) {
				throw new BusinessException(saved.getMessage());
			}
			param.put("resultIds", saved.getEntity());
		}
		plugin.doInvoke(param);
		plugin.afterInvoke(param);
		return response;
	}
}
