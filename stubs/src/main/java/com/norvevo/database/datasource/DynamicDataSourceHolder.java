/* Stand-in for the platform's com.norvevo.database.datasource.DynamicDataSourceHolder. */
package com.norvevo.database.datasource;

/**
 * 当前线程使用的数据源名称
 */
public class DynamicDataSourceHolder {

	private static final ThreadLocal<String> holder = new ThreadLocal<String>();

	public static void putDataSource(String key) {
		holder.set(key);
	}

	public static String getDataSource() {
		return holder.get();
	}
}
