/* Stand-in for the platform's com.norvevo.uct.common.entity.Org. */
package com.norvevo.uct.common.entity;

public class Org {

	private String orgId;

	private String orgEname;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgEname() {
		return orgEname;
	}

	public void setOrgEname(String orgEname) {
		this.orgEname = orgEname;
	}
}
