package com.lc.ibps.base.datasource.config.entity;

/**
 * A configured data source: alias, name, database type and the case of its business tables.
 */
public class DataSourceVo {

	private String alias;
	private String name;
	private String dbType;
	private String tableCase;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * "upper" or "lower": the case of business table and column names.
	 */
	public String getTableCase() {
		return tableCase;
	}

	public void setTableCase(String tableCase) {
		this.tableCase = tableCase;
	}

}
