/*
 * Reads a whole file as UTF-8 text in one call.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件工具。
 */
public class FileUtil {

	/**
	 * 以 UTF-8 读取整个文件。
	 */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
