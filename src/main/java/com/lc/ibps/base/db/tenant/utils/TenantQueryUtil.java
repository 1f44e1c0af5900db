/*
 * Builds a tenant map holding the id and the data-source alias configured for that tenant under
 * the current provider; a blank id gives an empty alias.
 */
package com.lc.ibps.base.db.tenant.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询租户信息。
 */
public class TenantQueryUtil {

	/**
	 * 租户对象：id 及其数据源别名 dsAlias。
	 */
	public static Map<String, Object> get(String tenantId) {
		Map<String, Object> tenant = new HashMap<>();
		tenant.put("id", tenantId);
		tenant.put("dsAlias", TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId()));
		return tenant;
	}
}
