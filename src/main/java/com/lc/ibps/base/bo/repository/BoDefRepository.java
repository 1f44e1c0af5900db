package com.lc.ibps.base.bo.repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

import java.util.List;

import org.springframework.data.util.Pair;

/**
 * Reads business object definitions. The full definition (getByDefId, getByCode) carries its
 * attributes and, through the relation rows, its sub definitions.
 */
public interface BoDefRepository {

	/**
	 * The definition row (without attributes and subs), or null.
	 */
	BoDefPo get(String id);

	BoDefPo getByDefId(String id);

	/**
	 * The main version of the code, or null.
	 */
	BoDefPo getByCode(String code);

	/**
	 * That version of the code (the main one for a null version), or null.
	 */
	BoDefPo getByCode(String code, Integer version);

	/**
	 * The rows of every version of the code, by version.
	 */
	List<BoDefPo> findByCode(String code);

	int getVersionCountCode(String code);

	List<BoDefPo> query(QueryFilter filter);

	/**
	 * First: the code is already used by a definition other than the given one (by its versions).
	 */
	Pair<Boolean, Object> isExistsOfPair(BoDefPo po);

	/**
	 * Whether rows with the code exist, leaving out the row excludeId and keeping only rows with
	 * isMain when they are given.
	 */
	boolean isExistsCode(String code, String excludeId, String isMain);

	void loadAttr(BoDefPo po);

	void setSkipCache();

	void removeSkipCache();

	void setForUpdate();

	void removeForUpdate();

}
