package com.lc.ibps.api.bo.constants;

/**
 * Relation of a sub business object to its parent.
 */
public enum BoRelation {

	ONE2ONE("one2one"),
	ONE2MANY("one2many");

	private final String value;

	BoRelation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
