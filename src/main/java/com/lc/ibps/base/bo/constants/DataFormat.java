package com.lc.ibps.base.bo.constants;

/**
 * Data formats: of import files (xml) and of definitions and data (json, read with Jackson).
 */
public enum DataFormat {

	XML("xml"),
	JACKSON("json");

	private final String value;

	DataFormat(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
