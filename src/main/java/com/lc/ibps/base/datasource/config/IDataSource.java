package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * The configured data sources, by alias; a blank alias means the default one.
 */
public interface IDataSource {

	/**
	 * The data source of the alias, or null when none has it.
	 */
	DataSourceVo getDataSourceVo(String alias);

	/**
	 * The lower-case database type of the alias ("mysql", "postgres", ...), or null.
	 */
	String getDbType(String alias);

}
