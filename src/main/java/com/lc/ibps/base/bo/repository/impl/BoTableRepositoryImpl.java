/*
 * Builds table descriptions from definitions rather than from stored columns. getByDefCode reads
 * the stored record of a code and loads that definition version through BoDefRepository. It
 * converts the definition with toTable, then overlays the record's id, name, data source, external
 * flag, version and times. toTable walks the definition tree depth-first: toColumn turns
 * attributes into columns, and findColumn links each sub table to its own and its parent's
 * columns.
 */
package com.lc.ibps.base.bo.repository.impl;

import com.lc.ibps.api.bo.constants.BoType;
import com.lc.ibps.base.bo.domain.BoTable;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.dao.impl.MyBatisDaoImpl;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.framework.table.model.Column;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Describes business object tables: an object-type BO's table is named by the prefix
 * (business.table.profix, default T_) and its code, an external one by its code; a column per
 * attribute, the key attribute as primary key, and a sub table per sub definition with the
 * foreign key named by the sub's fk and the parent column named by its fromAttr.
 */
@Repository
public class BoTableRepositoryImpl extends AbstractRepository<String, BoTablePo, BoTable> implements BoTableRepository {

	/**
	 * An inner DAO rather than an injected bean. Its statements resolve under the BoTablePo class
	 * name, and it has no session until setSqlSessionTemplate runs.
	 */
	private final MyBatisDaoImpl<String, BoTablePo> boTableDao = new MyBatisDaoImpl<String, BoTablePo>() {
		@Override
		protected String getNamespace() {
			return BoTablePo.class.getName();
		}
	};

	private BoDefRepository boDefRepository;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		boTableDao.setSqlSessionTemplate(sqlSessionTemplate);
	}

	@Autowired
	public void setBoDefRepository(BoDefRepository boDefRepository) {
		this.boDefRepository = boDefRepository;
	}

	@Override
	public Class<BoTablePo> getPoClass() {
		return BoTablePo.class;
	}

	@Override
	protected IQueryDao<String, BoTablePo> getQueryDao() {
		return boTableDao;
	}

	@Override
	public BoTablePo getByDefCodeWithOutColumn(String code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		return boTableDao.getByKey("getByDefCode", params);
	}

	/**
	 * The statement builders change the table they are given, so each call describes it afresh.
	 */
	@Override
	public BoTablePo getByDefCodeForCache(String code, Integer version) {
		return getByDefCode(code, version);
	}

	@Override
	public BoTablePo getByDefCode(String code, Integer version) {
		// Both lookups must succeed: a missing stored record or an unknown definition version
		// gives null.
		BoTablePo record = getByDefCodeWithOutColumn(code);
		if (record == null) {
			return null;
		}
		BoDefPo def = boDefRepository.getByCode(code, version);
		if (def == null) {
			return null;
		}
		BoTablePo table = convertBoTable(def);
		// The record's values override what toTable derived. The stored name wins even when it
		// differs from prefix plus code, and defVersion comes from the record, not from the
		// version that was loaded.
		table.setId(record.getId());
		table.setName(record.getName());
		table.setDsAlias(record.getDsAlias());
		table.setIsExternal(record.getIsExternal());
		table.setDefVersion(record.getDefVersion());
		table.setCreateTime(record.getCreateTime());
		table.setUpdateTime(record.getUpdateTime());
		return table;
	}

	@Override
	public BoTablePo convertBoTable(BoDefPo def) {
		return toTable(def, null);
	}

	private BoTablePo toTable(BoDefPo def, BoTablePo parent) {
		BoTablePo table = new BoTablePo();
		// A table is external only when boType equals BoType.OUT's value. Any other type, null
		// included, counts as internal.
		boolean external = BoType.OUT.getValue().equals(def.getBoType());
		// Example: with the default prefix T_ and code order, an internal table is named T_order
		// and an external one is named order.
		table.setName(external ? def.getCode() : StringUtil.build(AppUtil.getProperty("business.table.profix", "T_", true), def.getCode()));
		table.setComment(def.getName());
		table.setDefCode(def.getCode());
		table.setDefVersion(def.getVersion());
		table.setDsAlias(def.getDsAlias());
		table.setIsExternal(external ? "Y" : "N");
		// The primary key is matched by identity, so only the very object getPkAttr returns
		// becomes the key, not an equal copy. A null pkAttr gives no key.
		BoAttributePo pkAttr = def.getPkAttr();
		for (BoAttributePo attr : def.getAttrList()) {
			BoColumnPo column = toColumn(attr, attr == pkAttr);
			table.getColumnList().add(column);
			if (attr == pkAttr) {
				table.getPrimayKey().add(column);
			}
		}
		// Only sub tables get a relation, a foreign key and a parent link. The top table leaves
		// them null.
		if (parent != null) {
			table.setRelation(def.getRelation());
			// The foreign key is looked up among this sub table's own columns, by attribute code
			// first and then by column name.
			Column fkColumn = findColumn(table, def.getFk());
			if (fkColumn == null && StringUtil.isNotBlank(def.getFk())) {
				// A foreign key that is no attribute gets a column of its own.
				BoColumnPo column = new BoColumnPo();
				column.setName(def.getFk());
				column.setAttrCode(def.getFk());
				// The added column keeps the fk as both name and attrCode and leaves isPk unset.
				column.setColumnType("varchar");
				column.setIntLen(64);
				table.getColumnList().add(column);
				fkColumn = column;
			}
			if (fkColumn != null) {
				table.getForeignKey().add(fkColumn);
				// A blank fk leaves the foreign-key list empty and fkColumn null.
				table.setFkColumn(fkColumn.getName());
			}
			// The referenced column is found in the parent by fromAttr. A blank or unmatched
			// fromAttr leaves it null.
			table.setFkRelColumn(findColumn(parent, def.getFromAttr()));
		}
		if (def.getSubDefList() != null) {
			for (BoDefPo sub : def.getSubDefList()) {
				// Each sub is built after this table's columns exist, so the sub's findColumn call
				// on the parent can see them. The recursion follows the sub list from
				// BoDefRepositoryImpl, which has already skipped relations back to ancestors.
				table.getSubTableList().add(toTable(sub, table));
			}
		}
		return table;
	}

	/**
	 * The column of the attribute code, else of the column name.
	 */
	private Column findColumn(BoTablePo table, String name) {
		// A null or blank name matches nothing.
		if (StringUtil.isBlank(name)) {
			return null;
		}
		// The attribute-code match is case-sensitive, while the name fallback ignores case.
		// Example: ORDER_ID first finds a column whose attrCode is ORDER_ID, and otherwise one
		// named order_id.
		for (Column column : table.getColumnList()) {
			if (name.equals(column.getAttrCode())) {
				return column;
			}
		}
		for (Column column : table.getColumnList()) {
			if (name.equalsIgnoreCase(column.getName())) {
				return column;
			}
		}
		return null;
	}

	private BoColumnPo toColumn(BoAttributePo attr, boolean pk) {
		BoColumnPo column = new BoColumnPo();
		column.setName(attr.getFieldName());
		column.setAttrCode(attr.getCode());
		column.setComment(attr.getName());
		column.setIsPk(pk ? "Y" : "N");
		// A missing data type counts as varchar. Types are compared lower-cased, so NUMBER and
		// number behave alike.
		String type = attr.getDataType() == null ? "varchar" : attr.getDataType().toLowerCase();
		int length = attr.getAttrLength() == null ? 0 : attr.getAttrLength();
		if ("number".equals(type) || "int".equals(type)) {
			int precision = attr.getPrecision() == null || attr.getPrecision() < 0 ? 0 : attr.getPrecision();
			column.setColumnType("number");
			// Example: length 10 with precision 2 gives intLen 8 and decimalLen 2. No length gives
			// 18 - 2 = 16. Precision 20 with length 10 clamps intLen at 0, and a negative
			// precision counts as 0.
			column.setIntLen(Math.max((length > 0 ? length : 18) - precision, 0));
			column.setDecimalLen(precision);
		} else if ("date".equals(type) || "clob".equals(type)) {
			// date and clob keep their type and set no length.
			column.setColumnType(type);
		} else {
			// Every other type, unknown ones included, becomes varchar. A length of zero or less
			// falls back to 200.
			column.setColumnType("varchar");
			column.setIntLen(length > 0 ? length : 200);
		}
		return column;
	}

}
