/*
 * Generic emptiness test over strings, collections, maps and arrays; any other non-null object,
 * such as 0 or false, counts as non-empty.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象判空。
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空 Map、长度为 0 的数组为空。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// Only the length is checked, so " " is not empty.
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
