package com.lc.ibps.base.web.context;

import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.context.CurrentContext;

/**
 * 当前上下文的默认实现，数据由 ContextUtil 保存在线程中。
 */
@Component
public class DefaultCurrentContext implements CurrentContext {
}
