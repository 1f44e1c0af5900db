package com.lc.ibps.base.bo.constants;

/**
 * How a definition is saved: in place, or deployed as a new version.
 */
public enum SaveType {

	SAVE("save"),
	DEPLOY("deploy");

	private final String value;

	SaveType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
