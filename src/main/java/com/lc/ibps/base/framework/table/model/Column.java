package com.lc.ibps.base.framework.table.model;

/**
 * A column of a table.
 */
public interface Column {

	/**
	 * The physical column name.
	 */
	String getName();

	/**
	 * The attribute code the column holds (key of the data maps).
	 */
	String getAttrCode();

	/**
	 * The logical type: "varchar", "number", "int", "date", "clob" ...
	 */
	String getColumnType();

	/**
	 * "Y" for a primary-key column.
	 */
	String getIsPk();

	int getIntLen();

	int getDecimalLen();

}
