/*
 * Turns a JSON-shaped map into a BoDefPo tree and later aligns that tree with database table
 * metadata. parse reads the scalar fields, converts each attribute map through
 * BoDefUtil.parseBoAttr and recurses into sub definitions; the two public entry points differ only
 * in the default type they pass. updateFromTable walks the same tree, finds each definition's
 * table by its code and refreshes or adds attributes from the columns.
 */
package com.lc.ibps.base.bo.strategy.impl;

import com.lc.ibps.api.bo.constants.BoState;
import com.lc.ibps.api.bo.constants.BoType;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.strategy.BoDefStrategy;
import com.lc.ibps.base.bo.util.BoDefUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.List;
import java.util.Map;

/**
 * Builds definitions from a JSON object (as a Map): code, name, desc, type ("object" | "out"),
 * dsAlias, pk (code of the key attribute), options (object or JSON text), attrs (attribute maps
 * of BoDefUtil.parseBoAttr), subBoDefs (the same, each with fk, fromAttr and relation "one2one" |
 * "one2many"); optional id, version, typeId, state ("new" by default), status, dataFormat,
 * isCreateTable.
 */
public class JacksonBoDefStrategy implements BoDefStrategy {

	@Override
	public BoDefPo parseBoDef(Map<String, Object> boDef) {
		return parse(boDef, BoType.OBJECT.getValue());
	}

	@Override
	public BoDefPo parseBoDefFromDB(Map<String, Object> boDef) {
		return parse(boDef, BoType.OUT.getValue());
	}

	@SuppressWarnings("unchecked")
	private BoDefPo parse(Map<String, Object> json, String defaultType) {
		// A null or empty map, or a missing or blank code, yields null; a sub definition like that
		// is then skipped by its parent rather than failing.
		if (BeanUtils.isEmpty(json) || StringUtil.isBlank(MapUtil.getString(json, "code"))) {
			return null;
		}
		BoDefPo po = new BoDefPo();
		// A blank id is stored as null. By the same blank check, a blank type falls back to the
		// default type and a blank state to BoState.NEW.
		po.setId(MapUtil.getString(json, "id", null, true));
		po.setCode(MapUtil.getString(json, "code"));
		po.setName(MapUtil.getString(json, "name"));
		po.setDesc(MapUtil.getString(json, "desc"));
		po.setBoType(MapUtil.getString(json, "type", defaultType, true));
		po.setDsAlias(MapUtil.getString(json, "dsAlias"));
		po.setDsName(MapUtil.getString(json, "dsName"));
		po.setVersion(MapUtil.getInteger(json, "version", null));
		po.setTypeId(MapUtil.getString(json, "typeId"));
		po.setState(MapUtil.getString(json, "state", BoState.NEW.getValue(), true));
		po.setStatus(MapUtil.getString(json, "status"));
		po.setDataFormat(MapUtil.getString(json, "dataFormat"));
		po.setIsCreateTable(MapUtil.getString(json, "isCreateTable"));
		po.setPk(MapUtil.getString(json, "pk"));
		po.setFk(MapUtil.getString(json, "fk"));
		po.setFromAttr(MapUtil.getString(json, "fromAttr"));
		po.setRelation(MapUtil.getString(json, "relation"));
		Object options = json.get("options");
		// Options may be JSON text, which is kept as is, or a nested object, which is serialized,
		// so a map {"a":1} is stored as the text {"a":1}.
		po.setOptions(options == null || options instanceof String ? (String) options : JacksonUtil.toJsonString(options));

		List<Map<String, Object>> attrs = (List<Map<String, Object>>) json.get("attrs");
		if (attrs != null) {
			for (Map<String, Object> attrMap : attrs) {
				BoAttributePo attr = BoDefUtil.parseBoAttr(attrMap);
				if (attr == null) {
					continue;
				}
				// Code and field name fill in for each other when only one is given. An attribute
				// with only the field name NAME therefore also gets the code NAME, which findAttr
				// can later match.
				if (StringUtil.isBlank(attr.getCode())) {
					attr.setCode(attr.getFieldName());
				}
				if (StringUtil.isBlank(attr.getFieldName())) {
					attr.setFieldName(attr.getCode());
				}
				po.getAttrList().add(attr);
			}
		}
		List<Map<String, Object>> subs = (List<Map<String, Object>>) json.get("subBoDefs");
		if (subs != null) {
			for (Map<String, Object> subMap : subs) {
				// Children inherit the caller's default type, so sub definitions read from the
				// database also default to OUT.
				BoDefPo sub = parse(subMap, defaultType);
				if (sub != null) {
					po.getSubDefList().add(sub);
				}
			}
		}
		return po;
	}

	@Override
	public void updateFromTable(BoDefPo po, Map<String, Table> tableMap) {
		Table table = findTable(po, tableMap);
		if (table != null && table.getColumnList() != null) {
			for (Column column : table.getColumnList()) {
				BoAttributePo attr = findAttr(po, column.getName());
				if (attr == null) {
					attr = new BoAttributePo();
					// The column's attrCode wins; otherwise the code is the lower-cased column
					// name, so USER_NAME becomes user_name.
					attr.setCode(column.getAttrCode() != null ? column.getAttrCode() : column.getName().toLowerCase());
					attr.setName(column.getName());
					attr.setFieldName(column.getName());
					attr.setType("base");
					attr.setIsNull("Y");
					attr.setIsIndex("N");
					po.getAttrList().add(attr);
				}
				setType(attr, column);
			}
		}
		if (po.getSubDefList() != null) {
			for (BoDefPo sub : po.getSubDefList()) {
				updateFromTable(sub, tableMap);
			}
		}
	}

	/**
	 * The table keyed or named by the code, or by the code with the table prefix.
	 */
	private Table findTable(BoDefPo po, Map<String, Table> tableMap) {
		// The prefix comes from business.table.profix, or T_ when that is unset or blank. Keys and
		// table names are compared ignoring case, and the first entry in the map's iteration order
		// wins; for the code order, either a key T_ORDER or a table named ORDER matches.
		String prefixed = StringUtil.build(AppUtil.getProperty("business.table.profix", "T_", true), po.getCode());
		for (Map.Entry<String, Table> entry : tableMap.entrySet()) {
			String name = entry.getValue() == null ? null : entry.getValue().getName();
			if (po.getCode().equalsIgnoreCase(entry.getKey()) || prefixed.equalsIgnoreCase(entry.getKey())
					|| po.getCode().equalsIgnoreCase(name) || prefixed.equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private BoAttributePo findAttr(BoDefPo po, String fieldName) {
		for (BoAttributePo attr : po.getAttrList()) {
			if (attr.getFieldName() != null && attr.getFieldName().equalsIgnoreCase(fieldName)) {
				return attr;
			}
		}
		return null;
	}

	private void setType(BoAttributePo attr, Column column) {
		// A missing column type counts as varchar. A NUMBER with intLen 10 and decimalLen 2 gives
		// length 12 and precision 2, which DataObjectValidator reads back as 10 integer digits. A
		// varchar with intLen 0 gets length 200, and date and clob leave length untouched.
		String type = column.getColumnType() == null ? "varchar" : column.getColumnType().toLowerCase();
		if ("timestamp".equals(type) || "datetime".equals(type) || "date".equals(type) || "time".equals(type)) {
			attr.setDataType("date");
		} else if ("number".equals(type) || "numeric".equals(type) || "int".equals(type) || "decimal".equals(type)) {
			attr.setDataType("number");
			attr.setAttrLength(column.getIntLen() + column.getDecimalLen());
			attr.setPrecision(column.getDecimalLen());
		} else if ("clob".equals(type) || "text".equals(type) || "longtext".equals(type)) {
			attr.setDataType("clob");
		} else {
			attr.setDataType("varchar");
			attr.setAttrLength(column.getIntLen() > 0 ? column.getIntLen() : 200);
		}
	}

}
