package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.sql.Clob;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Normalises rows read from a business table.
 */
public class DataUtil {

	/**
	 * Puts the row's keys in the case of the data source's tables ("upper"/"lower"), so that a
	 * column name finds its value whatever case the driver answered with.
	 */
	public static void transferDataMapForKey(String dsAlias, Map<String, Object> dataMap) {
		if (dataMap == null || dataMap.isEmpty()) {
			return;
		}
		String tableCase = DbUtil.getBusinessTableUpperOrLowerByAlias(dsAlias);
		boolean upper = "upper".equalsIgnoreCase(tableCase);
		if (!upper && !"lower".equalsIgnoreCase(tableCase)) {
			return;
		}
		List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>(dataMap.entrySet());
		dataMap.clear();
		for (Map.Entry<String, Object> entry : entries) {
			String key = entry.getKey() == null ? null : (upper ? entry.getKey().toUpperCase() : entry.getKey().toLowerCase());
			dataMap.put(key, entry.getValue());
		}
	}

	/**
	 * Turns JDBC values into plain ones: dates and timestamps into java.util.Date, CLOBs into
	 * String.
	 */
	public static void transferDataMap(String dsAlias, Map<String, Object> dataMap) {
		if (dataMap == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			entry.setValue(transferValue(entry.getValue()));
		}
	}

	private static Object transferValue(Object value) {
		if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date || value instanceof java.sql.Time) {
			return new Date(((Date) value).getTime());
		}
		if (value instanceof LocalDateTime) {
			return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
		}
		if (value instanceof LocalDate) {
			return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			try {
				return clob.getSubString(1, (int) clob.length());
			} catch (SQLException e) {
				throw new BaseException(e);
			}
		}
		return value;
	}

}
