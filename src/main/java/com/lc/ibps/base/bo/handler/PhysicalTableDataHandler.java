package com.lc.ibps.base.bo.handler;

import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;

import java.util.List;
import java.util.Map;

/**
 * 业务对象物理表的 SQL 生成。
 */
public interface PhysicalTableDataHandler {

	/**
	 * 当前线程改为生成 MyBatis 命名参数 "#{pN}"，用后须调用 {@link #removeMybatisNamedParamter()}。
	 */
	void setMybatisNamedParamter();

	void removeMybatisNamedParamter();

	/**
	 * 按主键查询主表。
	 */
	SqlMapVo genSqlMap(BoTablePo boTable, String bizId);

	/**
	 * 按主键（主表）或外键（子表）查询。
	 */
	SqlMapVo genSqlMap(BoTablePo boTable, String bizId, boolean isMaster);

	/**
	 * 同上，并加上 extend 中 "filter"（按对象编码）的数据过滤规则。
	 */
	SqlMapVo genSqlMap(BoTablePo boTable, String bizId, boolean isMaster, Map<String, Object> extend);

	/**
	 * 判断记录是否存在的查询。
	 */
	SqlMapVo genCountSqlMap(BoTablePo boTable, String bizId, boolean isMaster);

	/**
	 * 主表及子表的写入语句；saveMode 为 add、upd、del 或 del_logic。
	 */
	List<SqlMapVo> genSqlMap(BoTablePo boTable, Map<String, Object> instDataMap, String saveMode, Map<String, Object> extAttr);
}
