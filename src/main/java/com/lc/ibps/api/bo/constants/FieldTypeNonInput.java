package com.lc.ibps.api.bo.constants;

/**
 * Layout containers of a form (field_type), whose fields sit in field_options.columns[*].fields.
 */
public enum FieldTypeNonInput {

	GRID("grid"),
	TABS("tabs"),
	STEPS("steps"),
	COLLAPSE("collapse"),
	FIELDSET("fieldset"),
	CARD("card");

	private final String key;

	FieldTypeNonInput(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
