package com.lc.ibps.base.bo.persistence.entity;

import com.lc.ibps.base.framework.table.model.Column;

import java.io.Serializable;

/**
 * A column of a business object table, made from an attribute: its field name, attribute code
 * and logical type (varchar, number, date, clob). intLen is the length of a varchar or the
 * integer digits of a number, decimalLen its decimal digits.
 */
public class BoColumnPo implements Column, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String attrCode;
	private String comment;
	private String columnType;
	private String isPk = "N";
	private int intLen;
	private int decimalLen;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAttrCode() {
		return attrCode;
	}

	public void setAttrCode(String attrCode) {
		this.attrCode = attrCode;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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
