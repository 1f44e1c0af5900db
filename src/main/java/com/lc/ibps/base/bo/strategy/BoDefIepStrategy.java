package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.persistence.vo.BoDefImpExpVo;

/**
 * Reads business object definitions from an import file.
 */
public interface BoDefIepStrategy {

	/**
	 * The definitions and relations of the file text; every definition gets a new id.
	 */
	BoDefImpExpVo parse(String text);

}
