/*
 * Builds a new DefaultBusinessObjectDataStrategy on every call, so any action name, null included,
 * gets the default log-and-rethrow behaviour.
 */
package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.strategy.impl.DefaultBusinessObjectDataStrategy;

/**
 * 业务数据执行策略工厂。
 */
public class BusinessObjectDataStrategyFactory {

	/**
	 * 动作（save、saveUpload、remove、removeLogic…）的执行策略。
	 */
	public static BusinessObjectDataStrategy get(String action) {
		return new DefaultBusinessObjectDataStrategy(action);
	}
}
