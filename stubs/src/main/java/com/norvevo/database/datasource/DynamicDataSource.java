/* Stand-in for the platform's com.norvevo.database.datasource.DynamicDataSource. */
package com.norvevo.database.datasource;

public class DynamicDataSource {

	private static final DynamicDataSource instance = new DynamicDataSource();

	public static DynamicDataSource getInstance() {
		return instance;
	}

	public String getDefaultDataSourceKey() {
		return "plateform";
	}
}
