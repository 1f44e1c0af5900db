/*
 * Carries a call's state, cause and data; a new instance starts in the success state with no cause
 * and no data.
 */
package com.lc.ibps.cloud.entity;

/**
 * 服务调用结果：状态码（200 为成功）、失败原因和数据。
 */
public class APIResult<T> {

	public static final int SUCCESS = 200;

	private int state = SUCCESS;
	private String cause;
	private T data;

	public boolean isSuccess() {
		// Only 200 counts as success. Any other state, such as 500, makes this false even when
		// data is set.
		return state == SUCCESS;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
