/*
 * Turns date text into java.util.Date: all-digit text is taken as epoch milliseconds; otherwise
 * the patterns are tried longest first in the system default time zone, and date-only text maps to
 * the start of that day.
 */
package com.lc.ibps.base.core.util.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * 日期文本解析。
 */
public class DateFormatUtil {

	private static final DateTimeFormatter[] DATE_TIME_FORMATS = {
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") };
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * 解析 "yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd HH:mm"、"yyyy-MM-dd" 或毫秒数文本（本地时区）；
	 * 空白返回 null，其他格式抛出 IllegalArgumentException。
	 */
	public static Date parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		String s = text.trim();
		// Checked before the patterns, so any all-digit text, even "42", becomes milliseconds
		// since the epoch.
		if (s.matches("-?\\d+")) {
			return new Date(Long.parseLong(s));
		}
		ZoneId zone = ZoneId.systemDefault();
		// Seconds pattern first, then minutes; text matching neither falls through to the
		// date-only pattern.
		for (DateTimeFormatter format : DATE_TIME_FORMATS) {
			try {
				return Date.from(LocalDateTime.parse(s, format).atZone(zone).toInstant());
			} catch (DateTimeParseException e) {
				// try the next format
			}
		}
		try {
			return Date.from(LocalDate.parse(s, DATE_FORMAT).atStartOfDay(zone).toInstant());
		} catch (DateTimeParseException e) {
			// The message carries the untrimmed input.
			throw new IllegalArgumentException("Unparseable date: " + text, e);
		}
	}
}
