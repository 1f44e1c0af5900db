/*
 * Hooks for the start, end and failure of work on business object data. There is a single-record
 * form and a batch form, and the batch form also receives the list of records.
 */
package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.model.DataObjectModel;

import java.util.List;

/**
 * 业务数据执行前后及失败时的处理。
 */
public interface BusinessObjectDataStrategy {

	void before(DataObjectModel model);

	void after(DataObjectModel model);

	void failure(DataObjectModel model, Exception e);

	/**
	 * 批量上传，model 为 null。
	 */
	void before(DataObjectModel model, List<DataObjectModel> models);

	void after(DataObjectModel model, List<DataObjectModel> models);

	void failure(DataObjectModel model, Exception e, List<DataObjectModel> models);
}
