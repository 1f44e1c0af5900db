/*
 * Reads definitions through the query DAO and MyBatis, then builds the full tree by hand.
 * getByDefId and both getByCode methods hand the row to load. load attaches the attributes and
 * recursively loads each sub definition found in the parent's relation rows. Every code check goes
 * through one count statement, countByCode, with an optional excluded id and main flag.
 */
package com.lc.ibps.base.bo.repository.impl;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.persistence.dao.BoDefQueryDao;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Repository;

/**
 * Reads business object definitions, with their attributes and their sub definitions from the
 * relation rows (each sub once per parent; a relation back to an ancestor is not followed).
 */
@Repository
public class BoDefRepositoryImpl extends AbstractRepository<String, BoDefPo, BoDef> implements BoDefRepository {

	private BoDefQueryDao boDefQueryDao;
	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setBoDefQueryDao(BoDefQueryDao boDefQueryDao) {
		this.boDefQueryDao = boDefQueryDao;
	}

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	@Override
	public Class<BoDefPo> getPoClass() {
		return BoDefPo.class;
	}

	@Override
	protected IQueryDao<String, BoDefPo> getQueryDao() {
		return boDefQueryDao;
	}

	@Override
	public BoDefPo getByDefId(String id) {
		// A fresh ancestor set for each call means every top-level read starts with an empty path.
		// A null row from get gives null.
		return load(get(id), new HashSet<String>());
	}

	@Override
	public BoDefPo getByCode(String code) {
		return load(boDefQueryDao.getByKey("getMainByCode", params("code", code)), new HashSet<String>());
	}

	@Override
	public BoDefPo getByCode(String code, Integer version) {
		// A null version means the main version. The call is sent to getByCode(code) rather than
		// passing a null version to getByCodeVersion.
		if (version == null) {
			return getByCode(code);
		}
		Map<String, Object> params = params("code", code);
		params.put("version", version);
		return load(boDefQueryDao.getByKey("getByCodeVersion", params), new HashSet<String>());
	}

	@Override
	public List<BoDefPo> findByCode(String code) {
		return boDefQueryDao.findByKey("findByCode", params("code", code));
	}

	@Override
	public int getVersionCountCode(String code) {
		// Passes no excluded id and no main filter, so every row of the code counts, one per
		// version.
		return countByCode(code, null, null);
	}

	@Override
	public List<BoDefPo> query(QueryFilter filter) {
		return boDefQueryDao.query(filter);
	}

	@Override
	public Pair<Boolean, Object> isExistsOfPair(BoDefPo po) {
		if (countByCode(po.getCode(), null, null) == 0) {
			return Pair.of(false, "");
		}
		// Versions share their code: the code is free for a stored definition that already has it.
		BoDefPo stored = po.getId() == null ? null : get(po.getId());
		// Example: po with code A and id 7, whose stored row 7 also has code A, gives false and an
		// empty second value. With a null id, or with stored row 7 holding code B, it gives true
		// and A.
		boolean exists = stored == null || !po.getCode().equals(stored.getCode());
		return Pair.of(exists, exists ? po.getCode() : "");
	}

	@Override
	public boolean isExistsCode(String code, String excludeId, String isMain) {
		return countByCode(code, excludeId, isMain) > 0;
	}

	@Override
	public void loadAttr(BoDefPo po) {
		// Replaces the attribute list with the rows from findByDefId for the definition id.
		List<BoAttributePo> attrs = sqlSessionTemplate.selectList(BoAttributePo.class.getName() + ".findByDefId", po.getId());
		po.setAttrList(attrs);
	}

	private int countByCode(String code, String excludeId, String isMain) {
		Map<String, Object> params = params("code", code);
		params.put("excludeId", excludeId);
		params.put("isMain", isMain);
		Integer count = boDefQueryDao.countByKey("countByCode", params);
		// A null count is read as zero, so callers compare plain ints and never unbox a null.
		return count == null ? 0 : count;
	}

	/**
	 * Loads depth-first. ancestors holds the ids on the current path from the top definition, and
	 * a sub already on that path is skipped. subIds skips a second relation to the same sub under
	 * one parent.
	 */
	private BoDefPo load(BoDefPo po, Set<String> ancestors) {
		if (po == null) {
			return null;
		}
		loadAttr(po);
		ancestors.add(po.getId());
		List<BoDefRelPo> rels = sqlSessionTemplate.selectList(BoDefRelPo.class.getName() + ".findByParentId", po.getId());
		Set<String> subIds = new HashSet<String>();
		for (BoDefRelPo rel : rels) {
			// Example: if A has sub B and B has a relation back to A, A is in ancestors while B
			// loads, so that relation is skipped and the recursion ends.
			if (ancestors.contains(rel.getSubId()) || !subIds.add(rel.getSubId())) {
				continue;
			}
			// Each sub is read again through get and loaded with the same ancestor set. A relation
			// whose sub row is missing is skipped.
			BoDefPo sub = load(get(rel.getSubId()), ancestors);
			if (sub == null) {
				continue;
			}
			// Copies the link data from the relation row onto the sub, because one sub definition
			// can be linked differently under different parents. BoTableRepositoryImpl later reads
			// fk and fromAttr from here.
			sub.setFk(rel.getFk());
			sub.setFromAttr(rel.getFromAttr());
			sub.setRelation(rel.getRelation());
			sub.setPath(rel.getPath());
			po.getSubDefList().add(sub);
		}
		// Removing the id on return limits the cycle check to the current path. A definition
		// reached through two separate branches is therefore loaded under both.
		ancestors.remove(po.getId());
		return po;
	}

	private Map<String, Object> params(String key, Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		return params;
	}

}
