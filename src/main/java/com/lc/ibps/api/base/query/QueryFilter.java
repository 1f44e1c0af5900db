package com.lc.ibps.api.base.query;

import java.util.Map;

/**
 * Conditions of a query, turned into a WHERE fragment whose values are MyBatis parameters.
 */
public interface QueryFilter {

	/**
	 * Adds the condition "field op value"; realValue, when not null, is the value bound.
	 */
	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op);

	/**
	 * Limits the query to one row.
	 */
	void setPageLimitOne();

	/**
	 * The conditions joined by AND, e.g. "code_ IN (#{w0},#{w1})"; blank when there is none.
	 */
	String getWhereSql();

	/**
	 * The values of the placeholders of {@link #getWhereSql()}, under w0, w1, ...
	 */
	Map<String, Object> getParams();

	boolean isLimitOne();

}
