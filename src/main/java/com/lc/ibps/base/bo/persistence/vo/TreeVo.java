/*
 * Holds one node of a tree as a value that points to its parent through parentId, so a caller
 * assembles the tree by matching ids. Every field but relation is fixed by one of the two
 * constructors and has only a getter. Relation has a setter so it can be filled in after
 * construction.
 */
package com.lc.ibps.base.bo.persistence.vo;

/**
 * A node of a business object tree: a table (definition) or a field (attribute).
 */
public class TreeVo {

	private String id;
	private String name;
	private String code;
	private String parentId;
	private String type;
	private Integer precision;
	private String nodeType;
	private String boCode;
	private String icon;
	private String format;
	private String relation;

	/**
	 * Leaves format and relation null. Use the ten-argument constructor to set format.
	 */
	public TreeVo(String id, String name, String code, String parentId, String type, Integer precision, String nodeType,
			String boCode, String icon) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.parentId = parentId;
		this.type = type;
		this.precision = precision;
		this.nodeType = nodeType;
		this.boCode = boCode;
		this.icon = icon;
	}

	/**
	 * Delegates to the nine-argument constructor and then sets format, so both constructors fill
	 * the shared fields in the same way.
	 */
	public TreeVo(String id, String name, String code, String parentId, String type, Integer precision, String nodeType,
			String boCode, String icon, String format) {
		this(id, name, code, parentId, type, precision, nodeType, boCode, icon);
		this.format = format;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getParentId() {
		return parentId;
	}

	public String getType() {
		return type;
	}

	public Integer getPrecision() {
		return precision;
	}

	public String getNodeType() {
		return nodeType;
	}

	public String getBoCode() {
		return boCode;
	}

	public String getIcon() {
		return icon;
	}

	public String getFormat() {
		return format;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

}
