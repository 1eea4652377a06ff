/* Stand-in for the platform's com.norvevo.exception.BusinessException. */
package com.norvevo.exception;

/**
 * 业务异常：消息即返回给调用方的提示
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
