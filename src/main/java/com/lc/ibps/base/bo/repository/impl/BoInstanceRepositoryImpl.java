/*
 * Loads business-object data by definition code and business id and wraps it in a DataObjectModel
 * whose adapter is chosen by data type. Data comes from physical tables (save mode "table") or
 * from stored instance records (save mode "instance"). A physical read fetches the master row,
 * walks the sub-table tree recursively, nests one-to-one rows as maps and one-to-many rows as
 * lists under each sub table's defCode, and serializes the whole tree to JSON. Each query runs
 * through either MybatisTemplateProvider or JdbcTemplateProvider, chosen by tenant mode, the
 * db.tenant.datasource.jdbctemplate property, datasource authorization and the table's isExternal
 * flag. Master rows are cached per bizId together with a "datasource.table" tag, and context flags
 * set before a query are cleared in finally blocks.
 */
package com.lc.ibps.base.bo.repository.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.bo.constants.BoRelation;
import com.lc.ibps.base.bo.adapter.BoModelAdapter;
import com.lc.ibps.base.bo.adapter.BoModelAdapterFactory;
import com.lc.ibps.base.bo.data.DataObjectModelFactory;
import com.lc.ibps.base.bo.domain.BoInstance;
import com.lc.ibps.base.bo.domain.BoInstanceJdbcTemplate;
import com.lc.ibps.base.bo.handler.PhysicalTableDataHandler;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.builder.DataObjectModelBuilder;
import com.lc.ibps.base.bo.persistence.dao.BoInstanceQueryDao;
import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.bo.util.ColumnUtil;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DataUtil;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.saas.utils.TenantDatasourceUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.oschina.j2cache.CacheObject;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class BoInstanceRepositoryImpl extends AbstractRepository<String, BoInstancePo, BoInstance> implements BoInstanceRepository {
	private final static Logger logger = LoggerFactory.getLogger(BoInstanceRepositoryImpl.class);

	/**
	 * Defaults to false. When true, a tenant read against an authorized datasource, and outside
	 * tenant mode a read of a table whose isExternal is "Y", use the JdbcTemplate methods instead
	 * of the MyBatis ones; it also gates the tenant-datasource flag in hasJdbcData and
	 * createRemoveDataObjectSql.
	 */
	@Value("${db.tenant.datasource.jdbctemplate:false}")
	private boolean jdbctemplate;
    
	/**
	 * Returned by getQueryDao and queried directly by hasInstanceDataObjectModel through its
	 * "hasData" count statement.
	 */
	private BoInstanceQueryDao boInstanceQueryDao;
	private BoDefRepository boDefRepository;
	private BoTableRepository boTableRepository;
	/**
	 * Builds the SqlMapVo (SQL text, parameters and datasource alias) for master, sub-table and
	 * count queries; the MyBatis paths switch it into named-parameter mode first and must switch
	 * it back.
	 */
	private PhysicalTableDataHandler physicalTableDataHandler;
	private MybatisTemplateProvider mybatisTemplateProvider;
	private IDataSource idataSource;
	/**
	 * Produces removal statements; its per-call datasource alias is set and removed around the
	 * tenant branch of createRemoveDataObjectSql.
	 */
	private BoInstanceJdbcTemplate boInstanceJdbcTemplate;
	private JdbcTemplateProvider jdbcTemplateProvider;

	@Autowired
	public void setBoInstanceQueryDao(BoInstanceQueryDao boInstanceQueryDao) {
		this.boInstanceQueryDao = boInstanceQueryDao;
	}

	@Autowired
	public void setBoDefRepository(BoDefRepository boDefRepository) {
		this.boDefRepository = boDefRepository;
	}

	@Autowired
	public void setBoTableRepository(BoTableRepository boTableRepository) {
		this.boTableRepository = boTableRepository;
	}

	@Autowired
	public void setPhysicalTableDataHandler(PhysicalTableDataHandler physicalTableDataHandler) {
		this.physicalTableDataHandler = physicalTableDataHandler;
	}
	
	@Autowired
	public void setMybatisTemplateProvider(MybatisTemplateProvider mybatisTemplateProvider) {
		this.mybatisTemplateProvider = mybatisTemplateProvider;
	}
	
	@Autowired
	public void setIdataSource(IDataSource idataSource) {
		this.idataSource = idataSource;
	}
	
	@Autowired
	public void setBoInstanceJdbcTemplate(BoInstanceJdbcTemplate boInstanceJdbcTemplate) {
		this.boInstanceJdbcTemplate = boInstanceJdbcTemplate;
	}
	
	@Autowired
	public void setJdbcTemplateProvider(JdbcTemplateProvider jdbcTemplateProvider) {
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}
	
	@Override
	public Class<BoInstancePo> getPoClass() {
		return BoInstancePo.class;
	}

	@Override
	protected IQueryDao<String, BoInstancePo> getQueryDao() {
		return boInstanceQueryDao;
	}

	@Override
	public String getInternalCacheName() {
		// Cache region name this repository reports; master-row entries are written through
		// getCache() with getCacheName() and getPKString keys.
		return "ibps.bo";
	}

	@SuppressWarnings("unchecked")
	private int getDataVersion(String data) {
		if (StringUtil.isBlank(data)) {
			return 0;
		}
		Map<String, Object> dataMap = JacksonUtil.toMap(data);
		return MapUtil.get(dataMap, "version", Integer.class, 0);
	}

	private String getData(BoTablePo boTable, String bizId) {
		// The master row is read with isMaster true; sub tables are looked up only when it exists.
		Map<String, Object> data = getData(boTable, bizId, true);
		if (BeanUtils.isEmpty(data)) {
			return JacksonUtil.toJsonString(MapUtils.EMPTY_MAP);
		}
		// 获取从数据
		getSubData(data, bizId, boTable.getSubTableList());
		return JacksonUtil.toJsonString(data);
	}
	
	/**
	 * Both branches end in hasJdbcData with isMaster true, because the three-argument hasData
	 * delegates to it; hasJdbcData repeats the tenant and authorization check itself to decide
	 * whether to flag the tenant datasource.
	 */
	private boolean hasData(BoTablePo boTable, String bizId) {
		// 当前租户id
		boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
		if (isTenant) { // 租户信息
			// 判断时需要判断bo定义上的数据源是否有权限，1、没有权限的用主库进行操作；2、有权限的用租户库管理
			String alias = boTable.getDsAlias(); // 表数据源为指定的或者是新增的业务数据使用当前数据源
			boolean isAuth = TenantDatasourceUtil.isAuth(alias); // 判断是否有授权
			if (isTenant && jdbctemplate && isAuth) {
				return hasJdbcData(boTable, bizId, true);
			} else {
				return hasData(boTable, bizId, true);
			}
		} else {
			return hasData(boTable, bizId, true);
		}
	}

	/**
	 * Returns the master row as a map keyed by attribute code, or null when the query returns no
	 * row. The cache is consulted first, then the row is read through MybatisTemplateProvider and
	 * written back to the cache.
	 */
	private Map<String, Object> getData(BoTablePo boTable, String bizId, boolean isMaster) {
		Map<String, Object> map = null;
		String cacheType = createCacheType(boTable);
		// 获取缓存
		if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
			// Two entries are kept per record: "table."+bizId holds the tag from createCacheType
			// and bizId holds the data map. A hit needs both a matching tag and a non-null map, so
			// a bizId cached for a different datasource or table is queried again.
			CacheObject cacheObjectType = getCache().get(getCacheName(), getPKString(StringUtil.build("table.", bizId)), true);
			String cacheTypeValue = (String) cacheObjectType.getValue();
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(bizId), true);
			map = (Map<String, Object>) cacheObject.getValue();
			if (cacheType.equals(cacheTypeValue) && null != map) {
				if (logger.isDebugEnabled()) {
					logger.debug("<==Caching==> Return <{}> data from cache level <{}>.", bizId, cacheObject.getLevel());
				}
				return map;
			}
		}
		// 获取数据
		try {
			List<BoColumnPo> boColumnList = boTable.getBoColumnList();
			// Named-parameter mode must be on before genSqlMap builds the SQL; the finally block
			// switches it off even when the query fails.
			physicalTableDataHandler.setMybatisNamedParamter();
			SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, isMaster);
			List<?> datas = mybatisTemplateProvider.query(sqlMap.getSql(), sqlMap.getParam());
			if (BeanUtils.isNotEmpty(datas)) {
				map = new HashMap<String,Object>();
				@SuppressWarnings("unchecked")
				Map<String, Object> tempMap = (Map<String, Object>) datas.get(0);
				// Keys of the raw row are normalized for the table's datasource before columns are
				// matched by name; each column's value is then stored under its attribute code and
				// the values are converted by transferDataMap.
				DataUtil.transferDataMapForKey(boTable.getDsAlias(), tempMap);
				for (BoColumnPo bc : boColumnList) {
					map.put(bc.getAttrCode(), tempMap.get(bc.getName()));
				}
				DataUtil.transferDataMap(boTable.getDsAlias(), map);
			}
			// 设置缓存
			if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
				// The tag is written with the data, and a null map is stored as well when no row
				// was found.
				getCache().set(getCacheName(), getPKString(StringUtil.build("table.", bizId)), cacheType);
				getCache().set(getCacheName(), getPKString(bizId), map);
			}
		} catch (Exception e) {
			// Any failure, including one from the cache write, is rethrown as a BaseException
			// carrying ERROR_FORM_OBTAIN_BO_DATA and the original message.
			throw new BaseException(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getCode(), String.format(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getText(), e.getMessage()), e, new Object[]{e.getMessage()});
		} finally {
			physicalTableDataHandler.removeMybatisNamedParamter();
		}
		return map;
	}

	/**
	 * 创建缓存类型
	 * 
	 * @param boTable
	 * @return
	 */
	private String createCacheType(BoTablePo boTable) {
		String dsAlias = boTable.getDsAlias();
		if (StringUtil.isBlank(dsAlias)) {
			dsAlias = DataSourceUtil.getDefaultDsAlias().toLowerCase();
		}
		String tableName = boTable.getName().toLowerCase();
		return StringUtil.build(dsAlias, ".", tableName);
	}
	
	/**
	 * Delegates directly to hasJdbcData, so every existence check goes through the JDBC count
	 * path.
	 */
	private boolean hasData(BoTablePo boTable, String bizId, boolean isMaster) {
		return hasJdbcData(boTable, bizId, isMaster);
	}

	@SuppressWarnings("unchecked")
	private boolean hasJdbcData(BoTablePo boTable, String bizIds, boolean isMaster) {
		Map<String, Object> map = null;
		String cacheType = createCacheType(boTable);
		// 获取缓存
		if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizIds))) {
			CacheObject cacheObjectType = getCache().get(getCacheName(), getPKString(StringUtil.build("table.", bizIds)), true);
			String cacheTypeValue = (String) cacheObjectType.getValue();
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(bizIds), true);
			map = (Map<String, Object>) cacheObject.getValue();
			if (cacheType.equals(cacheTypeValue) && null != map) {
				if (logger.isDebugEnabled()) {
					logger.debug("<==Caching==> Return <{}> data from cache level <{}>.", bizIds, cacheObject.getLevel());
				}
				return true;
			}
		}
		// 获取数据
		try {
			// Uses the count query from genCountSqlMap instead of the select, and its dsAlias is
			// the one checked for tenant authorization.
			SqlMapVo sqlMap = physicalTableDataHandler.genCountSqlMap(boTable, bizIds, isMaster);
			// 在获取数据前需要根据检测是否需要切换数据源
			// 设置租户数据源，默认使用JdbcTemplate
			// 租户信息
			boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
			if (isTenant) { // 租户信息
				// 判断时需要判断bo定义上的数据源是否有权限，1、没有权限的用主库进行操作；2、有权限的用租户库管理
				boolean isAuth = TenantDatasourceUtil.isAuth(sqlMap.getDsAlias()); // 判断是否有授权
				if (isTenant && jdbctemplate && isAuth) {
					// 设置是否为租户
					TenantContext.setTenantDatasource(true);
				}
			}

			SqlRowSet sqlRowSet = jdbcTemplateProvider.queryForRowSetByPrimary4Tenant(sqlMap.getDsAlias(), jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), sqlMap.getSql(), sqlMap.getParam());
			// The result is false only when the row set has no first row.
			if (!sqlRowSet.next()) {
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			TenantContext.clearTenantDatasource();
		}
		return true;
	}

	/**
	 * Returns one map per row of a sub table for the given id, in query order, or an empty list
	 * when there are none. Rows are read with JdbcTemplate and ColumnMapRowMapper, then mapped
	 * from column names to attribute codes just as the master row is.
	 */
	private List<Map<String, Object>> getSubData(BoTablePo boTable, String bizId) {
		List<BoColumnPo> boColumnList = boTable.getBoColumnList();
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		// 生成SQL
		SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, false);
		try {
			List<?> queryDatas = jdbcTemplateProvider.query(jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), new ColumnMapRowMapper(), sqlMap.getSql(), sqlMap.getParam());
			if (BeanUtils.isNotEmpty(queryDatas)) {
				for (Object object : queryDatas) {
					Map<String, Object> map = new HashMap<String,Object>();
					@SuppressWarnings("unchecked")
					Map<String, Object> tempMap = (Map<String, Object>)object;
					DataUtil.transferDataMapForKey(boTable.getDsAlias(), tempMap);
					for (BoColumnPo bc : boColumnList) {
						map.put(bc.getAttrCode(), tempMap.get(bc.getName()));
					}
					DataUtil.transferDataMap(boTable.getDsAlias(), map);
					datas.add(map);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// 清空指定数据源
			DbContextHolder.clearDataSource();
		}
		return datas;
	}

	/**
	 * Recursively attaches sub-table data to pdata under each sub table's defCode. For a
	 * one-to-one table the first row goes in as a map, or an empty map if none. For a one-to-many
	 * table the rows go in as a list, or an empty list if none. Relations other than ONE2ONE and
	 * ONE2MANY raise ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.
	 */
	private void getSubData(Map<String, Object> pdata, String bizId, List<BoTablePo> subTableList) {
		if (BeanUtils.isEmpty(subTableList)) {
			return;
		}
		// 获取对应从表的时候有两种情况
		// 1. 根据从表的外键字段直接获取从表的数据
		// 2. 获取不到的话直接使用从表的主键字段对应的主表数据获取从表数据
		String key = null;
		String val = null;
		for (BoTablePo subTable : subTableList) {
			// 获取从表主键
			key = subTable.getPrimayKey().get(0).getAttrCode();
			val = bizId;
			// 获取最新的fk
			if (BeanUtils.isNotEmpty(subTable.getFkRelColumn())) {
				key = subTable.getFkRelColumn().getAttrCode();
				// With a foreign-key column the value comes from the parent map at that attribute.
				// For example, fk attribute "orderId" and parent {"orderId":"77"} give val "77",
				// while a parent without "orderId" falls back to bizId.
				val = MapUtil.getString(pdata, key, bizId);
			}
			// 获取从从表
			List<BoTablePo> subs = subTable.getSubTableList();
			// 获取数据值
			if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
				// 1-1关系
				List<Map<String, Object>> subData = getSubData(subTable, val);
				Map<String, Object> data = BeanUtils.isNotEmpty(subData) ? subData.get(0) : null;
				if (BeanUtils.isEmpty(data)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_MAP);
					continue;
				}
				//获取最新的一对一从表数据的值
				val = (BeanUtils.isNotEmpty(data.get(key)) ? data.get(key).toString() : "");
				getSubData(data, val, subs);
				pdata.put(subTable.getDefCode(), data);
			} else if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
				// 1-n关系
				List<Map<String, Object>> datas = getSubData(subTable, val);
				if (BeanUtils.isEmpty(datas)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_LIST);
					continue;
				}
				for (Map<String, Object> data : datas) {
					// Rows are recursed into only when grandchild tables exist and the row holds a
					// non-empty value at key; other rows stay in the list without nested data.
					if (BeanUtils.isNotEmpty(subs)) {
						Object fkObject = data.get(key);
						if (BeanUtils.isNotEmpty(fkObject)) {
							val = fkObject.toString();
							getSubData(data, val, subs);
						}
					}
				}
				pdata.put(subTable.getDefCode(), datas);
			} else {
				throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(), String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()), subTable.getRelation());
			}
		}
	}

	/**
	 * 使用jdbctemplate读取数据
	 * 
	 * @param boTable
	 * @param bizId
	 * @return
	 */
	private String getJdbcData(BoTablePo boTable, String bizId) {
		Map<String, Object> data = getJdbcData(boTable, bizId, true);
		if (BeanUtils.isEmpty(data)) {
			return JacksonUtil.toJsonString(MapUtils.EMPTY_MAP);
		}
		// 获取从数据
		getJdbcSubData(data, bizId, boTable.getSubTableList());
		return JacksonUtil.toJsonString(data);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getJdbcData(BoTablePo boTable, String bizId, boolean isMaster) {
		Map<String, Object> map = null;
		String cacheType = createCacheType(boTable);
		// 获取缓存
		if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
			CacheObject cacheObjectType = getCache().get(getCacheName(), getPKString(StringUtil.build("table.", bizId)), true);
			String cacheTypeValue = (String) cacheObjectType.getValue();
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(bizId), true);
			map = (Map<String, Object>) cacheObject.getValue();
			if (cacheType.equals(cacheTypeValue) && null != map) {
				if (logger.isDebugEnabled()) {
					logger.debug("<==Caching==> Return <{}> data from cache level <{}>.", bizId, cacheObject.getLevel());
				}
				return map;
			}
		}
		// 获取数据
		try {
			List<BoColumnPo> boColumnList = boTable.getBoColumnList();
			SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, isMaster);
			SqlRowSet sqlRowSet = jdbcTemplateProvider.queryForRowSetByPrimary(jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), sqlMap.getSql(), sqlMap.getParam());
			// The cast exposes the underlying ResultSet so ColumnUtil.getValue can read each
			// column by its BoColumnPo definition.
			ResultSetWrappingSqlRowSet rswsrs = (ResultSetWrappingSqlRowSet) sqlRowSet;
			while (rswsrs.next()) {
				// A fresh map is created for each row, so if several rows come back the last one
				// is returned and cached.
				map = new HashMap<String,Object>();
				ResultSet rs = rswsrs.getResultSet();
				for (BoColumnPo bc : boColumnList) {
					map.put(bc.getAttrCode(), ColumnUtil.getValue(bc, rs));
				}
			}
			// 设置缓存
			if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
				getCache().set(getCacheName(), getPKString(StringUtil.build("table.", bizId)), cacheType);
				getCache().set(getCacheName(), getPKString(bizId), map);
			}
		} catch (SQLException e) {
			throw new BaseException(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getCode(), String.format(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getText(), e.getMessage()), e, new Object[]{e.getMessage()});
		} catch (Throwable throwable) {
			throw throwable;
		}
		return map;
	}

	/**
	 * 使用jdbctemplate读取数据
	 * 
	 * @param boTable
	 * @param bizId
	 * @return
	 */
	private List<Map<String, Object>> getJdbcSubData(BoTablePo boTable, String bizId) {
		List<BoColumnPo> boColumnList = boTable.getBoColumnList();
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		// 生成SQL
		SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, false);
		SqlRowSet sqlRowSet = jdbcTemplateProvider.queryForRowSetByPrimary(jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), sqlMap.getSql(), sqlMap.getParam());
		ResultSetWrappingSqlRowSet rswsrs = (ResultSetWrappingSqlRowSet) sqlRowSet;
		while (rswsrs.next()) {
			Map<String, Object> map = new HashMap<String,Object>();
			try {
				ResultSet rs = rswsrs.getResultSet();
				for (BoColumnPo bc : boColumnList) {
					map.put(bc.getAttrCode(), ColumnUtil.getValue(bc, rs));
				}
			} catch (SQLException e) {
				throw new BaseException(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getCode(), String.format(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getText(), e.getMessage()), e, new Object[]{e.getMessage()});
			}
			datas.add(map);
		}
		return datas;
	}

	/**
	 * Same traversal as the MyBatis getSubData, using getJdbcSubData for each sub-table query.
	 */
	private void getJdbcSubData(Map<String, Object> pdata, String bizId, List<BoTablePo> subTableList) {
		if (BeanUtils.isEmpty(subTableList)) {
			return;
		}
		// 获取对应从表的时候有两种情况
		// 1. 根据从表的外键字段直接获取从表的数据
		// 2. 获取不到的话直接使用从表的主键字段对应的主表数据获取从表数据
		String key = null;
		String val = null;
		for (BoTablePo subTable : subTableList) {
			// 获取从表主键
			key = subTable.getPrimayKey().get(0).getAttrCode();
			val = bizId;
			// 获取最新的fk
			if (BeanUtils.isNotEmpty(subTable.getFkRelColumn())) {
				key = subTable.getFkRelColumn().getAttrCode();
				// A foreign-key value missing from the parent map falls back to bizId.
				val = MapUtil.getString(pdata, key, bizId);
			}
			// 获取从从表
			List<BoTablePo> subs = subTable.getSubTableList();
			// 获取数据值
			if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
				// 1-1关系
				List<Map<String, Object>> subData = getJdbcSubData(subTable, val);
				Map<String, Object> data = BeanUtils.isNotEmpty(subData) ? subData.get(0) : null;
				if (BeanUtils.isEmpty(data)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_MAP);
					continue;
				}
				//获取最新的一对一从表数据的值
				val = (BeanUtils.isNotEmpty(data.get(key)) ? data.get(key).toString() : "");
				getJdbcSubData(data, val, subs);
				pdata.put(subTable.getDefCode(), data);
			} else if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
				// 1-n关系
				List<Map<String, Object>> datas = getJdbcSubData(subTable, val);
				if (BeanUtils.isEmpty(datas)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_LIST);
					continue;
				}
				for (Map<String, Object> data : datas) {
					if (BeanUtils.isNotEmpty(subs)) {
						// Here the value at key is read from each row whenever grandchild tables
						// exist, without the emptiness check used in getSubData.
						val = data.get(key).toString();
						getJdbcSubData(data, val, subs);
					}
				}
				pdata.put(subTable.getDefCode(), datas);
			} else {
				throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(), String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()), subTable.getRelation());
			}
		}
	}

    @Override
    public DataObjectModel getDataObjectModelByCode(String code) {
    	BoDefPo boDef = boDefRepository.getByCode(code);
    	if (BeanUtils.isEmpty(boDef)) {
    		return null;
    	}
        return getDataObjectModelByBoDefDefault(boDef);
    }

    @Override
    public DataObjectModel getDataObjectModelByCode(String code, Integer version) {
        BoDefPo boDef = boDefRepository.getByCode(code, version);
		if (BeanUtils.isEmpty(boDef)) {
			return null;
		}
        return getDataObjectModelByBoDefDefault(boDef);
    }

    @Override
    public DataObjectModel getDataObjectModelByCode(String code, Object data) {
    	BoDefPo boDef = boDefRepository.getByCode(code);
    	if (BeanUtils.isEmpty(boDef)) {
    		return null;
    	}
        return getDataObjectModelByBoDef(boDef, data);
    }

    @Override
    public DataObjectModel getDataObjectModelByCode(String code, Integer version, Object data) {
       BoDefPo boDef = boDefRepository.getByCode(code, version);
		if (BeanUtils.isEmpty(boDef)) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_OBJECT_NOT_FOUND.getCode(), String.format(StateEnum.ERROR_FORM_BO_OBJECT_NOT_FOUND.getText(), code, version), code, version);
        }
        return getDataObjectModelByBoDef(boDef, data);
    }
    
    @Override
    public DataObjectModel getDataObjectModelFromDefData(BoDefPo boDef, Object data, String attrName) {
        DataObjectModel dataObject = getDataObjectModelByBoDefDefault(boDef);
        // 设置 attr name
        dataObject.setAttrName(attrName);
        // 获取 model 适配器进行加载
        BoModelAdapter adapter = BoModelAdapterFactory.get(dataObject.getDataType());
        adapter.loadData(data, dataObject);
        return dataObject;
    }
    
    @Override
    public void mergeDataObjectModel(DataObjectModel dataObject, Object data) {
        // 获取 model 适配器进行加载
        BoModelAdapter adapter = BoModelAdapterFactory.get(dataObject.getDataType());
        adapter.loadData(data, dataObject);
    }

	@Override
	public DataObjectModel getDataObjectModel(String saveMode, String bizId, String code) {
        if (StringUtil.isEmpty(saveMode) || StringUtil.isEmpty(bizId)) {
			return null;
		}
        
        DataObjectModel dataObject = null;
        if ("table".equals(saveMode)) { // 物理表
        	dataObject = getDBDataObjectModel(code, bizId);
        } else if ("instance".equals(saveMode)) { // 业务实例
        	dataObject = getInstanceDataObjectModel(code, bizId);
        }
        return dataObject;
    }

    @Override
    public DataObjectModel getDataObjectModel(String saveMode, String bizId, String code, Integer version) {
        if (StringUtil.isBlank(saveMode) || StringUtil.isBlank(bizId)) {
            return null;
        }

        DataObjectModel dataObject = null;
        if ("table".equals(saveMode)) { // 物理表
            dataObject = getDBDataObjectModel(code, version, bizId);
        } else if ("instance".equals(saveMode)) { // 业务实例
            dataObject = getInstanceDataObjectModel(code, version, bizId);
        }
        // 设置主键
        if (BeanUtils.isNotEmpty(dataObject) && !dataObject.isEmpty()) {
            dataObject.setId(bizId);
        }
        return dataObject;
    }
    
    @Override
    public boolean hasData(String saveMode, String bizId, String code, Integer version) {
        if ((StringUtil.isEmpty(saveMode)) || (StringUtil.isEmpty(bizId))) {
			return false;
		}
        
        if ("table".equals(saveMode)) { // 物理表
        	return hasDBDataObjectModel(code, version, bizId);
        } else if ("instance".equals(saveMode)) { // 业务实例
        	return hasInstanceDataObjectModel(code, version, bizId);
        }
        return false;
    }
    
    /*
     *  -------------------------------------       子表数据对象操作封装      ----------------------------------------------------------------
     */		
    @Override
    @SuppressWarnings("unchecked")
    public DataObjectModel getDataObjectModel(DataObjectModel model, String key) {
        BoDefPo subBoDef = model.getSubBoDefByPath(key);
        if (BeanUtils.isEmpty(subBoDef)) {
            return null;
        }
        
        Object data = model.get(key);
        if (BeanUtils.isEmpty(data)) {
        	return null;
        }
        
        return createSubDataObjectModel(subBoDef, data);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<DataObjectModel> getDataObjectModels(DataObjectModel model, String key) {
        BoDefPo subBoDef = model.getSubBoDefByPath(key);
        List<DataObjectModel> returnList = new ArrayList<DataObjectModel>();
        
        Object returnObj = model.get(key);
        if (BeanUtils.isEmpty(returnObj)) {
        	return returnList;
        }
        
        DataObjectModel subObject = null;
        if (returnObj instanceof List<?>) {
        	 List<Object> list = (List<Object>) returnObj;
        	 if (BeanUtils.isEmpty(list)) {
        		 return returnList;
        	 }
	        for (Object obj : list) {
	        	if (BeanUtils.isEmpty(obj)) {
					continue;
				}
	        	// A null subBoDef makes createSubDataObjectModel return null, so such entries are
	        	// skipped and the list stays empty.
	        	subObject = createSubDataObjectModel(subBoDef, obj);
	            if (BeanUtils.isNotEmpty(subObject)) {
	                returnList.add(subObject);
	            }
	        }
        } else if (returnObj instanceof String) { //json数组
        	try {
        		List<Map> jsonArray =  JacksonUtil.getDTOList((String)returnObj, Map.class);
	        	for (Object obj : jsonArray) {
	            	if (BeanUtils.isEmpty(obj)) {
	    				continue;
	    			}
	        		subObject = createSubDataObjectModel(subBoDef, obj);
	                if (BeanUtils.isNotEmpty(subObject)) {
	                    returnList.add(subObject);
	                }
	    		}
        	} catch (Exception e) {
        		subObject = createSubDataObjectModel(subBoDef, returnObj);
                if (BeanUtils.isNotEmpty(subObject)) {
                    returnList.add(subObject);
                }
        	}
        } else {
        	subObject = createSubDataObjectModel(subBoDef, returnObj);
            if (BeanUtils.isNotEmpty(subObject)) {
                returnList.add(subObject);
            }
        }
        return returnList;
    }
    
    /**
     * 创建从数据模型
     *
     * @param subBoDef
     * @param data
     * @return DataObjectModel
     */
    @SuppressWarnings("unchecked")
    @Override
    public DataObjectModel createSubDataObjectModel(BoDefPo subBoDef, Object data) {
    	if (BeanUtils.isEmpty(subBoDef)) {
    		return null;
    	}
    	// 以从对象编码为键包装成 json 对象
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(subBoDef.getCode(), JacksonUtil.toJsonString(data));
        // 获取对应的 model 对象
        DataObjectModel subDataObject = getDataObjectModelByCode(subBoDef.getCode(), subBoDef.getVersion());
        subDataObject.setData(JacksonUtil.toJsonString(result));
        return subDataObject;
    }

    @Override
    public void putDataObjectModel(DataObjectModel model, String key, DataObjectModel item) {
    	List<DataObjectModel> list = getDataObjectModels(model, key);
    	list.add(item);
    	model.setDataObjects(key, list);
    }
     
    /*
     *  -------------------------------------       数据对象操作封装      ----------------------------------------------------------------
     */		
    /**
     * 根据对象定义获取含默认值的空模型
     *
     * @param boDef
     * @return
     */
    private DataObjectModel getDataObjectModelByBoDefDefault(BoDefPo boDef) {
		return getDataObjectModelByBoDef(boDef, null);
    }
    
    @Override
    public DataObjectModel getDataObjectModelByBoDef(BoDefPo boDef, Object data) {
        DataObjectModel model = new DataObjectModel();
        model.setDefId(boDef.getId());
        model.setBoDef(boDef);
        model.setSaveType(boDef.getSaveType());
        BoModelAdapter adapter = BoModelAdapterFactory.get(model.getDataType());
        adapter.loadData(data, model);
        return model;
    }


    /**
     * Requires a code, version and id, plus both a definition and a master table for that code and
     * version; otherwise returns null.
     */
    private DataObjectModel getDBDataObjectModel(String code, Integer version, String bizId) {
        if (StringUtil.isBlank(code) || BeanUtils.isEmpty(version) || StringUtil.isBlank(bizId)) {
            return null;
        }
        BoDefPo boDef = boDefRepository.getByCode(code, version);
    	if (boDef == null) {
    		return null;
    	}
    	
        // 加载主表
        BoTablePo boTable = boTableRepository.getByDefCode(code, version);
        if (boTable == null) {
        	return null;
        }
        
        // External tables ("Y") are read through their own datasource alias with the datasource
        // switched for the call; other tables use getDataObjectModelBy3b on the current
        // datasource.
        if ("Y".equals(boTable.getIsExternal())) {
        	return getDataObjectModel(boDef, boTable, bizId, boTable.getDsAlias());
        } else {
        	return getDataObjectModelBy3b(boDef, boTable, bizId);
        }
    }
    
    /**
     * Needs only the master table, not the definition, to check existence.
     */
    private boolean hasDBDataObjectModel(String code, Integer version, String bizId) {
        if ((StringUtil.isEmpty(code)) || (BeanUtils.isEmpty(version)) || (StringUtil.isEmpty(bizId))) {
			return false;
		}
        // 加载主表
        BoTablePo boTable = boTableRepository.getByDefCode(code, version);
        if (boTable == null) {
        	return false;
        }
        // 根据id获取数据
       return hasDataObjectModel(boTable, bizId);
    }
    
    /**
     * Fetches the stored instance by id before checking the definition; the concrete model class
     * comes from DataObjectModelFactory for the definition's data format and
     * DataObjectModelBuilder fills it.
     */
    private DataObjectModel getInstanceDataObjectModel(String code, String bizId) {
        // 获取存储数据
        BoInstancePo po = this.get(bizId);
        // 加载主表
        BoDefPo boDef = boDefRepository.getByCode(code);
    	if (boDef == null) {
    		return null;
    	}
        DataObjectModel dataObject = DataObjectModelFactory.get(boDef.getDataFormat());
        // 获取模型
        return DataObjectModelBuilder.build(dataObject, po, boDef);
    }

    /**
     * Unversioned variant: the definition is the latest for the code, and the table is looked up
     * with a null version.
     */
    private DataObjectModel getDBDataObjectModel(String code, String bizId) {
        if (StringUtil.isEmpty(code) || StringUtil.isEmpty(bizId)) {
			return null;
		}
        BoDefPo boDef = boDefRepository.getByCode(code);
    	if (boDef == null) {
    		return null;
    	}
    	
        // 加载主表
        BoTablePo boTable = boTableRepository.getByDefCode(code, null);
        if (boTable == null) {
        	return null;
        }
        
        if ("Y".equals(boTable.getIsExternal())) {
        	return getDataObjectModel(boDef, boTable, bizId, boTable.getDsAlias());
        } else {
        	return getDataObjectModelBy3b(boDef, boTable, bizId);
        }
    }
 
    /**
     * Builds a default model and fills it with the serialized master-and-sub-table record. The
     * callers shown reach this only for tables whose isExternal is not "Y", so outside tenant mode
     * the MyBatis getData branch is the one taken.
     */
    private DataObjectModel getDataObjectModelBy3b(BoDefPo boDef, BoTablePo boTable, String bizId) {
    	if (BeanUtils.isEmpty(boDef) || BeanUtils.isEmpty(boTable)) {
    		return null;
    	}
    	
        // 获取空模型
        DataObjectModel dataObject = getDataObjectModelByBoDefDefault(boDef);
        
        String data = null;
        // 当前租户id
    	boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
    	if (isTenant) { // 租户信息
    		// 判断时需要判断bo定义上的数据源是否有权限，1、没有权限的用主库进行操作；2、有权限的用租户库管理
    		String alias = boDef.getDsAlias(); // 表数据源为指定的或者是新增的业务数据使用当前数据源
			boolean isAuth = TenantDatasourceUtil.isAuth(alias); // 判断是否有授权
    		if (jdbctemplate && isAuth) {
    			data = getJdbcData(boTable, bizId);
    		} else {
    			data = getData(boTable, bizId);
    		}
    	} else {
    		if (jdbctemplate && "Y".equals(boTable.getIsExternal())) {
				data = getJdbcData(boTable, bizId);
			} else {
    			data = getData(boTable, bizId);
    		}
    	}
    	
    	dataObject.setData(data);
    	// The model's version is read back from the serialized record's "version" entry, 0 when
    	// absent.
    	dataObject.setVersion(getDataVersion(data));

        return dataObject;
    }
    
    /**
     * A missing table answers false before any query is made.
     */
    private boolean hasDataObjectModel(BoTablePo boTable, String bizId) {
        if (BeanUtils.isEmpty(boTable)) {
			return false;
		}
        // 根据id获取数据
        return hasData(boTable, bizId);
    }
    
    /**
     * 获取业务数据实例数据模型
     * @param code
     * @param version
     * @param bizId
     * @return
     */
    private DataObjectModel getInstanceDataObjectModel(String code, Integer version, String bizId) {
        // 获取存储数据
        BoInstancePo po = this.get(bizId);
        // 加载主表
        BoDefPo boDef = boDefRepository.getByCode(code, version);
    	if (boDef == null) {
    		return null;
    	}
        DataObjectModel dataObject = DataObjectModelFactory.get(boDef.getDataFormat());
        // 获取模型
        return DataObjectModelBuilder.build(dataObject, po, boDef);
    }

    /**
     * 判断业务数据实例是否存在
     * @param code
     * @param version
     * @param bizId
     * @return
     */
    private boolean hasInstanceDataObjectModel(String code, Integer version, String bizId) {
        // 获取存储数据
    	QueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.addFilterWithRealValue("id", bizId, bizId, QueryOP.EQUAL);
		queryFilter.setPageLimitOne();
        Integer hasData = boInstanceQueryDao.countByQueryFilter("hasData", queryFilter);
        return hasData != null;
    }

	@Override
	public void executeControlTransfer(DataObjectModel model) {
		// A null model fails this assertion with the ERROR_DATAOBJECTMODEL_MUST_NOT_NULL text and
		// code.
		Assert.notNull(model, StateEnum.ERROR_DATAOBJECTMODEL_MUST_NOT_NULL.getText(), StateEnum.ERROR_DATAOBJECTMODEL_MUST_NOT_NULL.getCode());
		
		// 不做控制移转的话直接返回
        if (!model.isControlTransferEnabled()) {
            return;
        }
	}
	
	@Override
	public DataObjectModel getDataObjectModel(String saveMode, String bizId, String code, Integer version, String alias) {
        if (StringUtil.isEmpty(saveMode) || StringUtil.isEmpty(bizId)) {
			return null;
		}

        DataObjectModel dataObject = null;
        if ("table".equals(saveMode)) { // 物理表
        	dataObject = getDBDataObjectModel(code, version, bizId, alias);
        } else if ("instance".equals(saveMode)) { // 业务实例
        	dataObject = getInstanceDataObjectModel(code, version, bizId);
        }
        // 设置主键
        if (BeanUtils.isNotEmpty(dataObject) && !dataObject.isEmpty()) {
        	dataObject.setId(bizId);
        }
        return dataObject;
    }
	
    /**
     * Requires a code, version and id, and both a definition and a table for that code and
     * version, then reads through the caller's alias instead of the table's own.
     */
    private DataObjectModel getDBDataObjectModel(String code, Integer version, String bizId, String alias) {
        if (StringUtil.isEmpty(code) || BeanUtils.isEmpty(version) || StringUtil.isEmpty(bizId)) {
			return null;
		}
        
        BoDefPo boDef = boDefRepository.getByCode(code, version);
    	if (boDef == null) {
    		return null;
    	}
    	
        // 加载主表
        BoTablePo boTable = boTableRepository.getByDefCode(code, version);
        if (boTable == null) {
        	return null;
        }
        // 外链模式
        return getDataObjectModel(boDef, boTable, bizId, alias);
    }
    
    /**
     * 通过数据表及对应id获取模型
     * 
     * @param boDef
     * @param boTable
     * @param bizId
     * @param alias
     * @return
     */
    private DataObjectModel getDataObjectModel(BoDefPo boDef, BoTablePo boTable, String bizId, String alias) {
    	if (BeanUtils.isEmpty(boDef) || BeanUtils.isEmpty(boTable)) {
    		return null;
    	}
    	
        // 获取空模型
        DataObjectModel dataObject = getDataObjectModelByBoDefDefault(boDef);
        try {
            String dbType = this.idataSource.getDbType(alias);
			DbContextHolder.setDataSource(alias, dbType);
            String data = null;
            // 当前租户id
        	boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId()); 
        	if (isTenant) { // 租户信息
        		// 判断时需要判断指定的数据源是否有权限，1、没有权限的用主库进行操作；2、有权限的用租户库管理
    			boolean isAuth = TenantDatasourceUtil.isAuth(alias); // 判断是否有授权
	    		if (jdbctemplate && isAuth) {
	    			data = getJdbcData(boTable, bizId);
	    		} else {
	    			data = getData(boTable, bizId);
	    		}
	    	} else {
	    		if (jdbctemplate && "Y".equals(boTable.getIsExternal())) {
					data = getJdbcData(boTable, bizId);
				} else {
	    			data = getData(boTable, bizId);
	    		}
	    	}
        	
        	dataObject.setData(data);
        	dataObject.setVersion(getDataVersion(data));
        } finally {
        	DbContextHolder.clearDataSource();
		}
        return dataObject;
    }
    
	/**
	 * Outside tenant mode, or without jdbctemplate and authorization of the definition's alias,
	 * delegates straight to BoInstanceJdbcTemplate. Otherwise it first sets the tenant-datasource
	 * flag and the template's local alias, and clears both in finally.
	 */
	public Map<String, List<Object[]>> createRemoveDataObjectSql(String saveMode, String code, Integer version, String[] ids) {
		// 当前租户id
		boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
		if (isTenant) {
			// The definition is looked up only in tenant mode, to learn which datasource alias
			// must be authorized.
			BoDefPo boDefPo = boDefRepository.getByCode(code, version);
			String alias = boDefPo.getDsAlias(); // 表数据源为指定的或者是新增的业务数据使用当前数据源
			boolean isAuth = TenantDatasourceUtil.isAuth(alias); // 判断是否有授权
			if (isTenant && jdbctemplate && isAuth) {
				try {
					TenantContext.setTenantDatasource(true);
					boInstanceJdbcTemplate.setDsAliasLocal(alias);
					return boInstanceJdbcTemplate.createRemoveDataObjectSql(saveMode, code, version, ids);
				} catch (Exception e) {
					throw e;
				} finally {
					TenantContext.clearTenantDatasource();
					boInstanceJdbcTemplate.removeDsAliasLocal();
				}
			} else {
				return boInstanceJdbcTemplate.createRemoveDataObjectSql(saveMode, code, version, ids);
			}
		} else {
			return boInstanceJdbcTemplate.createRemoveDataObjectSql(saveMode, code, version, ids);
		}
	}
	
	@Override
	public DataObjectModel getDataObjectModelWithFilter(String saveMode, String bizId, String code, Integer version, Map<String,Object> extend) {
		if (StringUtil.isBlank(saveMode) || StringUtil.isBlank(bizId)) {
			return null;
		}
		DataObjectModel dataObject = null;
		if ("table".equals(saveMode)) { // 物理表
			dataObject = getDBDataObjectModelWithFilter(code, version, bizId, extend);
		} else if ("instance".equals(saveMode)) { // 业务实例
			dataObject = getInstanceDataObjectModel(code, version, bizId);
		}
		if (BeanUtils.isNotEmpty(dataObject) && !dataObject.isEmpty()) {
			dataObject.setId(bizId);
		}
		return dataObject;
	}
	
	/**
	 * extend must be non-null and modifiable in table mode, because the resolved table and
	 * definition are put into it under "boTable" and "boDef" before any query runs.
	 */
	private DataObjectModel getDBDataObjectModelWithFilter(String code, Integer version, String bizId,
			Map<String, Object> extend) {
		if (StringUtil.isBlank(code) || BeanUtils.isEmpty(version) || StringUtil.isBlank(bizId)) {
			return null;
		}
		BoDefPo boDef = boDefRepository.getByCode(code, version);
		if (boDef == null) {
			return null;
		}

		// 加载主表
		BoTablePo boTable = boTableRepository.getByDefCode(code, version);
		if (boTable == null) {
			return null;
		}
		extend.put("boTable", boTable);
		extend.put("boDef", boDef);

		// External tables go through the datasource-switching reader with the table's own alias;
		// other tables use the current datasource.
		if ("Y".equals(boTable.getIsExternal())) {
			return getDataObjectModelWithFilter(boDef, boTable, bizId, boTable.getDsAlias(), extend);
		} else {
			return getDataObjectModelBy3bWithFilter(boDef, boTable, bizId, extend);
		}
	}

	/**
	 * Mirrors getDataObjectModelBy3b, choosing between the JDBC and MyBatis filter readers with
	 * the same tenant, authorization and isExternal rules.
	 */
	private DataObjectModel getDataObjectModelBy3bWithFilter(BoDefPo boDef, BoTablePo boTable, String bizId,
			Map<String, Object> extend) {
		if (BeanUtils.isEmpty(boDef) || BeanUtils.isEmpty(boTable)) {
			return null;
		}

		// 获取空模型
		DataObjectModel dataObject = getDataObjectModelByBoDefDefault(boDef);

		String data = null;
		// 当前租户id
		boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
		if (isTenant) { // 租户信息
						// 判断时需要判断bo定义上的数据源是否有权限，1、没有权限的用主库进行操作；2、有权限的用租户库管理
			String alias = boDef.getDsAlias(); // 表数据源为指定的或者是新增的业务数据使用当前数据源
			boolean isAuth = TenantDatasourceUtil.isAuth(alias); // 判断是否有授权
			if (jdbctemplate && isAuth) {
				data = getJdbcDataWithFilter(boTable, bizId, extend);
			} else {
				data = getDataWithFilter(boTable, bizId, extend);
			}
		} else {
			if (jdbctemplate && "Y".equals(boTable.getIsExternal())) {
				data = getJdbcDataWithFilter(boTable, bizId, extend);
			} else {
				data = getDataWithFilter(boTable, bizId, extend);
			}
		}

		dataObject.setData(data);
		dataObject.setVersion(getDataVersion(data));

		return dataObject;
	}
	
	/**
	 * Mirrors the alias-switching getDataObjectModel: sets DbContextHolder to alias for the read
	 * and clears it in finally.
	 */
	private DataObjectModel getDataObjectModelWithFilter(BoDefPo boDef, BoTablePo boTable, String bizId, String alias, Map<String,Object> extend) {
		if (BeanUtils.isEmpty(boDef) || BeanUtils.isEmpty(boTable)) {
			return null;
		}
		
		// 获取空模型
		DataObjectModel dataObject = getDataObjectModelByBoDefDefault(boDef);
		try {
			String dbType = this.idataSource.getDbType(alias);
			DbContextHolder.setDataSource(alias, dbType);
			String data = null;
			
			// 当前租户id
			boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId()); // 是否启用多租户
			if (isTenant) { // 租户信息
							// 判断指定数据源是否有权限，1、没有权限的用主库进行操作；2、有权限的用租户库管理
				boolean isAuth = TenantDatasourceUtil.isAuth(alias); // 判断是否有授权
				if (jdbctemplate && isAuth) {
					data = getJdbcDataWithFilter(boTable, bizId, extend);
				} else {
					data = getDataWithFilter(boTable, bizId, extend);
				}
			} else {
				if (jdbctemplate && "Y".equals(boTable.getIsExternal())) {
					data = getJdbcDataWithFilter(boTable, bizId, extend);
				} else {
					data = getDataWithFilter(boTable, bizId, extend);
				}
			}
			
			dataObject.setData(data);
			dataObject.setVersion(getDataVersion(data));
		} finally {
			DbContextHolder.clearDataSource();
		}
		return dataObject;
	}
    
	@SuppressWarnings("unchecked")
	private String getDataWithFilter(BoTablePo boTable, String bizId, Map<String, Object> extend) {
		Map<String, Object> data = getDataWithFilter(boTable, bizId, true, extend);
		if (BeanUtils.isEmpty(data)) {
			return JacksonUtil.toJsonString(MapUtils.EMPTY_MAP);
		}
		// 获取从数据
		getSubDataWithFilter(data, bizId, boTable.getSubTableList(), extend);
		return JacksonUtil.toJsonString(data);
	}
	

	@SuppressWarnings("unchecked")
	private Map<String, Object> getDataWithFilter(BoTablePo boTable, String bizId, boolean isMaster, Map<String, Object> extend) {
		Map<String, Object> map = null;
		String cacheType = createCacheType(boTable);
		// 获取缓存
		if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
			CacheObject cacheObjectType = getCache().get(getCacheName(), getPKString(StringUtil.build("table.", bizId)), true);
			String cacheTypeValue = (String) cacheObjectType.getValue();
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(bizId), true);
			map = (Map<String, Object>) cacheObject.getValue();
			if (cacheType.equals(cacheTypeValue) && null != map) {
				if (logger.isDebugEnabled()) {
					logger.debug("<==Caching==> Return <{}> data from cache level <{}>.", bizId, cacheObject.getLevel());
				}
				return map;
			}
		}
		// 获取数据
		try {
			List<BoColumnPo> boColumnList = boTable.getBoColumnList();
			physicalTableDataHandler.setMybatisNamedParamter();
			SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, isMaster);
			List<?> datas = mybatisTemplateProvider.query(sqlMap.getSql(), sqlMap.getParam());
			if (BeanUtils.isNotEmpty(datas)) {
				map = new HashMap<String,Object>();
				@SuppressWarnings("unchecked")
				Map<String, Object> tempMap = (Map<String, Object>) datas.get(0);
				DataUtil.transferDataMapForKey(boTable.getDsAlias(), tempMap);
				for (BoColumnPo bc : boColumnList) {
					map.put(bc.getAttrCode(), tempMap.get(bc.getName()));
				}
				DataUtil.transferDataMap(boTable.getDsAlias(), map);
			}
			// 设置缓存
			if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
				getCache().set(getCacheName(), getPKString(StringUtil.build("table.", bizId)), cacheType);
				getCache().set(getCacheName(), getPKString(bizId), map);
			}
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getCode(), String.format(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getText(), e.getMessage()), e, new Object[]{e.getMessage()});
		} finally {
			physicalTableDataHandler.removeMybatisNamedParamter();
		}
		return map;
	}
	
	/**
	 * Same recursive traversal as getSubData, passing extend to every sub-table query at each
	 * depth.
	 */
	private void getSubDataWithFilter(Map<String, Object> pdata, String bizId, List<BoTablePo> subTableList, Map<String, Object> extend) {
		if (BeanUtils.isEmpty(subTableList)) {
			return;
		}
		// 获取对应从表的时候有两种情况
		// 1. 根据从表的外键字段直接获取从表的数据
		// 2. 获取不到的话直接使用从表的主键字段对应的主表数据获取从表数据
		String key = null;
		String val = null;
		for (BoTablePo subTable : subTableList) {
			// 获取从表主键
			key = subTable.getPrimayKey().get(0).getAttrCode();
			val = bizId;
			// 获取最新的fk
			if (BeanUtils.isNotEmpty(subTable.getFkRelColumn())) {
				key = subTable.getFkRelColumn().getAttrCode();
				val = MapUtil.getString(pdata, key, bizId);
			}
			// 获取从从表
			List<BoTablePo> subs = subTable.getSubTableList();
			// 获取数据值
			if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
				// 1-1关系
				List<Map<String, Object>> subData = getSubDataWithFilter(subTable, val, extend);
				Map<String, Object> data = BeanUtils.isNotEmpty(subData) ? subData.get(0) : null;
				if (BeanUtils.isEmpty(data)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_MAP);
					continue;
				}
				//获取最新的一对一从表数据的值
				val = (BeanUtils.isNotEmpty(data.get(key)) ? data.get(key).toString() : "");
				getSubDataWithFilter(data, val, subs, extend);
				pdata.put(subTable.getDefCode(), data);
			} else if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
				// 1-n关系
				List<Map<String, Object>> datas = getSubDataWithFilter(subTable, val, extend);
				if (BeanUtils.isEmpty(datas)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_LIST);
					continue;
				}
				for (Map<String, Object> data : datas) {
					if (BeanUtils.isNotEmpty(subs)) {
						Object fkObject = data.get(key);
						if (BeanUtils.isNotEmpty(fkObject)) {
							val = fkObject.toString();
							getSubDataWithFilter(data, val, subs, extend);
						}
					}
				}
				pdata.put(subTable.getDefCode(), datas);
			} else {
				throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(), String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()), subTable.getRelation());
			}
		}
	}

	/**
	 * Differs from getSubData only in passing extend to genSqlMap; it likewise clears
	 * DbContextHolder in finally.
	 */
	private List<Map<String, Object>> getSubDataWithFilter(BoTablePo boTable, String bizId, Map<String, Object> extend) {
		List<BoColumnPo> boColumnList = boTable.getBoColumnList();
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		// 生成SQL
		SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, false, extend);
		try {
			List<?> queryDatas = jdbcTemplateProvider.query(jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), new ColumnMapRowMapper(), sqlMap.getSql(), sqlMap.getParam());
			if (BeanUtils.isNotEmpty(queryDatas)) {
				for (Object object : queryDatas) {
					Map<String, Object> map = new HashMap<String,Object>();
					@SuppressWarnings("unchecked")
					Map<String, Object> tempMap = (Map<String, Object>)object;
					DataUtil.transferDataMapForKey(boTable.getDsAlias(), tempMap);
					for (BoColumnPo bc : boColumnList) {
						map.put(bc.getAttrCode(), tempMap.get(bc.getName()));
					}
					DataUtil.transferDataMap(boTable.getDsAlias(), map);
					datas.add(map);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// 清空指定数据源
			DbContextHolder.clearDataSource();
		}
		return datas;
	}
	
	/**
	 * JDBC counterpart of getDataWithFilter: the master row is read without extend, and sub-table
	 * queries receive it.
	 */
	private String getJdbcDataWithFilter(BoTablePo boTable, String bizId, Map<String, Object> extend) {
		Map<String, Object> data = getJdbcDataWithFilter(boTable, bizId, true, extend);
		if (BeanUtils.isEmpty(data)) {
			return JacksonUtil.toJsonString(MapUtils.EMPTY_MAP);
		}
		// 获取从数据
		getJdbcSubDataWithFilter(data, bizId, boTable.getSubTableList(), extend);
		return JacksonUtil.toJsonString(data);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> getJdbcDataWithFilter(BoTablePo boTable, String bizId, boolean isMaster, Map<String, Object> extend) {
		Map<String, Object> map = null;
		String cacheType = createCacheType(boTable);
		// 获取缓存
		if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
			CacheObject cacheObjectType = getCache().get(getCacheName(), getPKString(StringUtil.build("table.", bizId)), true);
			String cacheTypeValue = (String) cacheObjectType.getValue();
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(bizId), true);
			map = (Map<String, Object>) cacheObject.getValue();
			if (cacheType.equals(cacheTypeValue) && null != map) {
				if (logger.isDebugEnabled()) {
					logger.debug("<==Caching==> Return <{}> data from cache level <{}>.", bizId, cacheObject.getLevel());
				}
				return map;
			}
		}
		// 获取数据
		try {
			List<BoColumnPo> boColumnList = boTable.getBoColumnList();
			SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, isMaster);
			SqlRowSet sqlRowSet = jdbcTemplateProvider.queryForRowSetByPrimary(jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), sqlMap.getSql(), sqlMap.getParam());
			ResultSetWrappingSqlRowSet rswsrs = (ResultSetWrappingSqlRowSet) sqlRowSet;
			while (rswsrs.next()) {
				map = new HashMap<String,Object>();
				ResultSet rs = rswsrs.getResultSet();
				for (BoColumnPo bc : boColumnList) {
					map.put(bc.getAttrCode(), ColumnUtil.getValue(bc, rs));
				}
			}
			// 设置缓存
			if (isCacheOpenning() && !isSkipCache() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(bizId))) {
				getCache().set(getCacheName(), getPKString(StringUtil.build("table.", bizId)), cacheType);
				getCache().set(getCacheName(), getPKString(bizId), map);
			}
		} catch (SQLException e) {
			throw new BaseException(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getCode(), String.format(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getText(), e.getMessage()), e, new Object[]{e.getMessage()});
		} catch (Throwable throwable) {
			throw throwable;
		}
		return map;
	}
	
	/**
	 * Like getJdbcSubData, but extend is handed to genSqlMap when building the sub-table query.
	 */
	private List<Map<String, Object>> getJdbcSubDataWithFilter(BoTablePo boTable, String bizId, Map<String, Object> extend) {
		List<BoColumnPo> boColumnList = boTable.getBoColumnList();
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		// 生成SQL
		SqlMapVo sqlMap = physicalTableDataHandler.genSqlMap(boTable, bizId, false, extend);
		SqlRowSet sqlRowSet = jdbcTemplateProvider.queryForRowSetByPrimary(jdbcTemplateProvider.getJdbcTemplate(sqlMap.getDsAlias()), sqlMap.getSql(), sqlMap.getParam());
		ResultSetWrappingSqlRowSet rswsrs = (ResultSetWrappingSqlRowSet) sqlRowSet;
		while (rswsrs.next()) {
			Map<String, Object> map = new HashMap<String,Object>();
			try {
				ResultSet rs = rswsrs.getResultSet();
				for (BoColumnPo bc : boColumnList) {
					map.put(bc.getAttrCode(), ColumnUtil.getValue(bc, rs));
				}
			} catch (SQLException e) {
				throw new BaseException(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getCode(), String.format(StateEnum.ERROR_FORM_OBTAIN_BO_DATA.getText(), e.getMessage()), e, new Object[]{e.getMessage()});
			}
			datas.add(map);
		}
		return datas;
	}

	/**
	 * Same traversal as getJdbcSubData, passing extend through every level of recursion.
	 */
	private void getJdbcSubDataWithFilter(Map<String, Object> pdata, String bizId, List<BoTablePo> subTableList, Map<String, Object> extend) {
		if (BeanUtils.isEmpty(subTableList)) {
			return;
		}
		// 获取对应从表的时候有两种情况
		// 1. 根据从表的外键字段直接获取从表的数据
		// 2. 获取不到的话直接使用从表的主键字段对应的主表数据获取从表数据
		String key = null;
		String val = null;
		for (BoTablePo subTable : subTableList) {
			// 获取从表主键
			key = subTable.getPrimayKey().get(0).getAttrCode();
			val = bizId;
			// 获取最新的fk
			if (BeanUtils.isNotEmpty(subTable.getFkRelColumn())) {
				key = subTable.getFkRelColumn().getAttrCode();
				// A foreign-key value missing from the parent map falls back to bizId.
				val = MapUtil.getString(pdata, key, bizId);
			}
			// 获取从从表
			List<BoTablePo> subs = subTable.getSubTableList();
			// 获取数据值
			if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
				// 1-1关系
				List<Map<String, Object>> subData = getJdbcSubDataWithFilter(subTable, val, extend);
				Map<String, Object> data = BeanUtils.isNotEmpty(subData) ? subData.get(0) : null;
				if (BeanUtils.isEmpty(data)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_MAP);
					continue;
				}
				//获取最新的一对一从表数据的值
				val = (BeanUtils.isNotEmpty(data.get(key)) ? data.get(key).toString() : "");
				getJdbcSubDataWithFilter(data, val, subs, extend);
				pdata.put(subTable.getDefCode(), data);
			} else if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
				// 1-n关系
				List<Map<String, Object>> datas = getJdbcSubDataWithFilter(subTable, val, extend);
				if (BeanUtils.isEmpty(datas)) {
					pdata.put(subTable.getDefCode(), Collections.EMPTY_LIST);
					continue;
				}
				for (Map<String, Object> data : datas) {
					if (BeanUtils.isNotEmpty(subs)) {
						val = data.get(key).toString();
						getJdbcSubDataWithFilter(data, val, subs, extend);
					}
				}
				pdata.put(subTable.getDefCode(), datas);
			} else {
				throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(), String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()), subTable.getRelation());
			}
		}
	}
}
