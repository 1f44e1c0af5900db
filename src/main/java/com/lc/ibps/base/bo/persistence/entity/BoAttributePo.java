/*
 * A serializable bean for one attribute of a business object definition that holds values only.
 * BoDefPo finds attributes by code through getAttr and getPkAttr, and finds the audit ones by
 * fieldName through getCommonAttrList.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;

/**
 * An attribute (field) of a business object definition, stored in the column fieldName.
 */
public class BoAttributePo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String defId;
	/**
	 * BoDefPo.getAttr compares this case-sensitively, but getPkAttr ignores case when it looks for
	 * "id".
	 */
	private String code;
	private String name;
	private String desc;
	/**
	 * BoDefPo.getCommonAttrList upper-cases this before matching COMMON_FIELDS, and an attribute
	 * with a null fieldName never counts as an audit attribute.
	 */
	private String fieldName;
	private String type;
	private String dataType;
	private String format;
	/**
	 * attrLength and precision are boxed and stay null until set, so callers must handle null
	 * before unboxing.
	 */
	private Integer attrLength;
	private Integer precision;
	private String defValue;
	/**
	 * isNull and isIndex are kept as strings, not booleans, and their values are not checked here.
	 */
	private String isNull;
	private String isIndex;
	private Integer sn;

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Integer getAttrLength() {
		return attrLength;
	}

	public void setAttrLength(Integer attrLength) {
		this.attrLength = attrLength;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public String getIsNull() {
		return isNull;
	}

	public void setIsNull(String isNull) {
		this.isNull = isNull;
	}

	public String getIsIndex() {
		return isIndex;
	}

	public void setIsIndex(String isIndex) {
		this.isIndex = isIndex;
	}

	public Integer getSn() {
		return sn;
	}

	public void setSn(Integer sn) {
		this.sn = sn;
	}

}
