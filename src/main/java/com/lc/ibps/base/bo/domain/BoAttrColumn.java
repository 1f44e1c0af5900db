package com.lc.ibps.base.bo.domain;

import com.lc.ibps.base.bo.persistence.entity.BoAttrColumnPo;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes the attribute to column mappings of business object definitions.
 */
@Service
public class BoAttrColumn {

	private static final String NAMESPACE = BoAttrColumnPo.class.getName();

	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public void deleteByDefId(String defId) {
		sqlSessionTemplate.delete(NAMESPACE + ".deleteByDefId", defId);
	}

	/**
	 * Inserts the rows; a row without id gets a new one.
	 */
	public void createBatch(List<BoAttrColumnPo> list) {
		for (BoAttrColumnPo po : list) {
			if (po.getId() == null || po.getId().isEmpty()) {
				po.setId(UniqueIdUtil.getId());
			}
			sqlSessionTemplate.insert(NAMESPACE + ".create", po);
		}
	}

}
