package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * Which properties of a domain's PO must be unique.
 */
public class UniquePropertyValidation {

	private final Class<?> clazz;
	private final Column[] columns;

	public UniquePropertyValidation(Class<?> clazz, Column[] columns) {
		this.clazz = clazz;
		this.columns = columns;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	/**
	 * The unique columns; each column's name is the PO property.
	 */
	public Column[] getColumns() {
		return columns;
	}

}
