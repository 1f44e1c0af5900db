/*
 * Converts text to Integer via BigDecimal, which truncates any fraction ("3.7" gives 3) and throws
 * NumberFormatException on non-numeric text.
 */
package com.lc.ibps.base.core.util.string;

import java.math.BigDecimal;

/**
 * 字符串转换。
 */
public class StringConverter {

	/**
	 * 文本转 Integer，如 "3"、"3.0"；空白返回 null。
	 */
	public static Integer toInteger(String s) {
		if (s == null || s.isBlank()) {
			return null;
		}
		return new BigDecimal(s.trim()).intValue();
	}
}
