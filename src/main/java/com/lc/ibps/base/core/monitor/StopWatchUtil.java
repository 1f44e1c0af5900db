/*
 * Times named sections per thread. initAndStartLocal starts a Spring StopWatch under an id, and
 * stopAndPrintLocal, later on the same thread, stops it and logs the milliseconds at the level
 * chosen at the start.
 */
package com.lc.ibps.base.core.monitor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/**
 * 线程内的计时器，按 id 启动、停止并打印耗时。
 */
public class StopWatchUtil {

	private static final Logger logger = LoggerFactory.getLogger(StopWatchUtil.class);

	private static final ThreadLocal<Map<String, Object[]>> LOCAL = ThreadLocal.withInitial(HashMap::new);

	public static void initAndStartLocal(String id, Level level, String name, String arg) {
		StopWatch stopWatch = new StopWatch(id);
		stopWatch.start(name);
		// The entry holds the watch, the level and the argument, in that order; starting the same
		// id again replaces the entry.
		LOCAL.get().put(id, new Object[] { stopWatch, level, arg });
	}

	public static void stopAndPrintLocal(String id, String name) {
		// Because the entry is removed, a second stop, or a stop on another thread, does nothing.
		Object[] entry = LOCAL.get().remove(id);
		if (entry == null) {
			return;
		}
		StopWatch stopWatch = (StopWatch) entry[0];
		stopWatch.stop();
		logger.atLevel((Level) entry[1]).log("{} [{}] took {} ms", name, entry[2], stopWatch.getTotalTimeMillis());
	}
}
