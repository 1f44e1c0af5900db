/*
 * Holds one parent-sub link between business object definitions as a plain serializable bean. Its
 * fk, fromAttr, relation and path values are what BoDefRepositoryImpl copies onto each loaded sub
 * definition. It has only getters and setters and checks nothing itself.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;

/**
 * A parent-sub relation of definitions; path is the dot-joined ids from the root to the sub.
 */
public class BoDefRelPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String parentId;
	private String subId;
	/**
	 * The foreign-key name. BoTableRepositoryImpl looks it up among the sub table's attribute
	 * codes and column names. When nothing matches, it adds a varchar column of length 64 with
	 * this name.
	 */
	private String fk;
	private String fromAttr;
	private String relation;
	private String path;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getFk() {
		return fk;
	}

	public void setFk(String fk) {
		this.fk = fk;
	}

	public String getFromAttr() {
		return fromAttr;
	}

	public void setFromAttr(String fromAttr) {
		this.fromAttr = fromAttr;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
