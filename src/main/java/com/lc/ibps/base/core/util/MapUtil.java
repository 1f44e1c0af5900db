/*
 * Typed reads from a Map<String, Object> that tolerate a null map, missing keys and loosely typed
 * values. The typed getters end in the generic get, which converts through String or BigDecimal
 * and falls back to the default instead of throwing.
 */
package com.lc.ibps.base.core.util;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 从 Map 中按类型取值。
 */
public class MapUtil {

	public static Object get(Map<String, Object> map, String key) {
		return map == null ? null : map.get(key);
	}

	public static String getString(Map<String, Object> map, String key) {
		return getString(map, key, null);
	}

	public static String getString(Map<String, Object> map, String key, String def) {
		Object value = get(map, key);
		// Any value becomes its text, so an Integer 5 gives "5".
		return value == null ? def : value.toString();
	}

	/**
	 * blankAsDefault 为 true 时空白值也取默认值。
	 */
	public static String getString(Map<String, Object> map, String key, String def, Boolean blankAsDefault) {
		String value = getString(map, key, def);
		// For the value " " and the default "x" the result is "x"; a null blankAsDefault counts as
		// false.
		if (Boolean.TRUE.equals(blankAsDefault) && value != null && value.isBlank()) {
			return def;
		}
		return value;
	}

	public static Integer getInteger(Map<String, Object> map, String key, Integer def) {
		return get(map, key, Integer.class, def);
	}

	public static Long getLong(Map<String, Object> map, String key) {
		return get(map, key, Long.class, null);
	}

	public static Boolean getBoolean(Map<String, Object> map, String key, boolean def) {
		return get(map, key, Boolean.class, def);
	}

	/**
	 * 取值并转换为 type（type 为 null 时原样返回）；无值或无法转换时返回 def。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Map<String, Object> map, String key, Class<T> type, T def) {
		Object value = get(map, key);
		if (value == null) {
			return def;
		}
		if (type == null || type.isInstance(value)) {
			return (T) value;
		}
		try {
			if (type == String.class) {
				return (T) value.toString();
			}
			if (type == Boolean.class) {
				// A number is true when its int value is non-zero. Text goes through commons-lang
				// BooleanUtils.toBoolean, where "true" or "yes" read as true and unrecognized text
				// as false.
				if (value instanceof Number) {
					return (T) Boolean.valueOf(((Number) value).intValue() != 0);
				}
				return (T) Boolean.valueOf(BooleanUtils.toBoolean(value.toString()));
			}
			// Blank text gives the default rather than a parse failure.
			if (value.toString().isBlank()) {
				return def;
			}
			BigDecimal number = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
			if (type == Integer.class) {
				// intValue drops the fraction, so "12.9" gives 12; types not listed here get the
				// default.
				return (T) Integer.valueOf(number.intValue());
			}
			if (type == Long.class) {
				return (T) Long.valueOf(number.longValue());
			}
			if (type == Double.class) {
				return (T) Double.valueOf(number.doubleValue());
			}
			if (type == BigDecimal.class) {
				return (T) number;
			}
		} catch (NumberFormatException e) {
			return def;
		}
		return def;
	}
}
