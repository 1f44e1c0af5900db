package com.lc.ibps.api.base.query;

/**
 * Data types of query fields and columns.
 */
public enum FieldType {

	VARCHAR("varchar");

	private final String value;

	FieldType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
