/*
 * Stores the values for one generated SQL statement. No field is checked or derived here, so the
 * caller decides whether param or params applies.
 */
package com.lc.ibps.base.bo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条生成的 SQL 语句：SQL 文本、查询参数（param）或写入参数行（params）、数据源别名及主表信息。
 */
public class SqlMapVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sql;
	private Object[] param;
	/**
	 * Starts as an empty list, but setParams may replace it with null.
	 */
	private List<Object[]> params = new ArrayList<Object[]>();
	private String dsAlias;
	/**
	 * false until setMain is called.
	 */
	private boolean main;
	private String mainKey;
	private String op;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParam() {
		return param;
	}

	public void setParam(Object[] param) {
		this.param = param;
	}

	public List<Object[]> getParams() {
		return params;
	}

	public void setParams(List<Object[]> params) {
		this.params = params;
	}

	public String getDsAlias() {
		return dsAlias;
	}

	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public String getMainKey() {
		return mainKey;
	}

	public void setMainKey(String mainKey) {
		this.mainKey = mainKey;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}
}
