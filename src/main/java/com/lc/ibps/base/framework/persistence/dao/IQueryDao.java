package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.api.base.query.QueryFilter;

import java.util.List;
import java.util.Map;

/**
 * Read operations of a PO's mapper statements.
 */
public interface IQueryDao<PK, P> {

	P get(PK id);

	/**
	 * One row of the select statement named sqlKey, or null.
	 */
	P getByKey(String sqlKey, Map<String, Object> params);

	List<P> findByKey(String sqlKey, Map<String, Object> params);

	Integer countByKey(String sqlKey, Map<String, Object> params);

	/**
	 * Rows of the "query" statement that match the filter.
	 */
	List<P> query(QueryFilter filter);

}
