package com.lc.ibps.base.framework.persistence.dao;

import java.util.Map;

/**
 * Write operations of a PO's mapper statements.
 */
public interface IDao<PK, P> {

	void create(P po);

	void update(P po);

	void deleteById(PK id);

	/**
	 * Runs the update statement named sqlKey.
	 */
	void updateByKey(String sqlKey, Map<String, Object> params);

}
