/*
 * Runs each relation query as one MyBatis statement. Its id is the fully qualified BoDefRelPo
 * class name plus the method's name, so the mapper must declare findBySubId, findByPP and
 * findByPath in that namespace.
 */
package com.lc.ibps.base.bo.repository.impl;

import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;
import com.lc.ibps.base.bo.repository.BoDefRelRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads definition relations through the mapper of BoDefRelPo.
 */
@Repository
public class BoDefRelRepositoryImpl implements BoDefRelRepository {

	private static final String NAMESPACE = BoDefRelPo.class.getName();

	private SqlSessionTemplate sqlSessionTemplate;

	/**
	 * Injected by setter. A query made before Spring wires it fails with a NullPointerException.
	 */
	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	@Override
	public List<BoDefRelPo> findBySubId(String subId) {
		return sqlSessionTemplate.selectList(NAMESPACE + ".findBySubId", subId);
	}

	@Override
	public List<BoDefRelPo> findByPP(String parentId, String path) {
		// findByPP passes a map because its statement needs two named parameters. The keys
		// parentId and path must match the names the mapper uses.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("parentId", parentId);
		params.put("path", path);
		return sqlSessionTemplate.selectList(NAMESPACE + ".findByPP", params);
	}

	@Override
	public List<BoDefRelPo> findByPath(String path) {
		return sqlSessionTemplate.selectList(NAMESPACE + ".findByPath", path);
	}

}
