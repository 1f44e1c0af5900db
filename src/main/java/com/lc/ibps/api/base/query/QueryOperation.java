package com.lc.ibps.api.base.query;

/**
 * Value kinds of query parameters, with the MyBatis jdbcType suffix written inside a
 * placeholder, e.g. "#{p0" + D.jdbcType() + "}".
 */
public enum QueryOperation {

	/** date */
	D(",jdbcType=TIMESTAMP"),
	/** number */
	L(",jdbcType=NUMERIC");

	private final String jdbcType;

	QueryOperation(String jdbcType) {
		this.jdbcType = jdbcType;
	}

	public String jdbcType() {
		return jdbcType;
	}

}
