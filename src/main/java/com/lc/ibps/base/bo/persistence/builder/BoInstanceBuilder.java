package com.lc.ibps.base.bo.persistence.builder;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;

import java.util.Date;

/**
 * 由数据模型构建业务实例。
 */
public class BoInstanceBuilder {

	/**
	 * 创建人只随创建时间（新建时）写入，更新时由已存实例保留。
	 */
	public static BoInstancePo build(DataObjectModel model) {
		BoInstancePo po = new BoInstancePo();
		po.setId(model.getId());
		po.setDefId(model.getDefId());
		po.setData(model.getData());
		po.setCreateTime(model.getCreateTime());
		if (model.getCreateTime() != null) {
			po.setCreateBy(model.getCurUserId());
		}
		po.setUpdateBy(model.getCurUserId());
		po.setUpdateTime(new Date());
		return po;
	}
}
