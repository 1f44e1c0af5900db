package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * Database facts of the data sources, by alias.
 */
public class DbUtil {

	/**
	 * "upper" or "lower": the case of the business tables of the alias; null for an unknown alias.
	 */
	public static String getBusinessTableUpperOrLowerByAlias(String alias) {
		DataSourceVo vo = AppUtil.getBean(IDataSource.class).getDataSourceVo(alias);
		return vo == null ? null : vo.getTableCase();
	}

	/**
	 * The lower-case database type of the alias: "mysql", "postgres", ...
	 */
	public static String getDBtypeByAliases(String alias) {
		return AppUtil.getBean(IDataSource.class).getDbType(alias);
	}

	/**
	 * The database type of the current thread's data source (DbContextHolder), else of the
	 * default one.
	 */
	public static String getCurDBtype() {
		String dbType = DbContextHolder.getDbType();
		if (StringUtils.isNotBlank(dbType)) {
			return dbType;
		}
		return getDBtypeByAliases((String) DbContextHolder.getDataSource());
	}

}
