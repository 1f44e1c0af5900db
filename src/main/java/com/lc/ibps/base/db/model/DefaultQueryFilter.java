/*
 * Collects WHERE conditions as text joined by AND, binding every value through a generated key in
 * an ordered parameter map; the page and the limit-one flag are only stored for the caller.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The query filter of the mapper "query" statements. Field names are column names taken from
 * the code; every value is a placeholder "#{wN}" whose value is in {@link #getParams()}.
 */
public class DefaultQueryFilter implements QueryFilter {

	private final List<String> conditions = new ArrayList<String>();
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private boolean limitOne;
	private Page page;

	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		// A non-null realValue wins over value.
		Object val = realValue != null ? realValue : value;
		if (QueryOP.IN == op) {
			Collection<?> values = toCollection(val);
			if (values.isEmpty()) {
				// IN over nothing matches no row.
				conditions.add("1 = 0");
				return;
			}
			// Each element gets its own placeholder: values [7, 8] after one earlier filter give
			// "F IN (#{w1},#{w2})" for field F.
			StringJoiner joiner = new StringJoiner(",", field + " IN (", ")");
			for (Object v : values) {
				joiner.add(placeholder(v));
			}
			conditions.add(joiner.toString());
		} else {
			// A null value is still bound, as a null parameter.
			conditions.add(field + " " + op.getOp() + " " + placeholder(val));
		}
	}

	private String placeholder(Object value) {
		// Keys follow the map size, so they run w0, w1, ... in call order and never repeat,
		// because entries are only added here.
		String key = "w" + params.size();
		params.put(key, value);
		return "#{" + key + "}";
	}

	private Collection<?> toCollection(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Collections.singletonList(value);
	}

	@Override
	public void setPageLimitOne() {
		this.limitOne = true;
	}

	@Override
	public boolean isLimitOne() {
		return limitOne;
	}

	@Override
	public String getWhereSql() {
		// No conditions give the empty string.
		return String.join(" AND ", conditions);
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return page;
	}

}
