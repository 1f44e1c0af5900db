/*
 * A mutable bean describing one column: its name, mapped field name and comment, and the Column
 * attributes (attribute code, type, primary-key flag, integer and decimal lengths) set through
 * setters.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * A plain column: its name, the database field it maps to and a comment, plus the column
 * description of {@link Column}.
 */
public class DefaultColumn implements Column {

	private String name;
	private String fieldName;
	private String comment;
	private String attrCode;
	private String columnType;
	/**
	 * Defaults to "N", so a column is not a primary key until setIsPk says otherwise.
	 */
	private String isPk = "N";
	/**
	 * Both lengths stay 0 unless set.
	 */
	private int intLen;
	private int decimalLen;

	public DefaultColumn() {
	}

	/**
	 * Sets only name, field name and comment; the other attributes keep their defaults.
	 */
	public DefaultColumn(String name, String fieldName, String comment) {
		this.name = name;
		this.fieldName = fieldName;
		this.comment = comment;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String getAttrCode() {
		return attrCode;
	}

	public void setAttrCode(String attrCode) {
		this.attrCode = attrCode;
	}

	@Override
	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	@Override
	public String getIsPk() {
		return isPk;
	}

	public void setIsPk(String isPk) {
		this.isPk = isPk;
	}

	@Override
	public int getIntLen() {
		return intLen;
	}

	public void setIntLen(int intLen) {
		this.intLen = intLen;
	}

	@Override
	public int getDecimalLen() {
		return decimalLen;
	}

	public void setDecimalLen(int decimalLen) {
		this.decimalLen = decimalLen;
	}

}
