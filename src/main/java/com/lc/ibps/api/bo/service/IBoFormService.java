/*
 * Updates the forms bound to a business object definition after it changes.
 */
package com.lc.ibps.api.bo.service;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/**
 * 表单服务：业务对象变更后更新绑定的表单。
 */
public interface IBoFormService {

	void updateForm(BoDefPo boDefPo);
}
