/*
 * Runs instance reads under the BoInstancePo class-name namespace. countByQueryFilter lets the
 * caller pick the count statement by its key.
 */
package com.lc.ibps.base.bo.persistence.dao.impl;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.persistence.dao.BoInstanceQueryDao;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.framework.persistence.dao.impl.MyBatisDaoImpl;

import org.springframework.stereotype.Repository;

/**
 * Reads business object instances through the mapper of BoInstancePo.
 */
@Repository
public class BoInstanceQueryDaoImpl extends MyBatisDaoImpl<String, BoInstancePo> implements BoInstanceQueryDao {

	@Override
	protected String getNamespace() {
		return BoInstancePo.class.getName();
	}

	@Override
	public Integer countByQueryFilter(String sqlKey, QueryFilter filter) {
		// The inherited getFilterParams turns the filter into statement parameters. selectOne
		// requires at most one result row.
		return getSqlSessionTemplate().selectOne(getStatement(sqlKey), getFilterParams(filter));
	}

}
