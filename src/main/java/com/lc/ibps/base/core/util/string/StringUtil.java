/*
 * Thin static wrappers over commons-lang3 StringUtils, plus build, which concatenates its
 * arguments in order through one StringBuilder.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具，语义同 commons-lang3 的 StringUtils。
 */
public class StringUtil {

	/**
	 * 依次拼接各参数，等同于字符串的 + 连接。
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		// A null varargs array yields the empty string rather than failing.
		if (parts != null) {
			for (Object part : parts) {
				// StringBuilder.append writes a null element as the text "null", so build("a",
				// null) gives "anull".
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return StringUtils.isNotEmpty(s);
	}

	public static String substringAfterLast(String s, String separator) {
		return StringUtils.substringAfterLast(s, separator);
	}

	public static String join(String[] array, String separator) {
		return StringUtils.join(array, separator);
	}

	public static String substring(String s, int start) {
		return StringUtils.substring(s, start);
	}

	public static String reverse(String s) {
		return StringUtils.reverse(s);
	}

	/**
	 * 按分隔字符拆分，不保留空段。
	 */
	public static String[] split(String s, String separatorChars) {
		// A null string gives null, a null separatorChars splits on whitespace, and adjacent
		// separators yield no empty tokens, so "a,,b" split on "," gives [a, b].
		return StringUtils.split(s, separatorChars);
	}
}
