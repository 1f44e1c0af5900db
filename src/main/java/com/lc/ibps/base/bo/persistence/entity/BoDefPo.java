/*
 * A definition bean that also answers lookups over its own attributes and sub definitions. getAttr
 * and getPkAttr search attrList by code, and getCommonAttrList picks the audit attributes by field
 * name. getSubDef searches the subDefList tree, and DataObjectModel uses it to resolve sub paths.
 * getDataFormat and isMongodbStorage derive their results from the dataFormat and options fields
 * rather than returning them raw.
 */
package com.lc.ibps.base.bo.persistence.entity;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.core.util.JacksonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A business object definition: one version of a code, with its attributes and sub definitions.
 * fk, fromAttr, relation and path come from the relation row when it is loaded as a sub.
 */
public class BoDefPo implements Serializable {

	private static final long serialVersionUID = 2760245745428521364L;

	/**
	 * Field names of the public (audit) attributes.
	 */
	public static final List<String> COMMON_FIELDS = Arrays.asList("IP_", "TENANT_ID_", "DATA_STATUS_", "DELETED_",
			"CREATE_BY_", "CREATE_TIME_", "UPDATE_BY_", "UPDATE_TIME_", "VERSION_");

	private String id;
	private String code;
	private String name;
	private String desc;
	private String boType;
	private String dsAlias;
	private String dsName;
	private Integer version;
	private String isMain;
	private String state;
	private String status;
	private String isCreateTable;
	private String typeId;
	private String options;
	private String dataFormat;
	private String pk;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;

	/**
	 * DataObjectModelBuilder copies this into the data model.
	 */
	private String saveType;
	private String path;
	private Integer versionCount;
	private String fk;
	private String fromAttr;
	private String relation;

	/**
	 * With Jackson XML, the list is written as an attrList element that wraps one attr element per
	 * attribute.
	 */
	@JacksonXmlElementWrapper(localName = "attrList")
	@JacksonXmlProperty(localName = "attr")
	private List<BoAttributePo> attrList = new ArrayList<BoAttributePo>();
	private List<BoDefPo> subDefList = new ArrayList<BoDefPo>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getBoType() {
		return boType;
	}

	public void setBoType(String boType) {
		this.boType = boType;
	}

	public String getDsAlias() {
		return dsAlias;
	}

	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getIsMain() {
		return isMain;
	}

	public void setIsMain(String isMain) {
		this.isMain = isMain;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIsCreateTable() {
		return isCreateTable;
	}

	public void setIsCreateTable(String isCreateTable) {
		this.isCreateTable = isCreateTable;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	/**
	 * Options JSON, e.g. {"mongodb_storage":"Y","delayed":"Y","delayed_time":"fixed_time","fixed_time":"..."}.
	 */
	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	/**
	 * Format of the data of this definition; json when not set.
	 */
	public String getDataFormat() {
		// Null and empty both count as unset, so DataObjectModel.getDataType gets the JACKSON
		// value in either case.
		return dataFormat == null || dataFormat.isEmpty() ? DataFormat.JACKSON.value() : dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	/**
	 * Code of the key attribute.
	 */
	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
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

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getVersionCount() {
		return versionCount;
	}

	public void setVersionCount(Integer versionCount) {
		this.versionCount = versionCount;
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

	public List<BoAttributePo> getAttrList() {
		return attrList;
	}

	public void setAttrList(List<BoAttributePo> attrList) {
		// A null list is replaced with an empty one, so the lookups that iterate attrList do not
		// throw.
		this.attrList = attrList == null ? new ArrayList<BoAttributePo>() : attrList;
	}

	public List<BoDefPo> getSubDefList() {
		return subDefList;
	}

	public void setSubDefList(List<BoDefPo> subDefList) {
		// There is no null guard here. getSubDef checks for null, but a caller of getSubDefList
		// gets null back.
		this.subDefList = subDefList;
	}

	/**
	 * The public (audit) attributes, found by their field names.
	 */
	public List<BoAttributePo> getCommonAttrList() {
		List<BoAttributePo> list = new ArrayList<BoAttributePo>();
		for (BoAttributePo attr : attrList) {
			// Field names are upper-cased before matching, so "create_by_" counts the same as
			// "CREATE_BY_".
			if (attr.getFieldName() != null && COMMON_FIELDS.contains(attr.getFieldName().toUpperCase())) {
				list.add(attr);
			}
		}
		return list;
	}

	/**
	 * The key attribute: the one named by pk, else the attribute with code "id"; null if none.
	 */
	public BoAttributePo getPkAttr() {
		BoAttributePo attr = getAttr(pk);
		// Once pk is non-empty, its lookup result is final even when it is null. The "id" fallback
		// runs only when pk is null or empty. Example: pk "orderNo" with no such attribute returns
		// null even if an attribute with code id exists.
		if (attr != null || (pk != null && !pk.isEmpty())) {
			return attr;
		}
		for (BoAttributePo a : attrList) {
			// The first attribute whose code equals "id" in any case wins, so "ID" also matches.
			if ("id".equalsIgnoreCase(a.getCode())) {
				return a;
			}
		}
		return null;
	}

	public BoAttributePo getAttr(String code) {
		// A null code, such as an unset pk, returns null without scanning.
		if (code == null) {
			return null;
		}
		for (BoAttributePo attr : attrList) {
			// Exact, case-sensitive match. If codes repeat, the first attribute in list order
			// wins.
			if (code.equals(attr.getCode())) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * The sub definition of that code among the direct subs, else deeper in the sub tree.
	 */
	public BoDefPo getSubDef(String code) {
		if (subDefList == null || code == null) {
			return null;
		}
		// Direct subs are checked before any recursion, so a direct match beats a same-code
		// definition deeper down. After that, subs are searched depth-first in list order.
		// Example: for subs items (which has sub parts) and notes, getSubDef("parts") misses both
		// direct subs, then finds parts under items.
		for (BoDefPo sub : subDefList) {
			if (code.equals(sub.getCode())) {
				return sub;
			}
		}
		for (BoDefPo sub : subDefList) {
			BoDefPo found = sub.getSubDef(code);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public boolean isMongodbStorage() {
		// Reads the mongodb_storage key from the options JSON and needs exactly "Y". Any other
		// value, a lowercase "y" included, gives false.
		return "Y".equals(JacksonUtil.getString(options, "mongodb_storage"));
	}

}
