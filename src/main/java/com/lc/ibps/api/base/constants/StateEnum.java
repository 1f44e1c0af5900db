/*
 * Pairs each numeric state code with an English message text; the codes run from 600001 upward in
 * declaration order. Messages with %s slots are templates that callers fill with String.format,
 * one argument per slot in order.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其提示信息；带 %s 的提示由调用方用 String.format 填充。
 */
public enum StateEnum {

	ERROR_BPMN(600001, "Execution of the tasks failed"),
	ERROR_DATAOBJECTMODEL_MUST_NOT_NULL(600002, "The data object model must not be null"),
	ERROR_DATA_EMPTY(600003, "The data of the record is empty"),
	/**
	 * One slot, e.g. formatting with "order" gives "The business object [order] already exists".
	 */
	ERROR_FORM_BO_ALREADY_EXIST(600004, "The business object [%s] already exists"),
	ERROR_FORM_BO_BEFORE_SAVING_DATAOBJECT_PUBLISH_BODEF(600005, "Publish the business object definition before saving its data"),
	ERROR_FORM_BO_CHILD_BUSINESS_FOREIGN_KEY(600006, "The sub business object [%s] has no foreign key"),
	ERROR_FORM_BO_CODE(600007, "The business object code differs from the stored one"),
	ERROR_FORM_BO_CODE_NULL(600008, "The business object code is missing"),
	ERROR_FORM_BO_DATA_FORMAT(600009, "The import file must be in %s format"),
	ERROR_FORM_BO_DATA_LOST(600010, "The form has fields but its data object has no business object definition"),
	ERROR_FORM_BO_DATA_OBJECT_NULL(600011, "The data object is empty"),
	ERROR_FORM_BO_DEFINITION_CIRCULAR_REFERENCE(600012, "The business object definition refers to itself"),
	ERROR_FORM_BO_EXTERNAL_DATA_SOURCE_COPY(600013, "A business object on an external data source cannot be copied"),
	ERROR_FORM_BO_FIELD_EXIST(600014, "The attribute already exists in a stored version of the business object"),
	ERROR_FORM_BO_FIELD_NAME_SPACES(600015, "A field name must not contain spaces"),
	ERROR_FORM_BO_ID(600016, "The record id is missing"),
	ERROR_FORM_BO_NOT_SUPPORTED_MULTI_DATASOURCE(600017, "Main and sub business objects must use the same data source"),
	ERROR_FORM_BO_OBJECT_FIELDS_LIST(600018, "The table has no columns"),
	/**
	 * Two slots filled in order, e.g. formatting with "order" and "2" gives "No business object
	 * [order] of version [2]".
	 */
	ERROR_FORM_BO_OBJECT_NOT_FOUND(600019, "No business object [%s] of version [%s]"),
	ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED(600020, "The physical table of the business object is not generated"),
	ERROR_FORM_BO_PRIMARY_KEY_ATTRIBUTE_NULL(600021, "The table has no primary key"),
	ERROR_FORM_BO_PRIMARY_KEY_TYPE(600022, "The primary key of the business object [%s] must be varchar"),
	ERROR_FORM_BO_PROPERTY_NAME_SPACES(600023, "An attribute code must not contain spaces"),
	ERROR_FORM_BO_TABLE_DEFINED_NULL(600024, "The table definition is empty"),
	ERROR_FORM_BO_VERSION_NULL(600025, "The business object version is missing"),
	ERROR_FORM_NO_DELETED_FIELDS_LOGICAL_NOT_SUPPORTED(600026, "Logical delete needs a DELETED_ column"),
	ERROR_FORM_OBTAIN_BO_DATA(600027, "Reading the business object data failed: %s"),
	ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED(600028, "The relation [%s] is not supported"),
	ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOMANY_ONETOONE(600029, "The one-to-one sub table [%s] needs a single record"),
	ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOONE_ONETOMANY(600030, "The one-to-many sub table [%s] needs a list of records"),
	ERROR_SQL_PRIMARY_KEY_AUTO_INCREMENTING_ONLY_MYSQL(600031, "An auto-increment primary key is supported on MySQL only"),
	/**
	 * The semicolon ends the constant list, so a constant added after this one needs a comma here
	 * instead.
	 */
	ERROR_VERSION_CHANGED_DATA_HAS_BEEN_MODIFIED(600032, "The data has been modified by someone else, reload it");

	/**
	 * The numeric code; callers pass it together with getText() to exceptions such as
	 * BaseException.
	 */
	private final int code;
	/**
	 * The raw message, possibly a String.format template; getText returns it unformatted, so
	 * callers format it themselves when it has %s.
	 */
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
