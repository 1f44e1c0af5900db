/*
 * Builds delete statements for business object data, keyed by SQL with one parameter array per
 * row. A thread-local data source alias overrides the table's own alias when table rows are read.
 * The alias stays set on the thread from setDsAliasLocal until removeDsAliasLocal.
 */
package com.lc.ibps.base.bo.domain;

import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 业务数据删除语句，可为当前线程指定读取记录所用的数据源别名（租户库）。
 */
@Component
public class BoInstanceJdbcTemplate {

	private static final String DELETE_INSTANCE_SQL = "DELETE FROM IBPS_BO_INSTANCE WHERE ID_ = ?";
	private static final ThreadLocal<String> DS_ALIAS_LOCAL = new ThreadLocal<String>();

	private BoInstaneHelper boInstaneHelper;

	@Autowired
	public void setBoInstaneHelper(BoInstaneHelper boInstaneHelper) {
		this.boInstaneHelper = boInstaneHelper;
	}

	public void setDsAliasLocal(String dsAlias) {
		DS_ALIAS_LOCAL.set(dsAlias);
	}

	public void removeDsAliasLocal() {
		DS_ALIAS_LOCAL.remove();
	}

	/**
	 * 删除语句：table 为物理表记录及其下级记录，instance 为业务实例，all 为两者。
	 */
	public Map<String, List<Object[]>> createRemoveDataObjectSql(String saveMode, String code, Integer version, String[] ids) {
		Map<String, List<Object[]>> sqls = new LinkedHashMap<String, List<Object[]>>();
		// The table and all modes delete physical rows through BoInstaneHelper with saveMode del,
		// so stored sub rows are read first; the mode match ignores case.
		if ("table".equalsIgnoreCase(saveMode) || "all".equalsIgnoreCase(saveMode)) {
			BoTablePo boTable = boInstaneHelper.getBoTable(code, version);
			String dsAlias = StringUtil.isNotBlank(DS_ALIAS_LOCAL.get()) ? DS_ALIAS_LOCAL.get() : boTable.getDsAlias();
			sqls.putAll(boInstaneHelper.createRemoveSql("del", boTable, ids, dsAlias));
		}
		if ("instance".equalsIgnoreCase(saveMode) || "all".equalsIgnoreCase(saveMode)) {
			List<Object[]> params = new ArrayList<Object[]>();
			for (String id : ids) {
				params.add(new Object[] { id });
			}
			// One parameter array per id, all under the single IBPS_BO_INSTANCE statement.
			sqls.put(DELETE_INSTANCE_SQL, params);
		}
		return sqls;
	}
}
