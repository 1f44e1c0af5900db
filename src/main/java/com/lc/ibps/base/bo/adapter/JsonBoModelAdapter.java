/*
 * Merges incoming data into a data object model. Null data only fills defaults from the
 * definition's attributes. Other data becomes a map, which is unwrapped from an attribute-name or
 * single-key code wrapper. It then either replaces an empty model's JSON or is set key by key.
 */
package com.lc.ibps.base.bo.adapter;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;

/**
 * JSON 数据适配器：数据可为 JSON 文本、Map 或另一个数据模型，按键合并进模型。
 */
public class JsonBoModelAdapter implements BoModelAdapter {

	@Override
	public void loadData(Object data, DataObjectModel model) {
		if (data == null) {
			loadDefaults(model);
			return;
		}
		Map<String, Object> map = ConvertUtil.convertToMap(data instanceof DataObjectModel ? ((DataObjectModel) data).getData() : data);
		if (BeanUtils.isEmpty(map)) {
			return;
		}
		// 数据以属性名（或主对象编码）包装时取其中的对象
		String attrName = StringUtil.isNotBlank(model.getAttrName()) ? model.getAttrName() : null;
		// Without an attribute name, a map of exactly one key is tried as wrapped under the
		// definition code, e.g. {"order": {...}} unwraps to the inner map.
		if (attrName == null && model.getBoDef() != null && map.size() == 1) {
			attrName = model.getBoDef().getCode();
		}
		if (attrName != null && map.containsKey(attrName)) {
			Map<String, Object> inner = ConvertUtil.convertToMap(map.get(attrName));
			if (inner != null) {
				map = inner;
			}
		}
		// An empty model takes the whole map as its JSON text; a filled model keeps the keys the
		// data does not mention.
		if (model.isEmpty()) {
			model.setData(JacksonUtil.toJsonString(map));
			return;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			model.set(entry.getKey(), entry.getValue());
		}
	}

	private void loadDefaults(DataObjectModel model) {
		BoDefPo boDef = model.getBoDef();
		if (boDef == null || boDef.getAttrList() == null) {
			return;
		}
		for (BoAttributePo attr : boDef.getAttrList()) {
			// A default fills only an attribute whose value is still null.
			if (StringUtil.isNotEmpty(attr.getDefValue()) && model.get(attr.getCode()) == null) {
				model.set(attr.getCode(), attr.getDefValue());
			}
		}
	}
}
