package com.lc.ibps.api.bo.constants;

/**
 * Form field types (the form designer's field_type) that the form data executor handles.
 */
public enum FieldType {

	AUTO_NUMBER("autoNumber"),
	BUSINESS_NUMBER("businessNumber"),
	DATE_PICKER("datePicker"),
	CURRENT_DATE("currentDate"),
	CURRENT_TIME("currentTime"),
	TABLE("table"),
	BIG_TABLE("bigTable");

	private final String key;

	FieldType(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
