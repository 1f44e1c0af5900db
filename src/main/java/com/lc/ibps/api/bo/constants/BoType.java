package com.lc.ibps.api.bo.constants;

/**
 * Type of a business object: an object with generated tables, or an external table.
 */
public enum BoType {

	OBJECT("object"),
	OUT("out");

	private final String value;

	BoType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
