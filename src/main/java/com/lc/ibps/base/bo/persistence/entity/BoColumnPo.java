package com.lc.ibps.base.bo.persistence.entity;

import com.lc.ibps.base.db.table.model.DefaultColumn;

import java.io.Serializable;

/**
 * A column of a business object table, made from an attribute: its field name, attribute code
 * and logical type (varchar, number, date, clob). intLen is the length of a varchar or the
 * integer digits of a number, decimalLen its decimal digits.
 */
public class BoColumnPo extends DefaultColumn implements Serializable {

	private static final long serialVersionUID = 1L;

}
