/* Stand-in for the platform's com.norvevo.api.vo.ResultMsg. */
package com.norvevo.api.vo;

/**
 * 简单回执：提示信息与标志
 */
public class ResultMsg {

	private String msg;

	private String flag;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
