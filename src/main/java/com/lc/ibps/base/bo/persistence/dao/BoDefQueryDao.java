package com.lc.ibps.base.bo.persistence.dao;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

/**
 * The query DAO of business object definitions.
 */
public interface BoDefQueryDao extends IQueryDao<String, BoDefPo> {

	/**
	 * The highest version stored for the code; 0 when there is none.
	 */
	Integer getMaxVersion(String code);

}
