/*
 * Looks up the JacksonFormDataExecutorStrategy bean through AppUtil on each call, so the Spring
 * context must already be set.
 */
package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.strategy.impl.JacksonFormDataExecutorStrategy;
import com.lc.ibps.base.core.util.AppUtil;

/**
 * 表单数据执行策略工厂。
 */
public class FormDataExecutorStrategyFactory {

	public static FormDataExecutorStrategy get() {
		return AppUtil.getBean(JacksonFormDataExecutorStrategy.class);
	}
}
