/*
 * Holds the thread's tenant id, tenant token, forced tenant object and tenant-datasource flag in
 * four ThreadLocals. getCurrentTenantId looks at the forced object first and only then at the
 * plain id. clearTenantToken drops the token and the id together, while the forced object and the
 * datasource flag each have their own clear call. getTenantDsAlias ignores the forced object and
 * resolves the alias from the plain id through TenantUtil.
 */
package com.lc.ibps.base.saas.context;

import java.util.Map;

import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/**
 * 当前线程的租户上下文。租户 id 随令牌设置和清除；强制的租户对象优先于它作为当前租户。
 */
public class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> TENANT_TOKEN = new ThreadLocal<>();
	private static final ThreadLocal<Object> FORCE_TENANT = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> TENANT_DATASOURCE = new ThreadLocal<>();

	/**
	 * 当前租户 id：强制租户对象的 id，否则线程上设置的租户 id；都没有时为 null。
	 */
	public static String getCurrentTenantId() {
		Object force = FORCE_TENANT.get();
		// A forced Map supplies its id entry. A Map without one gives null and does not fall back
		// to the thread's tenant id.
		if (force instanceof Map) {
			Object id = ((Map<?, ?>) force).get("id");
			return id == null ? null : id.toString();
		}
		if (force != null) {
			// Any other forced object stands for the id through its toString().
			return force.toString();
		}
		return TENANT_ID.get();
	}

	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	public static void setTenantToken(String token) {
		TENANT_TOKEN.set(token);
	}

	public static String getTenantToken() {
		return TENANT_TOKEN.get();
	}

	/**
	 * 清除令牌及随令牌设置的租户 id。
	 */
	public static void clearTenantToken() {
		TENANT_TOKEN.remove();
		TENANT_ID.remove();
	}

	public static void forceTenantObject(Object tenant) {
		FORCE_TENANT.set(tenant);
	}

	public static void clearForceTenantObject() {
		FORCE_TENANT.remove();
	}

	public static void setTenantDatasource(boolean tenantDatasource) {
		TENANT_DATASOURCE.set(tenantDatasource);
	}

	public static boolean isTenantDatasource() {
		// An unset flag counts as false.
		return Boolean.TRUE.equals(TENANT_DATASOURCE.get());
	}

	public static void clearTenantDatasource() {
		TENANT_DATASOURCE.remove();
	}

	/**
	 * 线程上设置的租户（不含强制租户对象）的数据源别名；无租户时为 null。
	 */
	public static String getTenantDsAlias() {
		String tenantId = TENANT_ID.get();
		if (tenantId == null) {
			return null;
		}
		// The provider id is fetched on every call and passed with the tenant id.
		return TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
	}
}
