/*
 * Reads multi-tenant settings through AppUtil.getProperty: the on/off switch, the provider id, and
 * the data-source alias per provider and tenant.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 多租户配置：com.lc.ibps.tenant.enabled 为 true 时启用。
 */
public class TenantUtil {

	public static boolean isTenantEnabled() {
		// Only "true", ignoring case, enables tenancy; any other text counts as off.
		return Boolean.parseBoolean(AppUtil.getProperty("com.lc.ibps.tenant.enabled", "false", true));
	}

	/**
	 * 租户数据源的提供者（com.lc.ibps.tenant.provider-id）。
	 */
	public static String getProviderId() {
		return AppUtil.getProperty("com.lc.ibps.tenant.provider-id", "default", true);
	}

	/**
	 * 租户的数据库结构。
	 */
	public static class TenantSchemaUtil {

		/**
		 * 租户真实的数据源别名，配置在 com.lc.ibps.tenant.&lt;providerId&gt;.&lt;tenantId&gt;.ds-alias；
		 * 未配置返回空串（不切换数据源）。
		 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			if (tenantId == null || tenantId.isBlank()) {
				return "";
			}
			// Provider "default" and tenant "t1" look up com.lc.ibps.tenant.default.t1.ds-alias.
			return AppUtil.getProperty("com.lc.ibps.tenant." + providerId + "." + tenantId + ".ds-alias", "", true);
		}
	}
}
