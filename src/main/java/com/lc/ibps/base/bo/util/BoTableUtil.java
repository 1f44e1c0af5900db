package com.lc.ibps.base.bo.util;

import com.lc.ibps.base.bo.helper.util.BoInstanceUtil;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;

/**
 * Helpers on business object tables.
 */
public class BoTableUtil {

	private BoTableUtil() {
	}

	/**
	 * Removes, in place, the columns whose attribute the definition does not have, also in the sub
	 * tables.
	 */
	public static void filterTableColumn(BoTablePo boTable, BoDefPo boDef) {
		BoInstanceUtil.filterTableColumn(boTable, boDef);
	}

}
