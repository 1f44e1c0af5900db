package com.lc.ibps.base.bo.repository;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;

/**
 * Describes the tables of business objects: the stored table record of a code together with the
 * columns, keys and sub tables that a definition version gives it.
 */
public interface BoTableRepository {

	/**
	 * The table record of the code without columns, or null.
	 */
	BoTablePo getByDefCodeWithOutColumn(String code);

	BoTablePo getByDefCodeForCache(String code, Integer version);

	/**
	 * The table of the code as that definition version (the main one for null) describes it;
	 * null when no table was generated for the code or the version is unknown.
	 */
	BoTablePo getByDefCode(String code, Integer version);

	/**
	 * The table the definition describes, whether generated or not.
	 */
	BoTablePo convertBoTable(BoDefPo def);

	void setForUpdate();

	void removeForUpdate();

}
