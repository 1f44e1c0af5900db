package com.lc.ibps.api.bo.constants;

/**
 * State of a business object definition while it is saved: new or already stored.
 */
public enum BoState {

	NEW("new"),
	EXIST("exist");

	private final String value;

	BoState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
