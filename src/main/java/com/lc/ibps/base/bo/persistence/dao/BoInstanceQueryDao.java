package com.lc.ibps.base.bo.persistence.dao;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

/**
 * The query DAO of business object instances.
 */
public interface BoInstanceQueryDao extends IQueryDao<String, BoInstancePo> {

	/**
	 * Runs the named count statement with the filter; "hasData" answers null when no row matches.
	 */
	Integer countByQueryFilter(String sqlKey, QueryFilter filter);

}
