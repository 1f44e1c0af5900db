/*
 * Creates an empty data object model tagged with the given data format.
 */
package com.lc.ibps.base.bo.data;

import com.lc.ibps.base.bo.model.DataObjectModel;

/**
 * 数据模型工厂。
 */
public class DataObjectModelFactory {

	/**
	 * 指定数据格式的空模型。
	 */
	public static DataObjectModel get(String dataFormat) {
		DataObjectModel model = new DataObjectModel();
		model.setDataType(dataFormat);
		return model;
	}
}
