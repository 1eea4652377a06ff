/* Stand-in for the platform's com.norvevo.ius.plugin.IusPluginUtil: queries and saves on MariaDB. */
package com.norvevo.ius.plugin;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.client.StringUtil;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * modelTypes：s_X 查询，i_X 新增，u_X 修改，d_X 删除，ub_X 批量修改，多个以逗号分隔
 */
public class IusPluginUtil {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	private static final IusPluginUtil instance = new IusPluginUtil();

	private final IusSqlTools sqlTools = IusSqlTools.getInstance();

	public static IusPluginUtil getInstance() {
		return instance;
	}

	/** type：list 数据行列表，count 条数(Long)，obj 第一行(无则null) */
	public ResultEntity select(String datasource, String type, String modelTypes, Map<String, Object> whereMap) {
		String objName = sqlTools.objName(modelTypes);
		String from = " from " + sqlTools.column(objName) + " " + objName + " where " + sqlTools.where(objName, whereMap);
		ResultEntity result = new ResultEntity();
		result.setResult("T");
		if ("count".equals(type)) {
			result.setEntity(Long.valueOf(String.valueOf(query(datasource, "select count(*) as total" + from).get(0).get("total"))));
		} else {
			List<DataMap> rows = query(datasource, "select *" + from);
			result.setEntity("obj".equals(type) ? (rows.isEmpty() ? null : rows.get(0)) : rows);
		}
		return result;
	}

	public ResultEntity select(String type, String modelTypes, Map<String, Object> whereMap) {
		return select(DynamicDataSource.getInstance().getDefaultDataSourceKey(), type, modelTypes, whereMap);
	}

	/** 执行SQL，返回全部数据行 List&lt;DataMap&gt; */
	public Object select(String datasource, String sql, int pageNo, int pageSize) {
		return query(datasource, sql);
	}

	public Object select(String sql, int pageNo, int pageSize) {
		return query(DynamicDataSource.getInstance().getDefaultDataSourceKey(), sql);
	}

	/**
	 * 按 modelTypes 在一个事务中保存；成功 T/操作成功，实体为新增主键 objName_主键属性 -> id
	 */
	public ResultEntity saveInvoke(String datasource, String modelTypes, Map<String, Object> map) {
		ResultEntity result = new ResultEntity();
		Map<String, String> ids = new HashMap<String, String>();
		try (Connection con = ConnctionData.getInstance().getConnection(datasource); Statement st = con.createStatement()) {
			con.setAutoCommit(false);
			try {
				for (String modelType : modelTypes.split(",")) {
					for (String sql : saveSqls(modelType.trim(), map, ids)) {
						log.info("saveInvoke sql：" + sql);
						st.executeUpdate(sql);
					}
				}
				con.commit();
			} catch (SQLException | RuntimeException e) {
				con.rollback();
				throw e;
			}
			result.setResult("T");
			result.setMessage("操作成功");
			result.setEntity(ids);
		} catch (SQLException | RuntimeException e) {
			log.error("saveInvoke[" + modelTypes + "]失败：" + e.getMessage());
			result.setResult("F");
			result.setMessage(e.getMessage());
		}
		return result;
	}

	/** 执行以分号分隔的多条SQL，全部成功返回true */
	public boolean saveBatchInvoke(String datasource, String sqlText) {
		try (Connection con = ConnctionData.getInstance().getConnection(datasource); Statement st = con.createStatement()) {
			for (String sql : sqlText.split(";")) {
				if (StrUtil.isNotNull(sql)) {
					st.executeUpdate(sql);
				}
			}
			return true;
		} catch (SQLException e) {
			log.error("saveBatchInvoke失败：" + e.getMessage());
			return false;
		}
	}

	private List<DataMap> query(String datasource, String sql) {
		try (Connection con = ConnctionData.getInstance().getConnection(datasource)) {
			return ConnctionData.getInstance().rows(con, sql);
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage());
		}
	}

	private List<String> saveSqls(String modelType, Map<String, Object> map, Map<String, String> ids) {
		String prefix = modelType.substring(0, modelType.indexOf('_'));
		String objName = sqlTools.objName(modelType);
		String tableName = sqlTools.column(objName);
		List<String> sqls = new ArrayList<String>();
		if ("i".equals(prefix)) {
			List<String> columns = sqlTools.columns(tableName);
			Map<String, String> values = values(objName, map, columns);
			String pk = columns.get(0);
			if (!values.containsKey(pk)) {
				values.put(pk, UUIDUtil.generateId());
			}
			ids.put(objName + "_" + StringUtil.toCamelNamed(pk), values.get(pk));
			List<String> literals = new ArrayList<String>();
			values.values().forEach(value -> literals.add(sqlTools.literal(value)));
			sqls.add("insert into " + tableName + " (" + String.join(",", values.keySet()) + ") values ("
					+ String.join(",", literals) + ")");
		} else if ("u".equals(prefix)) {
			addUpdate(sqls, objName, map);
		} else if ("d".equals(prefix)) {
			sqls.add("delete from " + tableName + " where " + sqlTools.where(objName, map));
		} else if ("ub".equals(prefix)) {
			// ifBatch=T：splitAttr 所指条件的值以 -#- 分为多份，每份一条修改；同样分得开的值按份取，其余值每份共用
			String splitValue = "T".equals(String.valueOf(map.get("ifBatch"))) ? String.valueOf(map.get(objName + "." + map.get(objName + ".splitAttr"))) : "";
			int count = splitValue.split("-#-", -1).length;
			for (int i = 0; i < count; i++) {
				Map<String, Object> one = new HashMap<String, Object>();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String[] vals = String.valueOf(entry.getValue()).split("-#-", -1);
					one.put(entry.getKey(), vals.length == count ? vals[i] : entry.getValue());
				}
				addUpdate(sqls, objName, one);
			}
		} else {
			throw new BusinessException("不支持的操作类型：" + modelType);
		}
		return sqls;
	}

	/** 修改：普通属性为新值，s_属性 取值 "is null" 置为NULL */
	private void addUpdate(List<String> sqls, String objName, Map<String, Object> map) {
		String tableName = sqlTools.column(objName);
		List<String> columns = sqlTools.columns(tableName);
		Map<String, String> values = values(objName, map, columns);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String column = entry.getKey().startsWith(objName + ".s_") ? sqlTools.column(entry.getKey().substring(objName.length() + 3)) : "";
			if (columns.contains(column) && "is null".equals(String.valueOf(entry.getValue()))) {
				values.put(column, null);
			}
		}
		if (values.isEmpty()) {
			return;
		}
		List<String> sets = new ArrayList<String>();
		values.forEach((column, value) -> sets.add(column + "=" + (value == null ? "NULL" : sqlTools.literal(value))));
		sqls.add("update " + tableName + " set " + String.join(",", sets) + " where " + sqlTools.where(objName, map));
	}

	/** 该对象中属于表列、且有值的普通属性：列名 -> 值 */
	private Map<String, String> values(String objName, Map<String, Object> map, List<String> columns) {
		Map<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String value = String.valueOf(entry.getValue());
			if (!entry.getKey().startsWith(objName + ".") || StrUtil.isNull(value)) {
				continue;
			}
			String attr = entry.getKey().substring(objName.length() + 1);
			String column = sqlTools.column(attr);
			if (!attr.matches("(w|wo|wi|s)_.*") && columns.contains(column)) {
				values.put(column, value);
			}
		}
		return values;
	}
}
