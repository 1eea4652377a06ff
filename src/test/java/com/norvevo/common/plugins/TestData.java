/*
 * Shared helpers for the plugin tests. reset rebuilds the database from schema.sql and flushes
 * Redis. exec and column run SQL through new JDBC connections built from jdbc.url in
 * config.properties. run turns key=value strings into a parameter map and hands it to
 * PluginHost.invoke. Every call opens and closes its own connection, so no state is kept between
 * calls.
 */
package com.norvevo.common.plugins;

import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.PluginHost;
import com.norvevo.tools.ConfigUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Test data: reloads schema.sql, clears the Redis dbs the plugins use, runs a plugin as the host does.
 */
public class TestData {

	/** Drops and recreates the schema, empties Redis db 0, 3 and 10. */
	public static void reset() throws Exception {
		String url = ConfigUtil.getInstance().getLocalByKey("config.properties", "jdbc.url");
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8);
		// Connects to the URL cut just after its last slash, leaving out the part after it, so the
		// schema script runs on a connection that is not tied to the database named there.
		try (Connection con = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1), "root", "");
				Statement st = con.createStatement()) {
			// Statements are split on semicolons. Blank pieces, such as the text after the last
			// semicolon, are skipped.
			for (String sql : schema.split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
		try (Jedis jedis = redis(0)) {
			// One connection selects each db in turn before flushing it, since FLUSHDB acts only
			// on the selected db.
			for (int db : new int[] { 0, 3, 10 }) {
				jedis.select(db);
				jedis.flushDB();
			}
		}
	}

	/**
	 * The caller owns the returned connection and must close it, which the tests do with
	 * try-with-resources.
	 */
	public static Jedis redis(int db) {
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.select(db);
		return jedis;
	}

	public static void exec(String... sqls) throws Exception {
		try (Connection con = connect(); Statement st = con.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/** First column of each row. */
	public static List<String> column(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/** Runs the plugin through the host stand-in with params given as key=value. */
	public static Map<String, Object> run(CustomMethodPlugin plugin, String... keyValues) {
		return PluginHost.invoke(plugin, params(keyValues));
	}

	public static Map<String, Object> params(String... keyValues) {
		Map<String, Object> param = new HashMap<String, Object>();
		for (String keyValue : keyValues) {
			// Only the first equals sign splits the entry, so values may themselves contain =, as
			// in checkColumn JSON or synFlag=0. An entry without = gives indexOf -1 and makes
			// substring throw.
			int eq = keyValue.indexOf('=');
			param.put(keyValue.substring(0, eq), keyValue.substring(eq + 1));
		}
		return param;
	}

	private static Connection connect() throws Exception {
		ConfigUtil conf = ConfigUtil.getInstance();
		return DriverManager.getConnection(conf.getLocalByKey("config.properties", "jdbc.url"), "root", "");
	}
}
