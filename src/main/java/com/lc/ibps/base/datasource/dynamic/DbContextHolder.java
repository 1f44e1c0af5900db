package com.lc.ibps.base.datasource.dynamic;

/**
 * The data source chosen for the current thread: its alias and database type.
 */
public class DbContextHolder {

	private static final ThreadLocal<String> ALIAS = new ThreadLocal<String>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<String>();

	/**
	 * The alias of the current thread, or null for the default data source.
	 */
	public static Object getDataSource() {
		return ALIAS.get();
	}

	public static String getDbType() {
		return DB_TYPE.get();
	}

	public static void setDataSource(String alias, String dbType) {
		ALIAS.set(alias);
		DB_TYPE.set(dbType);
	}

	public static void clearDataSource() {
		ALIAS.remove();
		DB_TYPE.remove();
	}

}
