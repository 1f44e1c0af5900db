/*
 * Keeps the physical tables of business objects and their table records in step. save converts a
 * definition into a table tree through BoTableRepository. It then handles each table, parent
 * before subs: it creates or extends the database table and inserts or updates its record, found
 * by definition code. Column DDL comes from the column type and lengths. boVersionFieldSync and
 * deleteWithPhysicalTable act on existing records by code or id.
 */
package com.lc.ibps.base.bo.domain;

import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Generates the physical tables of business objects (MySQL/MariaDB DDL) and keeps one table record
 * per BO code. A table that exists already gets the columns it lacks; external tables are only
 * recorded.
 */
@Service
public class BoTable {

	private static final String NAMESPACE = BoTablePo.class.getName();

	private SqlSessionTemplate sqlSessionTemplate;
	private BoTableRepository boTableRepository;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	@Autowired
	public void setBoTableRepository(BoTableRepository boTableRepository) {
		this.boTableRepository = boTableRepository;
	}

	/**
	 * Generates or extends the tables of the definition and of its subs, and records them.
	 */
	public void save(BoDefPo boDef) {
		save(boTableRepository.convertBoTable(boDef));
	}

	private void save(BoTablePo table) {
		// External tables ("Y") are never created or altered, only recorded.
		if (!"Y".equals(table.getIsExternal())) {
			createOrAlter(table);
		}
		// The lookup by definition code means a redeploy updates the one record and keeps its id
		// rather than adding another.
		BoTablePo record = boTableRepository.getByDefCodeWithOutColumn(table.getDefCode());
		if (record == null) {
			table.setId(UniqueIdUtil.getId());
			sqlSessionTemplate.insert(NAMESPACE + ".create", table);
		} else {
			table.setId(record.getId());
			sqlSessionTemplate.update(NAMESPACE + ".update", table);
		}
		// Subs are saved after their parent, recursively, so every deeper level follows.
		for (BoTablePo sub : table.getSubTableList()) {
			save(sub);
		}
	}

	private void createOrAlter(BoTablePo table) {
		JdbcTemplate jdbcTemplate = getJdbcTemplate(table.getDsAlias());
		// Reads the table's columns in the current schema of that data source; an empty result
		// means the table does not exist yet.
		List<String> existing = jdbcTemplate.queryForList("SELECT COLUMN_NAME FROM information_schema.COLUMNS"
				+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", String.class, table.getName());
		if (existing.isEmpty()) {
			List<String> defs = new ArrayList<String>();
			for (BoColumnPo column : table.getBoColumnList()) {
				defs.add(columnDdl(column));
			}
			// Only the first primary key column goes into the PRIMARY KEY clause.
			if (!table.getPrimayKey().isEmpty()) {
				defs.add(StringUtil.build("PRIMARY KEY (", table.getPrimayKey().get(0).getName(), ")"));
			}
			jdbcTemplate.execute(StringUtil.build("CREATE TABLE ", table.getName(), " (", String.join(", ", defs), ")"));
			return;
		}
		Set<String> names = new HashSet<String>();
		for (String name : existing) {
			// Names are compared upper-cased, so column NAME_ matches an existing name_; columns
			// are only added, never dropped or changed.
			names.add(name.toUpperCase());
		}
		for (BoColumnPo column : table.getBoColumnList()) {
			if (!names.contains(column.getName().toUpperCase())) {
				jdbcTemplate.execute(StringUtil.build("ALTER TABLE ", table.getName(), " ADD COLUMN ", columnDdl(column)));
			}
		}
	}

	/**
	 * varchar(length), decimal(digits, decimals) for number (a number key is auto-incremented),
	 * datetime for date, longtext for clob.
	 */
	private String columnDdl(BoColumnPo column) {
		boolean pk = "Y".equals(column.getIsPk());
		String type;
		if ("number".equals(column.getColumnType())) {
			// E.g. intLen 10 and decimalLen 2 give decimal(12,2), because the precision is the sum
			// of both lengths.
			type = pk ? "bigint NOT NULL AUTO_INCREMENT"
					: StringUtil.build("decimal(", column.getIntLen() + column.getDecimalLen(), ",", column.getDecimalLen(), ")");
		} else if ("date".equals(column.getColumnType())) {
			type = "datetime";
		} else if ("clob".equals(column.getColumnType())) {
			type = "longtext";
		} else {
			// Any other or unset type becomes varchar of intLen, e.g. varchar(64) NOT NULL for a
			// key column.
			type = StringUtil.build("varchar(", column.getIntLen(), ")", pk ? " NOT NULL" : "");
		}
		return StringUtil.build(column.getName(), " ", type);
	}

	/**
	 * Records the definition's version as the one its table follows.
	 */
	public void boVersionFieldSync(BoDefPo boDef) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", boDef.getCode());
		params.put("version", boDef.getVersion());
		sqlSessionTemplate.update(NAMESPACE + ".updateVersion", params);
	}

	/**
	 * Drops the table of the record (not an external one) and removes the record.
	 */
	public void deleteWithPhysicalTable(String id) {
		BoTablePo record = sqlSessionTemplate.selectOne(NAMESPACE + ".get", id);
		if (record == null) {
			return;
		}
		if (!"Y".equals(record.getIsExternal())) {
			// IF EXISTS means an absent table does not stop the record from being removed.
			getJdbcTemplate(record.getDsAlias()).execute(StringUtil.build("DROP TABLE IF EXISTS ", record.getName()));
		}
		sqlSessionTemplate.delete(NAMESPACE + ".deleteById", id);
	}

	private JdbcTemplate getJdbcTemplate(String dsAlias) {
		// A blank alias falls back to the default data source.
		return TableMetaUtil.getJdbcTemplateByDsAlias(StringUtil.isBlank(dsAlias) ? DataSourceUtil.getDefaultDsAlias() : dsAlias);
	}

}
