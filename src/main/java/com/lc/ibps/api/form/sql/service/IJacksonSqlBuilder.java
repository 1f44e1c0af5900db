package com.lc.ibps.api.form.sql.service;

import java.util.Map;

/**
 * 由数据过滤规则（JSON）生成查询条件。
 */
public interface IJacksonSqlBuilder {

	/**
	 * 把一张表的过滤规则转为 WHERE 条件片段（不含开头的 AND）。每个值写成占位符
	 * "#{name,jdbcType=X}"，值按 name 放入 params；m2、params2 不用（调用方传入与 params 相同的 Map）。
	 */
	String getSqlQueryResult(String filterJson, Map<String, Object> params, Map<String, Map<String, Object>> m2, Map<String, Object> params2);
}
