/*
 * Keeps the ApplicationContext that Spring gives this component in a static field, so static code
 * can fetch beans and properties.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态访问 Spring 容器中的 bean 和配置。
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		// Spring must have created this component first; unlike getProperty, there is no fallback.
		return context.getBean(clazz);
	}

	/**
	 * 读取配置；blankAsDefault 为 true 时空白值也取默认值。
	 */
	public static String getProperty(String key, String defaultValue, boolean blankAsDefault) {
		// Before the context is set, the default is returned, just as for a missing key.
		if (context == null) {
			return defaultValue;
		}
		String value = context.getEnvironment().getProperty(key);
		if (value == null || (blankAsDefault && value.isBlank())) {
			return defaultValue;
		}
		return value;
	}
}
