/*
 * Emptiness test for collections that treats null as empty.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

/**
 * 集合工具。
 */
public class Collections {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
