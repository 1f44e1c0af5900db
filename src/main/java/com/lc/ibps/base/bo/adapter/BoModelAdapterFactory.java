package com.lc.ibps.base.bo.adapter;

/**
 * 数据模型适配器工厂。
 */
public class BoModelAdapterFactory {

	private static final BoModelAdapter JSON_ADAPTER = new JsonBoModelAdapter();

	/**
	 * 数据格式对应的适配器；模型数据都以 JSON 保存，各格式均由 JSON 适配器加载。
	 */
	public static BoModelAdapter get(String dataType) {
		return JSON_ADAPTER;
	}
}
