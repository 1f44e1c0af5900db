/*
 * Decides whether a tenant may use a data source alias by reading the configured list on every
 * call.
 */
package com.lc.ibps.saas.utils;

import java.util.Arrays;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 租户数据源授权：空别名（当前数据源）总是授权，其他别名须列在 com.lc.ibps.tenant.auth-ds-aliases（逗号分隔）中。
 */
public class TenantDatasourceUtil {

	public static boolean isAuth(String alias) {
		if (alias == null || alias.isBlank()) {
			return true;
		}
		String aliases = AppUtil.getProperty("com.lc.ibps.tenant.auth-ds-aliases", "", true);
		// Listed aliases are trimmed but the given alias is not. For example, with "ds1, ds2" the
		// alias ds2 is allowed and ds3 is not.
		return Arrays.stream(aliases.split(",")).map(String::trim).anyMatch(alias::equals);
	}
}
