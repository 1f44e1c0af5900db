package com.lc.ibps.api.base.query;

/**
 * Comparison operators of a query filter condition.
 */
public enum QueryOP {

	EQUAL("="),
	IN("IN");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	/**
	 * The SQL operator.
	 */
	public String getOp() {
		return op;
	}

}
