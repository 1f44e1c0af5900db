/*
 * Lets form data strategies draw the next number of an identifier alias from the identifier
 * service. The service comes in through a lazy setter, so Spring injects a proxy that finds the
 * real bean on first use. genAutoNumber sends the alias together with the form value, or with null
 * for automatic numbering, and unwraps the result.
 */
package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.identifier.api.IIdentifierService;
import com.lc.ibps.identifier.vo.BusinessIdentifierVo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * 表单数据执行策略基类：经流水号服务取编号。
 */
public abstract class AbstractFormDataExecutorStrategy implements FormDataExecutorStrategy {

	protected IIdentifierService identityService;

	@Autowired
	@Lazy
	public void setIdentityService(IIdentifierService identityService) {
		this.identityService = identityService;
	}

	/**
	 * 编号别名的下一个编号。
	 *
	 * @param identity 编号别名
	 * @param data     表单数据（业务编号）或 null（自动编号）
	 */
	protected String genAutoNumber(String identity, String data) {
		APIResult<String> result = identityService.getNextIdByAlias(new BusinessIdentifierVo(identity, data));
		// A failed result becomes an exception that carries the service's state and cause text, so
		// a caller gets data only from a successful result.
		if (!result.isSuccess()) {
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
		return result.getData();
	}
}
