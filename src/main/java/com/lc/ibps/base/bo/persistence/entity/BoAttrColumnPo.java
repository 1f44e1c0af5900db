/*
 * A serializable row object with four string properties that pairs a definition's attribute code
 * with the column that stores it. It has no behavior beyond its getters and setters.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;

/**
 * Maps an attribute code of a definition to its column (field name).
 */
public class BoAttrColumnPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String defId;
	private String attrCode;
	private String fieldName;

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

	public String getAttrCode() {
		return attrCode;
	}

	public void setAttrCode(String attrCode) {
		this.attrCode = attrCode;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

}
