/*
 * Builds delete statements for business object data as a map from SQL text to parameter rows, kept
 * in first-seen order. createRemoveSql drives the work. For a physical del it reads each record by
 * primary key, then walks the sub tables recursively to attach their stored rows, so the handler's
 * genSqlMap can emit deletes for the whole tree. For other modes it passes only the key. The
 * handler is switched to MyBatis named parameters around each genSqlMap call and switched back in
 * a finally block.
 */
package com.lc.ibps.base.bo.helper;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.bo.constants.BoRelation;
import com.lc.ibps.base.bo.handler.PhysicalTableDataHandler;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.web.context.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.stereotype.Component;

/**
 * 业务数据删除语句：物理删除连同已存的下级记录，逻辑删除标记主记录。语句以 SQL 为键，值为各行参数。
 */
@Component
public class BoInstaneHelper {

	private BoTableRepository boTableRepository;
	private PhysicalTableDataHandler physicalTableDataHandler;
	private JdbcTemplateProvider jdbcTemplateProvider;

	@Autowired
	public void setBoTableRepository(BoTableRepository boTableRepository) {
		this.boTableRepository = boTableRepository;
	}

	@Autowired
	public void setPhysicalTableDataHandler(PhysicalTableDataHandler physicalTableDataHandler) {
		this.physicalTableDataHandler = physicalTableDataHandler;
	}

	@Autowired
	public void setJdbcTemplateProvider(JdbcTemplateProvider jdbcTemplateProvider) {
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}

	/**
	 * 逻辑删除：主记录 DELETED_ 置 Y（有 UPDATE_BY_、UPDATE_TIME_ 时一并更新）；业务实例（instance）无删除标记，不生成语句。
	 * isOpenEsSyncOnline：检索索引由其他服务同步，不影响语句。
	 */
	public Map<String, List<Object[]>> createRemoveDataObjectByLogicSql(String saveMode, String code, Integer version, String[] ids, boolean isOpenEsSyncOnline) {
		if ("instance".equalsIgnoreCase(saveMode)) {
			return new LinkedHashMap<String, List<Object[]>>();
		}
		// The alias is null because del_logic never reads rows and only uses the keys.
		return createRemoveSql("del_logic", getBoTable(code, version), ids, null);
	}

	/**
	 * 物理删除（saveMode 为 del）记录及其已存的下级记录。
	 */
	public Map<String, List<Object[]>> createRemoveBoDataFromTableSql(String saveMode, String code, Integer version, String[] ids, BoTablePo boTable) {
		return createRemoveSql(saveMode, boTable, ids, boTable.getDsAlias());
	}

	/**
	 * 已生成的表定义，没有时报错。
	 */
	public BoTablePo getBoTable(String code, Integer version) {
		BoTablePo boTable = boTableRepository.getByDefCode(code, version);
		if (BeanUtils.isEmpty(boTable)) {
			// Fails with code 600020 and its message when the definition has no generated table.
			throw new BaseException(StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.getCode(), StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.getText());
		}
		return boTable;
	}

	/**
	 * 按主键生成删除语句（命名参数）。del 时先从数据源 dsAlias 读出记录及下级记录，删除随之级联；其他方式只用主键。
	 */
	public Map<String, List<Object[]>> createRemoveSql(String saveMode, BoTablePo boTable, String[] ids, String dsAlias) {
		Map<String, List<Object[]>> sqls = new LinkedHashMap<String, List<Object[]>>();
		// Only the first primary key column is used; its attribute code is the key under which the
		// id sits in the row map.
		String pkKey = boTable.getPrimayKey().get(0).getAttrCode();
		Map<String, Object> extAttr = new HashMap<String, Object>();
		// The current user id and IP go to the handler, which uses them for UPDATE_BY_-style
		// columns in a logical delete.
		extAttr.put("userId", ContextUtil.getCurrentUserId());
		extAttr.put("ip", ContextUtil.getCurrentUserIp());
		for (String id : ids) {
			Map<String, Object> row = null;
			if ("del".equalsIgnoreCase(saveMode)) {
				List<Map<String, Object>> rows = loadRows(boTable, id, true, dsAlias);
				// A missing record leaves row null, so the key-only row below takes its place.
				row = rows.isEmpty() ? null : rows.get(0);
				if (row != null) {
					loadSubRows(row, pkKey, boTable.getSubTableList(), dsAlias);
				}
			}
			if (row == null) {
				row = new HashMap<String, Object>();
				// A key-only row, e.g. {"id": "42"} for pkKey id, is enough for del_logic or for a
				// record that is already gone.
				row.put(pkKey, id);
			}
			Map<String, Object> instDataMap = new HashMap<String, Object>();
			// The row is wrapped under the main definition code, the shape genSqlMap expects for
			// instDataMap.
			instDataMap.put(boTable.getDefCode(), row);
			List<SqlMapVo> vos;
			// Named-parameter mode is thread state; the finally block restores it even when
			// genSqlMap throws, so later calls on the thread do not get #{pN} SQL.
			physicalTableDataHandler.setMybatisNamedParamter();
			try {
				vos = physicalTableDataHandler.genSqlMap(boTable, instDataMap, saveMode, extAttr);
			} finally {
				physicalTableDataHandler.removeMybatisNamedParamter();
			}
			for (SqlMapVo vo : vos) {
				// Identical SQL from different ids shares one entry with its parameter rows
				// appended, so three ids deleting from one table give one statement with three
				// rows.
				sqls.computeIfAbsent(vo.getSql(), k -> new ArrayList<Object[]>()).addAll(vo.getParams());
			}
		}
		return sqls;
	}

	/**
	 * 下级记录按关系放入上级记录：一对一为对象，一对多为列表。
	 */
	private void loadSubRows(Map<String, Object> row, String pkKey, List<BoTablePo> subTables, String dsAlias) {
		if (BeanUtils.isEmpty(subTables)) {
			return;
		}
		for (BoTablePo subTable : subTables) {
			if (subTable == null) {
				continue;
			}
			Column fkRelColumn = subTable.getFkRelColumn();
			// A sub table without a relation column joins on the parent's primary key value, e.g.
			// parent {id: 7} loads sub rows whose foreign key is 7.
			Object key = row.get(fkRelColumn == null ? pkKey : fkRelColumn.getAttrCode());
			if (BeanUtils.isEmpty(key)) {
				// Without a key value, no sub rows are loaded or attached.
				continue;
			}
			List<Map<String, Object>> subRows = loadRows(subTable, key.toString(), false, dsAlias);
			String subPkKey = subTable.getPrimayKey().get(0).getAttrCode();
			for (Map<String, Object> subRow : subRows) {
				// Recursion is depth-first, so every level below is attached before this level is
				// stored on the parent.
				loadSubRows(subRow, subPkKey, subTable.getSubTableList(), dsAlias);
			}
			// one2one keeps the first row only and attaches nothing when there are none; any other
			// relation attaches the list, even when it is empty.
			if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
				if (!subRows.isEmpty()) {
					row.put(subTable.getDefCode(), subRows.get(0));
				}
			} else {
				row.put(subTable.getDefCode(), subRows);
			}
		}
	}

	/**
	 * 按主键（主表）或外键（子表）读出记录，以属性编码为键。
	 */
	private List<Map<String, Object>> loadRows(BoTablePo boTable, String key, boolean isMaster, String dsAlias) {
		SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, key, isMaster);
		// A given alias wins over the alias in the generated SQL map.
		String alias = StringUtil.isNotBlank(dsAlias) ? dsAlias : sqlMap.getDsAlias();
		List<Map<String, Object>> rows = jdbcTemplateProvider.query(jdbcTemplateProvider.getJdbcTemplate(alias), new ColumnMapRowMapper(), sqlMap.getSql(), sqlMap.getParam());
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> data = new HashMap<String, Object>();
			for (BoColumnPo column : boTable.getBoColumnList()) {
				// Rows are re-keyed from column names to attribute codes, keeping only the
				// declared columns; ColumnMapRowMapper's map ignores case, so NAME_ finds name_.
				data.put(column.getAttrCode(), row.get(column.getName()));
			}
			datas.add(data);
		}
		return datas;
	}
}
