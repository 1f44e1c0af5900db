/*
 * Holds named values per thread: each thread lazily gets its own HashMap, so a value set on one
 * thread is seen only by gets on that same thread.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内的属性（如 skipFormDataExecutor）。
 */
public class ThreadContextUtil {

	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	public static Object getProperty(String key) {
		return PROPERTIES.get().get(key);
	}

	public static void setProperty(String key, Object value) {
		PROPERTIES.get().put(key, value);
	}
}
