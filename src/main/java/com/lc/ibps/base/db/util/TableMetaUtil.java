package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Access to the tables of a data source.
 */
public class TableMetaUtil {

	public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
		return AppUtil.getBean(JdbcTemplateProvider.class).getJdbcTemplate(dsAlias);
	}

}
