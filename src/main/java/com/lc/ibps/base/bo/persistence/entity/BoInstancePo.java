/*
 * Holds one stored business object instance as a serializable bean: its id, the id of its
 * definition, its content as one string, and who created and last updated it and when.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A business object instance stored as JSON (data) for a definition.
 */
public class BoInstancePo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String defId;
	/**
	 * The whole instance content is kept in one string. Nothing in this class parses or validates
	 * it.
	 */
	private String data;
	private String createBy;
	/**
	 * The Date fields are kept by reference, so a getter hands out the same mutable object the
	 * setter received.
	 */
	private Date createTime;
	private String updateBy;
	private Date updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

}
