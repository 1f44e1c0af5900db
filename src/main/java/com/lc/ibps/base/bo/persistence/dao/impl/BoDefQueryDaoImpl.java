/*
 * Binds the inherited MyBatis reads to the BoDefPo class-name namespace. It adds one statement
 * lookup for the highest version of a code.
 */
package com.lc.ibps.base.bo.persistence.dao.impl;

import com.lc.ibps.base.bo.persistence.dao.BoDefQueryDao;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.framework.persistence.dao.impl.MyBatisDaoImpl;

import org.springframework.stereotype.Repository;

/**
 * Reads business object definitions through the mapper of BoDefPo.
 */
@Repository
public class BoDefQueryDaoImpl extends MyBatisDaoImpl<String, BoDefPo> implements BoDefQueryDao {

	@Override
	protected String getNamespace() {
		return BoDefPo.class.getName();
	}

	@Override
	public Integer getMaxVersion(String code) {
		// selectOne returns null when no row comes back and throws when more than one row does.
		return getSqlSessionTemplate().selectOne(getStatement("getMaxVersion"), code);
	}

}
