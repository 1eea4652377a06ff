/* Stand-in for the platform's com.norvevo.database.datasource.ConnctionData: JDBC to the database of config.properties. */
package com.norvevo.database.datasource;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnctionData {

	private static final ConnctionData instance = new ConnctionData();

	public static ConnctionData getInstance() {
		return instance;
	}

	/** 每个数据源名称都打开 config.properties 中配置的同一个库 */
	public Connection getConnection(String name) throws SQLException {
		ConfigUtil conf = ConfigUtil.getInstance();
		return DriverManager.getConnection(conf.getLocalByKey("config.properties", "jdbc.url"),
				conf.getLocalByKey("config.properties", "jdbc.username"),
				conf.getLocalByKey("config.properties", "jdbc.password"));
	}

	/** 第一行数据（驼峰键名），查询后关闭连接 */
	public Map<String, String> selectInfo(Connection con, String sql) throws SQLException {
		try (Connection c = con) {
			List<DataMap> rows = rows(c, sql);
			return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
		}
	}

	/**
	 * 查询结果行：列名转驼峰，"obj@col" 形式的列放入 obj 下的嵌套 DataMap
	 */
	public List<DataMap> rows(Connection con, String sql) throws SQLException {
		List<DataMap> list = new ArrayList<DataMap>();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				DataMap row = new DataMap();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i);
					int at = label.indexOf('@');
					if (at > 0) {
						String objName = label.substring(0, at);
						if (!row.containsKey(objName)) {
							row.put(objName, new DataMap());
						}
						((DataMap) row.get(objName)).put(label.substring(at + 1), rs.getString(i));
					} else {
						row.put(label, rs.getString(i));
					}
				}
				list.add(row);
			}
		}
		return list;
	}
}
