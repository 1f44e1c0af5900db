/*
 * Copies a data model into a new instance row. The data is taken as JSON text, the updater is the
 * model's current user, and the update time is stamped when the row is built.
 */
package com.lc.ibps.base.bo.persistence.builder;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;

import java.util.Date;

/**
 * 由数据模型构建业务实例。
 */
public class BoInstanceBuilder {

	/**
	 * 不设创建人：新建时插入取更新人，更新时由已存实例保留。
	 */
	public static BoInstancePo build(DataObjectModel model) {
		BoInstancePo po = new BoInstancePo();
		po.setId(model.getId());
		po.setDefId(model.getDefId());
		po.setData(model.getData());
		po.setCreateTime(model.getCreateTime());
		po.setUpdateBy(model.getCurUserId());
		po.setUpdateTime(new Date());
		return po;
	}
}
