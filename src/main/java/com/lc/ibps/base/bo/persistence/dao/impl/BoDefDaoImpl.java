/*
 * Binds the inherited MyBatis operations to the namespace named by BoDefPo's class name, which is
 * the same namespace the reading DAO uses.
 */
package com.lc.ibps.base.bo.persistence.dao.impl;

import com.lc.ibps.base.bo.persistence.dao.BoDefDao;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.framework.persistence.dao.impl.MyBatisDaoImpl;

import org.springframework.stereotype.Repository;

/**
 * Writes business object definitions through the mapper of BoDefPo.
 */
@Repository
public class BoDefDaoImpl extends MyBatisDaoImpl<String, BoDefPo> implements BoDefDao {

	@Override
	protected String getNamespace() {
		return BoDefPo.class.getName();
	}

}
