package com.lc.ibps.identifier.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.identifier.vo.BusinessIdentifierVo;

/**
 * 流水号服务（外部服务）。
 */
public interface IIdentifierService {

	/**
	 * 取别名的下一个流水号。
	 */
	APIResult<String> getNextIdByAlias(BusinessIdentifierVo vo);

	/**
	 * 归还已取的流水号。
	 */
	APIResult<Void> recoverByAliasParams(BusinessIdentifierVo vo);
}
