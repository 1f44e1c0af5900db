/*
 * Fills the given data model from a stored instance and its definition, and returns that same
 * model.
 */
package com.lc.ibps.base.bo.persistence.builder;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.core.util.string.StringConverter;

/**
 * 由业务实例及定义构建数据模型。
 */
public class DataObjectModelBuilder {

	/**
	 * 填充模型：实例为 null 时与物理表中缺失的记录一样为无数据的模型；数据版本取数据中的 "version"。
	 */
	public static DataObjectModel build(DataObjectModel model, BoInstancePo po, BoDefPo boDef) {
		model.setDefId(boDef.getId());
		// boDef must not be null. It is set before setData and get because both use its code to
		// unwrap the data and paths.
		model.setBoDef(boDef);
		model.setSaveType(boDef.getSaveType());
		if (po == null) {
			return model;
		}
		model.setId(po.getId());
		model.setCreateTime(po.getCreateTime());
		model.setData(po.getData());
		Object version = model.get("version");
		Integer value = version == null ? null : StringConverter.toInteger(version.toString());
		// A missing version becomes 0.
		model.setVersion(value == null ? 0 : value);
		return model;
	}
}
