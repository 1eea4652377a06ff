/* Stand-in for the platform's com.norvevo.uct.common.entity.User. */
package com.norvevo.uct.common.entity;

public class User {

	private String userId;

	private String userEname;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserEname() {
		return userEname;
	}

	public void setUserEname(String userEname) {
		this.userEname = userEname;
	}
}
