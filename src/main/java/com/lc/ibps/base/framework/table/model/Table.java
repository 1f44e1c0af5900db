package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * A table with its columns, e.g. read from database metadata.
 */
public interface Table {

	String getName();

	String getComment();

	List<Column> getColumnList();

}
