/*
 * Implements the write and read DAO contracts by sending every call to a MyBatis
 * SqlSessionTemplate that Spring injects. Each statement id is built from the subclass's
 * namespace. Writes pass the PO or the id straight through, and keyed calls pass the caller's map.
 * query() builds its map from a QueryFilter. Every method uses the template directly, so injection
 * must happen before any call.
 */
package com.lc.ibps.base.framework.persistence.dao.impl;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The DAO base on MyBatis mapper statements. A statement id is the namespace (the PO's class
 * name) + "." + the statement name: create, update, deleteById, get, query, or the given key.
 */
public abstract class MyBatisDaoImpl<PK, P> implements IDao<PK, P>, IQueryDao<PK, P> {

	/**
	 * Set once by Spring through the setter below; every DAO method reads it.
	 */
	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	protected SqlSessionTemplate getSqlSessionTemplate() {
		return sqlSessionTemplate;
	}

	/**
	 * The mapper namespace.
	 */
	protected abstract String getNamespace();

	protected String getStatement(String name) {
		// For example, namespace com.x.OrderPo and name get give com.x.OrderPo.get.
		return getNamespace() + "." + name;
	}

	/**
	 * The parameter map of a filtered statement: whereSql, limitOne and the filter's values.
	 */
	protected Map<String, Object> getFilterParams(QueryFilter filter) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (filter != null) {
			// Filter values go in first, so a filter value named whereSql or limitOne is
			// overwritten by the filter's own settings.
			params.putAll(filter.getParams());
			params.put("whereSql", filter.getWhereSql());
			params.put("limitOne", filter.isLimitOne());
		} else {
			// Without a filter the statement still receives both keys: an empty where clause and
			// no one-row limit.
			params.put("whereSql", "");
			params.put("limitOne", false);
		}
		return params;
	}

	@Override
	public void create(P po) {
		sqlSessionTemplate.insert(getStatement("create"), po);
	}

	@Override
	public void update(P po) {
		sqlSessionTemplate.update(getStatement("update"), po);
	}

	@Override
	public void deleteById(PK id) {
		sqlSessionTemplate.delete(getStatement("deleteById"), id);
	}

	@Override
	public void updateByKey(String sqlKey, Map<String, Object> params) {
		sqlSessionTemplate.update(getStatement(sqlKey), params);
	}

	@Override
	public P get(PK id) {
		// MyBatis selectOne returns null for no row and throws when the statement returns more
		// than one.
		return sqlSessionTemplate.selectOne(getStatement("get"), id);
	}

	@Override
	public P getByKey(String sqlKey, Map<String, Object> params) {
		return sqlSessionTemplate.selectOne(getStatement(sqlKey), params);
	}

	@Override
	public List<P> findByKey(String sqlKey, Map<String, Object> params) {
		return sqlSessionTemplate.selectList(getStatement(sqlKey), params);
	}

	@Override
	public Integer countByKey(String sqlKey, Map<String, Object> params) {
		// No row gives null rather than 0.
		return sqlSessionTemplate.selectOne(getStatement(sqlKey), params);
	}

	@Override
	public List<P> query(QueryFilter filter) {
		// Runs the statement named query with the map from getFilterParams, so a null filter
		// selects with an empty where clause.
		return sqlSessionTemplate.selectList(getStatement("query"), getFilterParams(filter));
	}

}
