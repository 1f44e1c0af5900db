/*
 * Keeps the thread's current user id, client IP and access token in three independent
 * ThreadLocals; each one reads back as null until it is set.
 */
package com.lc.ibps.base.web.context;

/**
 * 当前线程的用户上下文（用户、IP、访问令牌）。
 */
public class ContextUtil {

	private static final ThreadLocal<String> USER_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> USER_IP = new ThreadLocal<>();
	private static final ThreadLocal<String> ACCESS_TOKEN = new ThreadLocal<>();

	public static String getCurrentUserId() {
		return USER_ID.get();
	}

	public static void setCurrentUserId(String userId) {
		USER_ID.set(userId);
	}

	public static String getCurrentUserIp() {
		return USER_IP.get();
	}

	public static void setCurrentUserIp(String ip) {
		USER_IP.set(ip);
	}

	public static String getCurrentAccessToken() {
		return ACCESS_TOKEN.get();
	}

	public static void setCurrentAccessToken(String token) {
		ACCESS_TOKEN.set(token);
	}

	/**
	 * Removes all three values. On pooled threads this has to run when a request ends, or the next
	 * request on that thread sees the previous user's values.
	 */
	public static void cleanAll() {
		USER_ID.remove();
		USER_IP.remove();
		ACCESS_TOKEN.remove();
	}
}
