package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Map;

/**
 * Builds business object definitions from one data format.
 */
public interface BoDefStrategy {

	/**
	 * The definition tree of the map; null when the map is empty or has no code.
	 */
	BoDefPo parseBoDef(Map<String, Object> boDef);

	/**
	 * The same from the description of existing tables: the type defaults to out (external).
	 */
	BoDefPo parseBoDefFromDB(Map<String, Object> boDef);

	/**
	 * Updates the attributes of the definition tree from the tables' columns: types and lengths of
	 * the attributes whose field name is a column, a new attribute for each other column.
	 */
	void updateFromTable(BoDefPo po, Map<String, Table> tableMap);

}
