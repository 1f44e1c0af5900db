/*
 * Normalizes loosely typed values, either maps or JSON text, into maps and lists of maps;
 * convertToMapList runs each element through convertToMap.
 */
package com.lc.ibps.base.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 把对象（Map、JSON 文本、集合）转换为可修改的 Map 或 Map 列表。
 */
public class ConvertUtil {

	/**
	 * Map 或 JSON 对象文本转为 Map，其他返回 null。
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> convertToMap(Object o) {
		if (o instanceof Map) {
			// Returns the same map instance, not a copy, so changes reach the caller's data.
			return (Map<String, Object>) o;
		}
		if (o instanceof String && JacksonUtil.isJsonObject((String) o)) {
			return JacksonUtil.toMap((String) o);
		}
		return null;
	}

	/**
	 * 集合、数组或 JSON 数组文本转为 Map 列表（非 Map 元素略过），其他返回 null。
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> convertToMapList(Object o) {
		Collection<?> items = null;
		if (o instanceof Collection) {
			items = (Collection<?>) o;
		} else if (o instanceof Object[]) {
			items = java.util.Arrays.asList((Object[]) o);
		} else if (o instanceof String && ((String) o).trim().startsWith("[")) {
			try {
				items = JacksonUtil.getDTOList((String) o, Object.class);
			} catch (BaseException e) {
				return null;
			}
		}
		if (items == null) {
			return null;
		}
		List<Map> list = new ArrayList<>();
		for (Object item : items) {
			// A list holding a map, the number 5 and the text {"a":1} gives two maps.
			Map<String, Object> map = convertToMap(item);
			if (map != null) {
				list.add(map);
			}
		}
		return list;
	}
}
