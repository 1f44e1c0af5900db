/*
 * Returns the current wall-clock time in epoch milliseconds, straight from
 * System.currentTimeMillis.
 */
package com.lc.ibps.base.core.util.time;

/**
 * 时间工具。
 */
public class DateUtil {

	public static long getCurrentTimeInMillis() {
		return System.currentTimeMillis();
	}
}
