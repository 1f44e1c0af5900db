package com.lc.ibps.base.bo.adapter;

import com.lc.ibps.base.bo.model.DataObjectModel;

/**
 * 把外部数据加载进数据模型。
 */
public interface BoModelAdapter {

	/**
	 * 加载数据；数据为 null 时只填入定义中的默认值。
	 */
	void loadData(Object data, DataObjectModel model);
}
