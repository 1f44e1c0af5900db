/*
 * Turns a form field's date value into display text. getPattern maps the field options to a
 * SimpleDateFormat pattern. formatDate turns the value into a Date and formats it, and it returns
 * the input unchanged whenever any step fails.
 */
package com.lc.ibps.base.bo.helper;

import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 表单数据格式化。
 */
public class DataFormatHelper {

	/**
	 * 按字段配置 datefmt_type（date、datetime、time，或 custom 时取 datefmt）格式化日期；
	 * 空值、未知格式或无法解析的值原样返回。
	 */
	public static Object formatDate(Map<String, Object> fieldOptions, Object value) {
		if (BeanUtils.isEmpty(value)) {
			return value;
		}
		String pattern = getPattern(MapUtil.getString(fieldOptions, "datefmt_type"), MapUtil.getString(fieldOptions, "datefmt"));
		if (pattern == null) {
			return value;
		}
		try {
			Date date;
			if (value instanceof Date) {
				date = (Date) value;
			} else if (value instanceof Number) {
				date = new Date(((Number) value).longValue());
			} else {
				date = DateUtil.parse(value.toString().trim());
			}
			// A new formatter is built on each call because SimpleDateFormat keeps mutable state.
			// An invalid custom pattern throws IllegalArgumentException here, and the catch below
			// handles it.
			return new SimpleDateFormat(pattern).format(date);
		} catch (RuntimeException e) {
			return value;
		}
	}

	private static String getPattern(String datefmtType, String datefmt) {
		if ("date".equalsIgnoreCase(datefmtType)) {
			return "yyyy-MM-dd";
		} else if ("datetime".equalsIgnoreCase(datefmtType)) {
			return "yyyy-MM-dd HH:mm:ss";
		} else if ("time".equalsIgnoreCase(datefmtType)) {
			return "HH:mm:ss";
		} else if ("custom".equalsIgnoreCase(datefmtType)) {
			// Type names match ignoring case. Any other type, null included, gives null, so the
			// value stays unformatted.
			return StringUtil.isNotBlank(datefmt) ? datefmt : "yyyy-MM-dd HH:mm:ss";
		}
		return null;
	}
}
