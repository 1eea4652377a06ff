/* Stand-in for the platform's com.norvevo.database.constant.SpringContextLoader: serves the one bean the plugins ask for. */
package com.norvevo.database.constant;

import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.ius.plugin.IusPluginUtil;

import java.util.List;

public class SpringContextLoader {

	/** iusPubDao：执行参数 dyncSql 中的SQL */
	private static final IDao iusPubDao = params -> (List) IusPluginUtil.getInstance()
			.select(DynamicDataSourceHolder.getDataSource(), String.valueOf(params.getParams("dyncSql")), 0, 0);

	public static Object getBean(String name) {
		return "iusPubDao".equals(name) ? iusPubDao : null;
	}
}
