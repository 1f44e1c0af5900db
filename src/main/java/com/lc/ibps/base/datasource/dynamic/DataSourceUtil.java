package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSource;

/**
 * Data-source helpers.
 */
public class DataSourceUtil {

	/**
	 * The alias of the default data source.
	 */
	public static String getDefaultDsAlias() {
		return AppUtil.getBean(IDataSource.class).getDataSourceVo(null).getAlias();
	}

}
