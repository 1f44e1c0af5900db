package com.lc.ibps.base.bo.constants;

/**
 * Status of a business object definition.
 */
public enum BoStatus {

	ACTIVED("actived");

	private final String value;

	BoStatus(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
