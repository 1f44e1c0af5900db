package com.lc.ibps.base.bo.repository;

import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;

import java.util.List;

/**
 * Reads the parent-sub relations of business object definitions.
 */
public interface BoDefRelRepository {

	List<BoDefRelPo> findBySubId(String subId);

	/**
	 * The relations of the parent below the path.
	 */
	List<BoDefRelPo> findByPP(String parentId, String path);

	/**
	 * The relations whose path matches the LIKE pattern.
	 */
	List<BoDefRelPo> findByPath(String path);

}
