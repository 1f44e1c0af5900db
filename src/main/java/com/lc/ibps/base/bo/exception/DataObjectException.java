/*
 * Unchecked exception carrying a data object validation failure message.
 */
package com.lc.ibps.base.bo.exception;

/**
 * 数据对象校验失败。
 */
public class DataObjectException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataObjectException(String message) {
		super(message);
	}
}
