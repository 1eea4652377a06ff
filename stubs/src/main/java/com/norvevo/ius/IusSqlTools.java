/* Stand-in for the platform's com.norvevo.ius.IusSqlTools: turns the plugins' param keys into SQL. */
package com.norvevo.ius;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.client.StringUtil;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.exception.BusinessException;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象名 sysAuditRule 即表 sys_audit_rule，属性 taskNo 即列 task_no；
 * 条件键：objName.w_attr 相等(AND)，objName.wo_attr 相等(同对象内OR)，objName.wi_attr 逗号分隔的取值(IN)
 */
public class IusSqlTools {

	private static final IusSqlTools instance = new IusSqlTools();

	private final Map<String, List<String>> tableColumns = new ConcurrentHashMap<String, List<String>>();

	public static IusSqlTools getInstance() {
		return instance;
	}

	/** select * from 表 对象名 where 条件 order by orderBy */
	public String dymicNativeSql(ParamsVo paramsVo) {
		Map<String, Object> params = paramsVo.getParams();
		String objName = objName(String.valueOf(params.get("modelTypes")));
		String sql = "select * from " + column(objName) + " " + objName + " where " + where(objName, params);
		String orderBy = String.valueOf(params.get("orderBy"));
		return StrUtil.isNull(orderBy) ? sql : sql + " order by " + orderBy;
	}

	/** 对象名;主键属性;主键列;表名 */
	public String densgerSql(ParamsVo paramsVo, String objName) {
		String tableName = column(objName);
		String pk = columns(tableName).get(0);
		return objName + ";" + StringUtil.toCamelNamed(pk) + ";" + pk + ";" + tableName;
	}

	/** s_sysAudit -> sysAudit */
	public String objName(String modelType) {
		return modelType.substring(modelType.indexOf('_') + 1);
	}

	/** 驼峰转下划线：taskNo -> task_no */
	public String column(String attr) {
		return attr.replaceAll("([A-Z])", "_$1").toLowerCase();
	}

	/** SQL字符串字面量 */
	public String literal(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/** 该对象的 w_/wo_/wi_ 条件，空值的键不参与 */
	public String where(String objName, Map<String, Object> map) {
		StringBuilder where = new StringBuilder("1=1");
		List<String> ors = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String value = String.valueOf(entry.getValue());
			if (!entry.getKey().startsWith(objName + ".") || StrUtil.isNull(value)) {
				continue;
			}
			String attr = entry.getKey().substring(objName.length() + 1);
			if (attr.startsWith("w_")) {
				where.append(" and ").append(column(attr.substring(2))).append("=").append(literal(value));
			} else if (attr.startsWith("wo_")) {
				ors.add(column(attr.substring(3)) + "=" + literal(value));
			} else if (attr.startsWith("wi_")) {
				List<String> values = new ArrayList<String>();
				for (String one : value.split(",")) {
					values.add(literal(one.trim()));
				}
				where.append(" and ").append(column(attr.substring(3))).append(" in (").append(String.join(",", values)).append(")");
			}
		}
		if (!ors.isEmpty()) {
			where.append(" and (").append(String.join(" or ", ors)).append(")");
		}
		return where.toString();
	}

	/** 表的列名，主键列在最前 */
	public List<String> columns(String tableName) {
		List<String> columns = tableColumns.get(tableName);
		if (columns != null) {
			return columns;
		}
		columns = new ArrayList<String>();
		String sql = "select column_name as name from information_schema.columns where table_schema=database() and table_name="
				+ literal(tableName) + " order by column_key='PRI' desc, ordinal_position";
		try (Connection con = ConnctionData.getInstance().getConnection(DynamicDataSource.getInstance().getDefaultDataSourceKey())) {
			for (DataMap row : ConnctionData.getInstance().rows(con, sql)) {
				columns.add(String.valueOf(row.get("name")));
			}
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage());
		}
		if (columns.isEmpty()) {
			throw new BusinessException("表不存在：" + tableName);
		}
		tableColumns.put(tableName, columns);
		return columns;
	}
}
