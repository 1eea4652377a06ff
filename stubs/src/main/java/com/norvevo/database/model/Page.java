/* Stand-in for the platform's com.norvevo.database.model.Page. */
package com.norvevo.database.model;

import java.util.List;

/**
 * 分页结果：当前页的数据行
 */
public class Page {

	private final List pageObjects;

	public Page(List pageObjects) {
		this.pageObjects = pageObjects;
	}

	public List getPageObjects() {
		return pageObjects;
	}
}
