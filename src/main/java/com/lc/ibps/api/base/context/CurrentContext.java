package com.lc.ibps.api.base.context;

/**
 * 当前上下文（用户、请求）。
 */
public interface CurrentContext {
}
