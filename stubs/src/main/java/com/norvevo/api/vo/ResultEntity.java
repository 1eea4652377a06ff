/* Stand-in for the platform's com.norvevo.api.vo.ResultEntity. */
package com.norvevo.api.vo;

/**
 * 调用结果：result(T/F、true/false)、提示信息与结果对象
 */
public class ResultEntity {

	private String result;

	private String message;

	private Object entity;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getEntity() {
		return entity;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}

	@Override
	public String toString() {
		return "ResultEntity[result=" + result + ", message=" + message + ", entity=" + entity + "]";
	}
}
