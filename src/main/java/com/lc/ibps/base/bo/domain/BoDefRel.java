package com.lc.ibps.base.bo.domain;

import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes the parent-sub relations of business object definitions. deleteByPath removes the
 * relations below a path (their paths start with it and a dot).
 */
@Service
public class BoDefRel {

	private static final String NAMESPACE = BoDefRelPo.class.getName();

	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public void deleteByParentId(String parentId) {
		sqlSessionTemplate.delete(NAMESPACE + ".deleteByParentId", parentId);
	}

	public void deleteBySubId(String subId) {
		sqlSessionTemplate.delete(NAMESPACE + ".deleteBySubId", subId);
	}

	public void deleteByPath(String path) {
		sqlSessionTemplate.delete(NAMESPACE + ".deleteByPath", path);
	}

	/**
	 * Inserts the rows; a row without id gets a new one.
	 */
	public void createBatch(List<BoDefRelPo> list) {
		for (BoDefRelPo po : list) {
			if (po.getId() == null || po.getId().isEmpty()) {
				po.setId(UniqueIdUtil.getId());
			}
			sqlSessionTemplate.insert(NAMESPACE + ".create", po);
		}
	}

}
