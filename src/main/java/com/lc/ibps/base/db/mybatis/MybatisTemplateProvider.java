package com.lc.ibps.base.db.mybatis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs generated SQL through the generic statements of mapper/common.xml, whose text is
 * "${sql}". Placeholders "#{pN[,jdbcType=X]}" are bound from param[N]; any other named
 * placeholder and each plain "?" take the value at its position among the placeholders, the
 * "?" being rewritten to "#{pN}" first.
 */
@Component
public class MybatisTemplateProvider {

	private static final String NAMESPACE = "com.lc.ibps.base.db.mybatis.common";
	/** quoted literal (kept as is) | #{name...} | ? */
	private static final Pattern PLACEHOLDER = Pattern.compile("'(?:[^']|'')*'|#\\{\\s*([^,}\\s]+)[^}]*\\}|\\?");
	private static final Pattern INDEXED = Pattern.compile("p(\\d+)");

	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	/**
	 * Runs each SQL once per parameter row, in the map's order.
	 */
	public void execute(Map<String, List<Object[]>> sqls) {
		if (sqls == null) {
			return;
		}
		for (Map.Entry<String, List<Object[]>> entry : sqls.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			for (Object[] param : entry.getValue()) {
				sqlSessionTemplate.update(NAMESPACE + ".execute", buildParameter(entry.getKey(), param));
			}
		}
	}

	/**
	 * The rows of a SELECT, each a map keyed by column name.
	 */
	public List<Map<String, Object>> query(String sql, Object[] param) {
		return sqlSessionTemplate.selectList(NAMESPACE + ".query", buildParameter(sql, param));
	}

	private Map<String, Object> buildParameter(String sql, Object[] param) {
		Object[] values = param == null ? new Object[0] : param;
		Map<String, Object> parameter = new HashMap<String, Object>();
		StringBuilder text = new StringBuilder();
		Matcher matcher = PLACEHOLDER.matcher(sql);
		int position = 0;
		while (matcher.find()) {
			String found = matcher.group();
			if (found.startsWith("'")) {
				matcher.appendReplacement(text, Matcher.quoteReplacement(found));
				continue;
			}
			String name = matcher.group(1);
			if (name == null) {
				name = "p" + position;
				found = "#{" + name + "}";
				parameter.put(name, valueAt(values, position));
			} else {
				Matcher indexed = INDEXED.matcher(name);
				parameter.put(name, valueAt(values, indexed.matches() ? Integer.parseInt(indexed.group(1)) : position));
			}
			matcher.appendReplacement(text, Matcher.quoteReplacement(found));
			position++;
		}
		matcher.appendTail(text);
		parameter.put("sql", text.toString());
		return parameter;
	}

	private Object valueAt(Object[] values, int index) {
		return index < values.length ? values[index] : null;
	}

}
