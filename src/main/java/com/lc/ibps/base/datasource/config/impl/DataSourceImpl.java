/*
 * Serves one data source under a configurable default alias: a blank or matching alias gets a
 * freshly built DataSourceVo with the configured name and table case, and any other alias gets
 * null. The database type is read from the JDBC URL on first need and cached, so later calls skip
 * the metadata lookup.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.stereotype.Service;

/**
 * The application's one data source, known under the default alias; its database type comes
 * from its JDBC URL (MariaDB and MySQL are "mysql").
 */
@Service
public class DataSourceImpl implements IDataSource {

	@Value("${com.lc.ibps.datasource.default-alias:dataSource_Default}")
	private String defaultAlias;

	@Value("${com.lc.ibps.datasource.default-name:default}")
	private String defaultName;

	@Value("${com.lc.ibps.datasource.table-case:upper}")
	private String tableCase;

	private DataSource dataSource;
	private volatile String dbType;

	@Autowired
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public DataSourceVo getDataSourceVo(String alias) {
		// Null, empty and whitespace-only aliases all mean the default.
		if (StringUtils.isNotBlank(alias) && !defaultAlias.equals(alias)) {
			return null;
		}
		DataSourceVo vo = new DataSourceVo();
		vo.setAlias(defaultAlias);
		vo.setName(defaultName);
		vo.setDbType(getDefaultDbType());
		vo.setTableCase(tableCase);
		return vo;
	}

	@Override
	public String getDbType(String alias) {
		DataSourceVo vo = getDataSourceVo(alias);
		return vo == null ? null : vo.getDbType();
	}

	private String getDefaultDbType() {
		// Lazy and unsynchronised: concurrent first calls may each read the URL but store the same
		// value, and a failed read leaves dbType null so the next call tries again.
		if (dbType == null) {
			try {
				String url = JdbcUtils.extractDatabaseMetaData(dataSource, DatabaseMetaData::getURL);
				dbType = toDbType(url);
			} catch (MetaDataAccessException e) {
				throw new IllegalStateException("Cannot read the JDBC URL of the data source", e);
			}
		}
		return dbType;
	}

	/**
	 * "jdbc:mariadb://..." gives "mysql", "jdbc:postgresql://..." "postgres", else the
	 * sub-protocol.
	 */
	private static String toDbType(String url) {
		String[] parts = StringUtils.split(StringUtils.defaultString(url).toLowerCase(), ':');
		// A null URL becomes "" and yields no tokens, so the type is the empty string.
		String protocol = parts.length > 1 ? parts[1] : "";
		switch (protocol) {
			case "mariadb":
			case "mysql":
				return "mysql";
			case "postgresql":
				return "postgres";
			default:
				return protocol;
		}
	}

}
