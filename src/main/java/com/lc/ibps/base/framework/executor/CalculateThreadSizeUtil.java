/*
 * Reads two executor sizing settings as integers, trimmed before parsing and clamped to at least
 * 1.
 */
package com.lc.ibps.base.framework.executor;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 线程数计算的参数：每个线程处理的任务数（com.lc.ibps.executor.thread-work-count，默认 5）、
 * 最少线程数（com.lc.ibps.executor.max-thread-size，默认 CPU 数）。
 */
public class CalculateThreadSizeUtil {

	public static int threadWorkCount() {
		// Non-integer text throws NumberFormatException; "0" or a negative value becomes 1.
		return Math.max(1, Integer.parseInt(AppUtil.getProperty("com.lc.ibps.executor.thread-work-count", "5", true).trim()));
	}

	public static int maxThreadSize() {
		// Falls back to the processor count when the property is unset.
		String def = String.valueOf(Runtime.getRuntime().availableProcessors());
		return Math.max(1, Integer.parseInt(AppUtil.getProperty("com.lc.ibps.executor.max-thread-size", def, true).trim()));
	}
}
