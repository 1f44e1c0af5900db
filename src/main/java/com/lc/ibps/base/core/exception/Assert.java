/*
 * Throws BaseException with the given state and message when the object is null.
 */
package com.lc.ibps.base.core.exception;

/**
 * 断言工具，条件不满足时抛出 BaseException。
 */
public class Assert {

	public static void notNull(Object object, String message, int state) {
		if (object == null) {
			throw new BaseException(state, message);
		}
	}
}
