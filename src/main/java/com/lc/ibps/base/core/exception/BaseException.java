/*
 * Runtime exception that carries a numeric state next to its message.
 */
package com.lc.ibps.base.core.exception;

/**
 * 业务异常，带状态码。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int state;

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
	}

	public BaseException(int state, String message, Throwable cause, Object... args) {
		super(message, cause);
		this.state = state;
	}

	public BaseException(Throwable cause) {
		super(cause.getMessage(), cause);
		// The wrapper keeps the cause's message. It copies the state of a wrapped BaseException
		// and uses 0 for any other cause.
		this.state = cause instanceof BaseException ? ((BaseException) cause).getState() : 0;
	}

	public int getState() {
		return state;
	}
}
