/*
 * Binds the inherited MyBatis operations for instances to the namespace named by BoInstancePo's
 * class name, which BoInstanceQueryDaoImpl shares.
 */
package com.lc.ibps.base.bo.persistence.dao.impl;

import com.lc.ibps.base.bo.persistence.dao.BoInstanceDao;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.framework.persistence.dao.impl.MyBatisDaoImpl;

import org.springframework.stereotype.Repository;

/**
 * Writes business object instances through the mapper of BoInstancePo.
 */
@Repository
public class BoInstanceDaoImpl extends MyBatisDaoImpl<String, BoInstancePo> implements BoInstanceDao {

	@Override
	protected String getNamespace() {
		return BoInstancePo.class.getName();
	}

}
