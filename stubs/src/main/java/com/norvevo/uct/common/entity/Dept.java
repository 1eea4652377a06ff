/* Stand-in for the platform's com.norvevo.uct.common.entity.Dept. */
package com.norvevo.uct.common.entity;

public class Dept {

	private String deptId;

	private String deptEname;

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptEname() {
		return deptEname;
	}

	public void setDeptEname(String deptEname) {
		this.deptEname = deptEname;
	}
}
