/*
 * Logs the start and end of an action at debug level and its failures at error level. Each line
 * names the action and either the record id or the batch size; a null model logs as a null id and
 * a null list as size 0. The action given to the constructor decides whether a single-record
 * failure is rethrown.
 */
package com.lc.ibps.base.bo.strategy.impl;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.strategy.BusinessObjectDataStrategy;
import com.lc.ibps.base.core.exception.BaseException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认执行策略：记录日志。失败时记录异常；"save" 的调用方自行抛出异常，其他动作的失败由此处再抛出，
 * 不致丢失。
 */
public class DefaultBusinessObjectDataStrategy implements BusinessObjectDataStrategy {
	private static final Logger logger = LoggerFactory.getLogger(DefaultBusinessObjectDataStrategy.class);

	private final String action;

	public DefaultBusinessObjectDataStrategy(String action) {
		this.action = action;
	}

	@Override
	public void before(DataObjectModel model) {
		logger.debug("{} before, id = {}", action, model == null ? null : model.getId());
	}

	@Override
	public void after(DataObjectModel model) {
		logger.debug("{} after, id = {}", action, model == null ? null : model.getId());
	}

	@Override
	public void failure(DataObjectModel model, Exception e) {
		logger.error("{} failed, id = {}", action, model == null ? null : model.getId(), e);
		// Only the exact action "save" lets the exception stop here; for "remove" or null it
		// propagates. Unchecked exceptions keep their type, and checked ones are wrapped in
		// BaseException with state 0.
		if (!"save".equals(action)) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new BaseException(e);
		}
	}

	@Override
	public void before(DataObjectModel model, List<DataObjectModel> models) {
		logger.debug("{} before, size = {}", action, models == null ? 0 : models.size());
	}

	@Override
	public void after(DataObjectModel model, List<DataObjectModel> models) {
		logger.debug("{} after, size = {}", action, models == null ? 0 : models.size());
	}

	@Override
	public void failure(DataObjectModel model, Exception e, List<DataObjectModel> models) {
		logger.error("{} failed, size = {}", action, models == null ? 0 : models.size(), e);
		// The batch form rethrows for every action, "save" included.
		throw e instanceof RuntimeException ? (RuntimeException) e : new BaseException(e);
	}
}
