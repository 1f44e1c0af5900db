package com.lc.ibps.base.bo.persistence.entity;

import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The table of a business object: the stored table record (name, data source, external flag,
 * the definition version it follows) and, once described from a definition, its columns, keys
 * and sub tables. The statement builders set bizId and parentId on it while they work.
 */
public class BoTablePo implements Table, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String comment;
	private String defCode;
	private Integer defVersion;
	private String dsAlias;
	private String isExternal = "N";
	private Date createTime;
	private Date updateTime;

	private List<Column> columnList = new ArrayList<Column>();
	private final List<Column> primayKey = new ArrayList<Column>();
	private final List<Column> foreignKey = new ArrayList<Column>();
	private final List<BoTablePo> subTableList = new ArrayList<BoTablePo>();
	private String fkColumn;
	private Column fkRelColumn;
	private String relation;
	private String bizId;
	private String parentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDefCode() {
		return defCode;
	}

	public void setDefCode(String defCode) {
		this.defCode = defCode;
	}

	public Integer getDefVersion() {
		return defVersion;
	}

	public void setDefVersion(Integer defVersion) {
		this.defVersion = defVersion;
	}

	public String getDsAlias() {
		return dsAlias;
	}

	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}

	public String getIsExternal() {
		return isExternal;
	}

	public void setIsExternal(String isExternal) {
		this.isExternal = isExternal;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public List<Column> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<Column> columnList) {
		this.columnList = columnList;
	}

	/**
	 * The columns that queries select: the BO columns of the column list.
	 */
	public List<BoColumnPo> getBoColumnList() {
		List<BoColumnPo> list = new ArrayList<BoColumnPo>();
		for (Column column : columnList) {
			if (column instanceof BoColumnPo) {
				list.add((BoColumnPo) column);
			}
		}
		return list;
	}

	public List<Column> getPrimayKey() {
		return primayKey;
	}

	public List<Column> getForeignKey() {
		return foreignKey;
	}

	public List<BoTablePo> getSubTableList() {
		return subTableList;
	}

	public BoTablePo getSubTableByName(String name) {
		for (BoTablePo sub : subTableList) {
			if (sub != null && sub.getName() != null && sub.getName().equalsIgnoreCase(name)) {
				return sub;
			}
		}
		return null;
	}

	public boolean hasSub() {
		return !subTableList.isEmpty();
	}

	public boolean hasColumn(String name) {
		for (Column column : columnList) {
			if (column.getName() != null && column.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Name of the foreign-key column (a sub table's link to its parent).
	 */
	public String getFkColumn() {
		return fkColumn;
	}

	public void setFkColumn(String fkColumn) {
		this.fkColumn = fkColumn;
	}

	/**
	 * The parent column the foreign key refers to; null when it refers to the parent's key.
	 */
	public Column getFkRelColumn() {
		return fkRelColumn;
	}

	public void setFkRelColumn(Column fkRelColumn) {
		this.fkRelColumn = fkRelColumn;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * MongoDB collections of the object: (data collection, base-record collection).
	 */
	public Pair<String, String> getMongodbCollectionNamePair() {
		return Pair.of(name, name + "_base");
	}

}
