/*
 * Turns a JSON filter rule tree into a SQL WHERE fragment whose values are bound as MyBatis
 * placeholders. getSqlQueryResult parses the JSON and hands the root to build. build recurses
 * through rule groups, joins their children with AND or OR inside parentheses, and renders each
 * leaf rule by its operator. Field names must pass identifier before they reach the SQL. Literal
 * values go through placeholder, which converts them by the rule's type and stores them in the
 * caller's params map under a fresh name f0, f1, ...
 */
package com.lc.ibps.api.form.sql.service.impl;

import com.lc.ibps.api.form.sql.service.IJacksonSqlBuilder;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 过滤规则转查询条件。规则组：{"condition": "AND"|"OR", "rules": [...]}；规则：{"field", "operator",
 * "value", "type", "source"}，operator 缺省为 equal；source 为 formField 时 value 为另一字段名。
 */
@Service
public class JacksonSqlBuilder implements IJacksonSqlBuilder {

	/**
	 * Allowed field names start with a letter or underscore, followed by letters, digits,
	 * underscores or dots; "t.name_" passes, while "a b" and "1x" fail.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	@Override
	public String getSqlQueryResult(String filterJson, Map<String, Object> params, Map<String, Map<String, Object>> m2, Map<String, Object> params2) {
		Map<String, Object> filter = JacksonUtil.toMap(filterJson);
		// An empty or absent filter yields the always-true "1 = 1", so the fragment is still a
		// valid condition.
		if (BeanUtils.isEmpty(filter)) {
			return "1 = 1";
		}
		return build(filter, params);
	}

	private String build(Map<String, Object> rule, Map<String, Object> params) {
		if (rule.containsKey("rules")) {
			// Only "OR" in any case gives OR; any other or missing condition gives AND.
			StringJoiner joiner = new StringJoiner("OR".equalsIgnoreCase(MapUtil.getString(rule, "condition")) ? " OR " : " AND ", "(", ")");
			List<Map> rules = ConvertUtil.convertToMapList(rule.get("rules"));
			for (Map<String, Object> child : rules == null ? new ArrayList<Map>() : rules) {
				joiner.add(build(child, params));
			}
			// A joiner with no children is just "()", of length 2, so an empty group becomes "1 =
			// 1" rather than empty parentheses.
			return joiner.length() > 2 ? joiner.toString() : "1 = 1";
		}
		String field = identifier(MapUtil.getString(rule, "field"));
		// A missing operator means equal; lower-casing makes "IN" and "in" reach the same case.
		String operator = MapUtil.getString(rule, "operator", "equal").toLowerCase();
		Object value = rule.get("value");
		// A formField rule compares two columns, so its value is checked as a field name and
		// written inline, not bound.
		if ("formField".equals(MapUtil.getString(rule, "source"))) {
			return field + " " + compare(operator) + " " + identifier(String.valueOf(value));
		}
		switch (operator) {
			case "is_null":
				return field + " IS NULL";
			case "is_not_null":
				return field + " IS NOT NULL";
			case "is_empty":
				return "(" + field + " IS NULL OR " + field + " = '')";
			case "is_not_empty":
				return "(" + field + " IS NOT NULL AND " + field + " <> '')";
			case "in":
			case "not_in":
				StringJoiner list = new StringJoiner(",", "(", ")");
				// values splits a comma-separated string, so "a, b" on empty params gives
				// (#{f0,jdbcType=VARCHAR},#{f1,jdbcType=VARCHAR}).
				for (Object item : values(value)) {
					list.add(placeholder(rule, item, params));
				}
				return field + ("in".equals(operator) ? " IN " : " NOT IN ") + list;
			case "between":
			case "not_between":
				List<Object> range = values(value);
				// The first and last list items are the bounds, so "1,5" binds 1 and 5, and a
				// single item serves as both bounds.
				return field + ("between".equals(operator) ? " BETWEEN " : " NOT BETWEEN ") + placeholder(rule, range.get(0), params)
						+ " AND " + placeholder(rule, range.get(range.size() - 1), params);
			case "begins_with":
			case "not_begins_with":
				// The wildcard is added to the bound value, e.g. value "ab" binds "ab%".
				return field + like(operator) + placeholder(rule, value + "%", params);
			case "ends_with":
			case "not_ends_with":
				return field + like(operator) + placeholder(rule, "%" + value, params);
			case "contains":
			case "not_contains":
				return field + like(operator) + placeholder(rule, "%" + value + "%", params);
			default:
				// Any unlisted operator, including equal, goes to compare, which maps unknown
				// names to "=".
				return field + " " + compare(operator) + " " + placeholder(rule, value, params);
		}
	}

	private String compare(String operator) {
		switch (operator) {
			case "not_equal":
				return "<>";
			case "less":
				return "<";
			case "less_or_equal":
				return "<=";
			case "greater":
				return ">";
			case "greater_or_equal":
				return ">=";
			default:
				return "=";
		}
	}

	private String like(String operator) {
		return operator.startsWith("not_") ? " NOT LIKE " : " LIKE ";
	}

	/**
	 * 新的占位符，值按规则类型转换后放入参数。
	 */
	private String placeholder(Map<String, Object> rule, Object value, Map<String, Object> params) {
		// The type defaults to string; date* and time map to TIMESTAMP, integer, double and number
		// map to NUMERIC, and everything else binds as VARCHAR.
		String type = MapUtil.getString(rule, "type", "string").toLowerCase();
		String jdbcType = "VARCHAR";
		Object bound = value;
		// Only non-empty strings are converted; other values, including empty strings, are bound
		// as given.
		boolean isText = value instanceof String && !((String) value).isEmpty();
		if (type.startsWith("date") || "time".equals(type)) {
			jdbcType = "TIMESTAMP";
			bound = isText ? DateFormatUtil.parse((String) value) : value;
		} else if ("integer".equals(type) || "double".equals(type) || "number".equals(type)) {
			jdbcType = "NUMERIC";
			// The text is trimmed before parsing, so " 12.5 " binds BigDecimal 12.5; non-numeric
			// text throws NumberFormatException.
			bound = isText ? new BigDecimal(((String) value).trim()) : value;
		}
		// The search starts at the map size and skips taken names, so with params holding f0 and x
		// it tries f2 first; an existing entry is never overwritten.
		int index = params.size();
		while (params.containsKey("f" + index)) {
			index++;
		}
		String name = "f" + index;
		params.put(name, bound);
		return "#{" + name + ",jdbcType=" + jdbcType + "}";
	}

	private List<Object> values(Object value) {
		if (value instanceof Collection) {
			// Collection items are copied as they are, without trimming.
			return new ArrayList<Object>((Collection<?>) value);
		}
		List<Object> list = new ArrayList<Object>();
		for (String item : StringUtil.split(String.valueOf(value), ",")) {
			list.add(item.trim());
		}
		return list;
	}

	private String identifier(String name) {
		// Null or non-matching names throw IllegalArgumentException, and the rule is not rendered.
		if (name == null || !IDENTIFIER.matcher(name).matches()) {
			throw new IllegalArgumentException("Invalid filter field: " + name);
		}
		return name;
	}
}
