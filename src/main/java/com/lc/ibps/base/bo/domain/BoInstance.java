/*
 * Saves and removes business-object data in a generated physical table, in the instance store, or
 * in both. A save first formats the form data, which yields the list of auto-number identifiers it
 * used. It then asks physicalTableDataHandler for SQL per table, groups the statements by SQL text
 * and runs them through mybatisTemplateProvider. Strategy hooks run before and after the write; on
 * failure each identifier in the list is recovered through the identifier service. Removals build
 * their SQL through boInstaneHelper and then evict each id from the cache under several key forms.
 */
package com.lc.ibps.base.bo.domain;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.handler.PhysicalTableDataHandler;
import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.builder.BoInstanceBuilder;
import com.lc.ibps.base.bo.persistence.dao.BoInstanceDao;
import com.lc.ibps.base.bo.persistence.dao.BoInstanceQueryDao;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.bo.strategy.BusinessObjectDataStrategy;
import com.lc.ibps.base.bo.strategy.BusinessObjectDataStrategyFactory;
import com.lc.ibps.base.bo.strategy.FormDataExecutorStrategyFactory;
import com.lc.ibps.base.bo.util.BoTableUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.identifier.api.IIdentifierService;
import com.lc.ibps.identifier.vo.BusinessIdentifierVo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * BO 数据实例
 *
 */
@Transactional
public class BoInstance extends AbstractDomain<String, BoInstancePo> {
	private static final long serialVersionUID = -1127483334642594841L;
	private final static Logger logger = LoggerFactory.getLogger(BoInstance.class);
	private BoInstanceDao boInstanceDao;
	private BoInstanceQueryDao boInstanceQueryDao;
	protected BoInstanceRepository boInstanceRepository;
	protected BoTableRepository boTableRepository;
	private IIdentifierService identityService;
	protected PhysicalTableDataHandler physicalTableDataHandler;
	private MybatisTemplateProvider mybatisTemplateProvider;

	private BoInstaneHelper boInstaneHelper;

	@Autowired
	public void setBoInstanceDao(BoInstanceDao boInstanceDao) {
		this.boInstanceDao = boInstanceDao;
	}

	@Autowired
	public void setBoInstanceQueryDao(BoInstanceQueryDao boInstanceQueryDao) {
		this.boInstanceQueryDao = boInstanceQueryDao;
	}

	@Autowired
	@Lazy
	public void setBoInstanceRepository(BoInstanceRepository boInstanceRepository) {
		this.boInstanceRepository = boInstanceRepository;
	}

	@Autowired
	public void setBoTableRepository(BoTableRepository boTableRepository) {
		this.boTableRepository = boTableRepository;
	}

	/**
	 * Also injected lazily through a proxy; the identifier service is used only by
	 * recoverAutoNumbers.
	 */
	@Autowired
	@Lazy
	public void setIdentityService(IIdentifierService identityService) {
		this.identityService = identityService;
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
	public void setBoInstaneHelper(BoInstaneHelper boInstaneHelper) {
		this.boInstaneHelper = boInstaneHelper;
	}

	@Override
	protected void init() {

	}

	@Override
	public Class<BoInstancePo> getPoClass() {
		return BoInstancePo.class;
	}

	@Override
	protected IDao<String, BoInstancePo> getInternalDao() {
		return this.boInstanceDao;
	}

	@Override
	protected IQueryDao<String, BoInstancePo> getInternalQueryDao() {
		return this.boInstanceQueryDao;
	}

	@Override
	public String getInternalCacheName() {
		// Name of the cache region the base domain class uses for this domain's entries, which the
		// evict override below clears.
		return "ibps.bo";
	}

	/**
	 * @param action
	 * @param model
	 * @param sqls
	 * @param params
	 */
	public void execute(String action, DataObjectModel model, Map<String, List<Object[]>> sqls, Map<String, Object> params) {
		// The strategy is chosen by action name; its before and after hooks wrap the SQL run.
		BusinessObjectDataStrategy strategy = BusinessObjectDataStrategyFactory.get(action);
		try {
			strategy.before(model);
			execute(sqls);
			strategy.after(model);

			// Runs only after the SQL succeeded, with params holding a String[] under "ids"; each
			// id is then evicted under all its key forms.
			if (("remove".equals(action) || "removeLogic".equals(action)) && BeanUtils.isNotEmpty(params) && isCacheOpenning()) {
				String[] ids = (String[]) params.get("ids");
				for (String id : ids) {
					evict(id);
				}
			}
		} catch (Exception e) {
			// The exception goes to the strategy's failure hook and is not rethrown here, so the
			// caller sees it only if that hook throws.
			strategy.failure(model, e);
		}
	}

	/**
	 * @param models
	 * @param sqls
	 */
	public void executeUpload(List<DataObjectModel> models, Map<String, List<Object[]>> sqls) {
		// Batch variant for uploads: the "saveUpload" strategy gets a null single model and the
		// whole model list instead.
		BusinessObjectDataStrategy strategy = BusinessObjectDataStrategyFactory.get("saveUpload");
		try {
			strategy.before(null, models);
			execute(sqls);
			strategy.after(null, models);
		} catch (Exception e) {
			strategy.failure(null, e, models);
		}
	}

	/**
	 * @param sqls
	 */
	public void execute(Map<String, List<Object[]>> sqls) {
		if (logger.isDebugEnabled()) {
			logger.debug("sqls => {}", sqls);
		}
		// Each map key is one SQL statement and each Object[] in its list is one set of bind
		// values for it.
		mybatisTemplateProvider.execute(sqls);
	}

	/**
	 * 保存数据对象(单个或多个)
	 * 
	 * @param saveMode
	 * @param dataObjects
	 */
	public void saveDataObjectModel(String saveMode, DataObjectModel... dataObjects) {
		// Each model is saved on its own; the per-model results are discarded.
		for (DataObjectModel dataObject : dataObjects) {
			saveDataObjectModel(saveMode, dataObject);
		}
	}

	/**
	 * 保存数据对象。
	 * 
	 * @param saveMode
	 *            存储位置
	 * @param dataObject
	 *            数据对象
	 * @return
	 */
	public BoResultVo saveDataObjectModel(String saveMode, DataObjectModel dataObject) {
		// Stays null for an empty model and for a save mode other than table, instance or all
		// (compared ignoring case); the ES sync call further down still runs for any unknown mode.
		BoResultVo boResult = null;
		if (BeanUtils.isEmpty(dataObject)) {
			return boResult;
		}
		if ("table".equalsIgnoreCase(saveMode)) { // 保存到物理数据库中
			boResult = saveBoData2Table(dataObject);
		} else if ("instance".equalsIgnoreCase(saveMode)) { // 保持到instance中
			boResult = saveBoData2Instance(dataObject);

		} else if ("all".equalsIgnoreCase(saveMode)) {
			// Both targets are written, table first. A new model takes the table row's id for its
			// instance; the caller gets the instance result with its mode overwritten to "all".
			boResult = saveBoData2Table(dataObject);
			if (BeanUtils.isEmpty(dataObject.getId())) {
				dataObject.setId(boResult.getResultId());
			}
			boResult = saveBoData2Instance(dataObject);
			boResult.setSaveMode(saveMode);
		}
		// 同步查询索引ES
		FormDataExecutorStrategyFactory.get().isOpenEsSyncOnline(dataObject.getFormOptions());
		return boResult;
	}

	/**
	 * 生成保存数据SQL 的Map
	 * 
	 * @param saveMode
	 * @param dataObject
	 * @return
	 */
	public Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> createSaveBoData2TableSql(String saveMode, DataObjectModel dataObject) {
		// Builds the table SQL without running it and returns the identifier list with it; the
		// inner pair is null when the handler produced no statements.
		if (BeanUtils.isEmpty(dataObject)) {
			return null;
		}

		List<String> list = formatFormData(dataObject);

		Pair<SqlMapVo, Map<String, List<Object[]>>> second = createSaveBoData2TableSql(list, dataObject);

		return Pair.of(list, second);
	}

	/**
	 * 保存到物理数据库。
	 * 
	 * @param dataObject
	 *            DataObject 数据
	 */
	private BoResultVo saveBoData2Table(DataObjectModel dataObject) {
		BoResultVo boResult = new BoResultVo();
		boResult.setSaveMode("table");
		// The identifier list is kept so the auto numbers can be recovered if the write fails.
		List<String> list = formatFormData(dataObject);

		Pair<SqlMapVo, Map<String, List<Object[]>>> pair = createSaveBoData2TableSql(list, dataObject);
		// No statements are left to run, e.g. when an auto-increment insert already ran alone.
		if (pair == null) {
			pair = Pair.of(null, null);
		}

		// Strategy hooks wrap the write here because the overload called below, which takes the
		// raw data string, has none of its own.
		BusinessObjectDataStrategy strategy = BusinessObjectDataStrategyFactory.get("save");
		try {
			strategy.before(dataObject);
			saveBoData2Table(dataObject.getData(), list, pair.getSecond());
			strategy.after(dataObject);
		} catch (Exception e) {
			throw e;
		}
		// The op and result id come from the main-table statement when there is one; otherwise the
		// result defaults to "add" and the model's own id.
		boResult.setOp(BeanUtils.isNotEmpty(pair.getFirst()) ? pair.getFirst().getOp() : "add");
		boResult.setResultId(BeanUtils.isNotEmpty(pair.getFirst()) ? pair.getFirst().getMainKey() : dataObject.getId());
		boResult.setBoDef(dataObject.getBoDef());
		boResult.setDataObject(dataObject);
		return boResult;
	}

	public Pair<SqlMapVo, Map<String, List<Object[]>>> createSaveBoData2TableSql(List<String> list, DataObjectModel dataObject) {
		try {
			// Mutable map of instance data keyed by BO code; a new record gets its primary key
			// written into it below.
			Map<String, Object> instDataMap = dataObject.instData2Map();
			BoDefPo boDef = dataObject.getBoDef();

			// 获取当前数据源
			if (logger.isDebugEnabled()) {
				logger.debug("datasource => {}", DbContextHolder.getDataSource());
			}

			// The lookup runs between setForUpdate and removeForUpdate on the repository.
			boTableRepository.setForUpdate();
			BoTablePo boTable = boTableRepository.getByDefCodeForCache(boDef.getCode(), boDef.getVersion());
			boTableRepository.removeForUpdate();

			if (BeanUtils.isEmpty(boTable)) {
				throw new BaseException(StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.getCode(), StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.getText());
			}

			// 去掉不存在在PO中的字段
			filterTableColumn(boTable, boDef);
			// Only the first primary-key column is used; its value is read by a dotted path, e.g.
			// code "order" and key "id" give "order.id".
			String pkColumn = parsePkColumn(boTable);
			String pkCol = StringUtil.build(boDef.getCode(), ".", pkColumn);
			String id = dataObject.getString(pkCol);

			if (logger.isDebugEnabled()) {
				logger.debug("sql create id = {}, data = {}", id, instDataMap);
			}
			List<SqlMapVo> sqlMaps = null;
			String action = "add";
			// Tenant, user, ip, version and data status travel to the SQL generator alongside the
			// row data.
			Map<String, Object> extAttr = new HashMap<String, Object>();
			extAttr.put("tenantId", dataObject.getTenantId());
			extAttr.put("userId", dataObject.getCurUserId());
			extAttr.put("ip", dataObject.getOptIp());
			extAttr.put("version", dataObject.getVersion());
			extAttr.put("dataStatus", dataObject.getDataStatus());
			// A blank key means a new record: the main-table map is created if absent and given
			// the model id as its key, and that id is recorded as transaction data under the cache
			// name.
			if (StringUtil.isBlank(id)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) instDataMap.get(boDef.getCode());
				if (BeanUtils.isEmpty(map)) {
					map = new HashMap<String, Object>();
					instDataMap.put(boDef.getCode(), map);
				}
				// put 会覆盖的
				map.put(pkColumn, dataObject.getId());
				// 事务添加新增记录
				TransactionHelper.addTransactionData(getCacheName(), getPKString(dataObject.getId()));
			} else {
				// An explicit operation mode decides the action; without one the id is recorded as
				// transaction data and the action becomes "upd" only when the table already holds
				// a row with that id.
				String operationMode = dataObject.getOperationMode();
				if ("add".equalsIgnoreCase(operationMode)) {
					action = "add";
				} else if ("update".equalsIgnoreCase(operationMode)) {
					action = "upd";
				} else {
					// 事务添加新增记录
					TransactionHelper.addTransactionData(getCacheName(), getPKString(id));

					boolean hasData = boInstanceRepository.hasData("table", id, boDef.getCode(), boDef.getVersion());
					if (hasData) {
						action = "upd";
					}
				}
			}
			// The handler is switched to named-parameter SQL for genSqlMap; the finally block
			// switches it back whatever the outcome.
			physicalTableDataHandler.setMybatisNamedParamter();
			sqlMaps = physicalTableDataHandler.genSqlMap(boTable, instDataMap, action, extAttr);

			// No statements means nothing to run, and callers treat the null result as an empty
			// save.
			if (!BeanUtils.isNotEmpty(sqlMaps)) {
				return null;
			}
			// sql=[key=mainKey,sql=sql语句,param=[参数(可变参数),]]
			SqlMapVo mainVo = null;
			// Insertion order keeps the statements in the order the handler produced them;
			// statements with identical SQL text share one key, so two child rows with the same
			// insert become one entry with two parameter arrays, the first list being extended in
			// place.
			Map<String, List<Object[]>> sqls = new LinkedHashMap<String, List<Object[]>>(16);
			for (SqlMapVo sqlMap : sqlMaps) {
				// The main statement's op is set to "add" and switched to "upd" only below, so
				// with caching off an update still reports "add".
				if (sqlMap.isMain()) {
					sqlMap.setOp("add");
					mainVo = sqlMap;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("=====> sql={}, params={}", sqlMap.getSql(), Arrays.toString(sqlMap.getParams().get(0)));
				}
				String pk = sqlMap.getMainKey();
				// 如果开启二级缓存，并且操作为update，则删除它
				if ("upd".equals(action) && isCacheOpenning() && StringUtil.isNotBlank(pk)) {
					if (sqlMap.isMain()) {
						sqlMap.setOp("upd");
					}
					evict(pk);
					if (logger.isDebugEnabled()) {
						logger.debug("<==Caching==> Evicting <{}> data from cache...", pk);
					}
				}

				List<Object[]> params = sqls.get(sqlMap.getSql());
				if (BeanUtils.isEmpty(params)) {
					params = sqlMap.getParams();
				} else {
					params.addAll(sqlMap.getParams());
				}
				sqls.put(sqlMap.getSql(), params);
			}
			return Pair.of(mainVo, sqls);
		} catch (Exception e) {
			throw e;
		} finally {
			physicalTableDataHandler.removeMybatisNamedParamter();
		}
	}

	/**
	 * Fails fast with an error code when the table definition or its primary-key list is empty.
	 */
	protected String parsePkColumn(BoTablePo boTable) {
		if (BeanUtils.isEmpty(boTable)) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_TABLE_DEFINED_NULL.getCode(), StateEnum.ERROR_FORM_BO_TABLE_DEFINED_NULL.getText());
		}
		final List<Column> pks = boTable.getPrimayKey();
		if (BeanUtils.isEmpty(pks)) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_PRIMARY_KEY_ATTRIBUTE_NULL.getCode(), StateEnum.ERROR_FORM_BO_PRIMARY_KEY_ATTRIBUTE_NULL.getText());
		}
		// 取第一个主键
		return pks.get(0).getAttrCode();
	}

	/**
	 * On failure the auto numbers are recovered before the strategy's failure hook runs, and the
	 * exception is rethrown; if recovery itself fails, its exception propagates instead.
	 */
	public void saveBoData2Table(DataObjectModel model, List<String> list, Map<String, List<Object[]>> sqls) {
		BusinessObjectDataStrategy strategy = BusinessObjectDataStrategyFactory.get("save");
		try {
			strategy.before(model);
			// 执行插入或更新
			execute(sqls);
			strategy.after(model);
		} catch (Exception e) {
			recoverAutoNumbers(list, model.getData());
			strategy.failure(model, e);
			throw e;
		}
	}

	/**
	 * Same write and recovery without strategy hooks, for callers that run the hooks themselves.
	 */
	public void saveBoData2Table(String data, List<String> list, Map<String, List<Object[]>> sqls) {
		try {
			// 执行插入或更新
			execute(sqls);
		} catch (Exception e) {
			recoverAutoNumbers(list, data);
			throw e;
		}
	}

	/**
	 * 格式化表单数据。
	 * 
	 * @param dataObject
	 * @return
	 */
	public List<String> formatFormData(DataObjectModel dataObject) {
		// Only the second element of the executor's result, the identifier list, is returned; the
		// first is discarded.
		return FormDataExecutorStrategyFactory.get().execute(dataObject).getSecond();
	}

	/**
	 * 保存到Instance 数据表记录中。
	 * 
	 * @param dataObject
	 */
	private BoResultVo saveBoData2Instance(DataObjectModel dataObject) {
		BoResultVo boResult = new BoResultVo();
		boResult.setSaveMode("instance");
		String defId = dataObject.getDefId();
		BoDefPo boDef = dataObject.getBoDef();

		// The definition id falls back to the BO definition's own id; with neither set the save is
		// refused with an error code.
		if (BeanUtils.isEmpty(defId)) {
			defId = boDef.getId();
			if (BeanUtils.isEmpty(defId)) {
				throw new BaseException(StateEnum.ERROR_FORM_BO_BEFORE_SAVING_DATAOBJECT_PUBLISH_BODEF.getCode(), StateEnum.ERROR_FORM_BO_BEFORE_SAVING_DATAOBJECT_PUBLISH_BODEF.getText());
			}
			dataObject.setDefId(defId);
		}

		List<String> list = formatFormData(dataObject);

		try {
			BoInstancePo instance = null;
			String instanceId = dataObject.getId();
			// A model without id gets a new unique id and creation time and is inserted; the id is
			// written back onto the model, which saveDataObjectModel relies on for its result.
			if (BeanUtils.isEmpty(instanceId)) {
				// 创建
				String id = UniqueIdUtil.getId();
				dataObject.setId(id);
				dataObject.setCreateTime(new Date());
				instance = BoInstanceBuilder.build(dataObject);
				this.create(instance);
				boResult.setAction("add");
			} else {
				// 更新
				instance = BoInstanceBuilder.build(dataObject);
				BoInstancePo data = boInstanceRepository.get(instanceId);
				// An id that is not found in the repository is inserted rather than failing as a
				// missing update.
				if (BeanUtils.isEmpty(data)) {// 不存在则新建
					this.create(instance);
					boResult.setAction("add");
				} else {
					// Creation time and creator are copied from the stored record when the rebuilt
					// one lacks them, so an update keeps the original values.
					if (instance.getCreateTime() == null) {
						instance.setCreateTime(data.getCreateTime());
					}
					if (instance.getCreateBy() == null) {
						instance.setCreateBy(data.getCreateBy());
					}
					this.update(instance);
					boResult.setAction("upd");
				}
			}
		} catch (Exception e) {
			// Recovers the auto numbers taken during formatting, then rethrows the original error.
			recoverAutoNumbers(list, dataObject.getData());
			throw e;
		}
		boResult.setResultId(dataObject.getId());
		boResult.setBoDef(boDef);
		boResult.setDataObject(dataObject);
		return boResult;
	}

	/**
	 * <pre>
	 * 	提供默认的方法，用于处理事务失败方案。
	 * </pre>
	 * 
	 * @param list
	 */
	protected void recoverAutoNumbers(List<String> list, String data) {
		// Stops at the first identifier whose recovery fails and throws its state and cause;
		// identifiers before it stay recovered.
		if (BeanUtils.isEmpty(list)) {
			return;
		}
		for (String identity : list) {
			APIResult<?> result = identityService.recoverByAliasParams(new BusinessIdentifierVo(identity, data));
			if (!result.isSuccess()) {
				throw new NotRequiredI18nException(result.getState(), result.getCause());
			}
		}
	}

	protected void filterTableColumn(BoTablePo boTable, BoDefPo boDef) {
		BoTableUtil.filterTableColumn(boTable, boDef);
	}

	/**
	 * 删除。
	 * 
	 * @param saveMode
	 *            存储位置
	 * @param code
	 *            实体编码
	 * @param version
	 *            版本号
	 * @param ids
	 *            主键
	 */
	public void removeDataObject(String saveMode, String code, Integer version, String[] ids) {
		// The "all" mode removes table rows first and then instance records with the same ids; any
		// other mode does nothing.
		if ("table".equalsIgnoreCase(saveMode)) { // 从物理表中删除
			removeBoDataFromTable(code, version, ids);
		} else if ("instance".equalsIgnoreCase(saveMode)) { // 从instance中删除
			this.deleteByIds(ids);
		} else if ("all".equalsIgnoreCase(saveMode)) {
			removeBoDataFromTable(code, version, ids);
			this.deleteByIds(ids);
		}
	}

	/**
	 * 删除。
	 * 
	 * @param saveMode
	 *            存储位置
	 * @param code
	 *            实体编码
	 * @param version
	 *            版本号
	 * @param ids
	 *            主键
	 */
	public void removeDataObjectByLogic(String saveMode, String code, Integer version, String[] ids, boolean isOpenEsSyncOnline) {
		// The helper builds the logical-removal SQL for the given mode; every id is evicted
		// afterwards, whether or not caching is on.
		Map<String, List<Object[]>> sqls = boInstaneHelper.createRemoveDataObjectByLogicSql(saveMode, code, version, ids, isOpenEsSyncOnline);

		execute(sqls);
		for (String id : ids) {
			evict(id);
		}
	}

	private void removeBoDataFromTable(String code, Integer version, String[] ids) {
		// An empty version falls back to 1 before the table definition is looked up.
		if (BeanUtils.isEmpty(version)) {
			version = 1;
		}
		BoTablePo boTable = getBoTable(code, version);
		removeBoDataFromTable(code, version, ids, boTable);
	}

	private void removeBoDataFromTable(String code, Integer version, String[] ids, BoTablePo boTable) {
		this.removeBoDataFromTableInner("del", code, version, ids, boTable);
	}

	private void removeBoDataFromTableInner(String saveDatabaseMode, String code, Integer version, String[] ids, BoTablePo boTable) {
		try {
			// The mode string "del" from the caller selects the delete SQL; eviction runs only
			// after the statements have executed.
			Map<String, List<Object[]>> sqls = boInstaneHelper.createRemoveBoDataFromTableSql(saveDatabaseMode, code, version, ids, boTable);
			execute(sqls);
			for (String id : ids) {
				evict(id);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 获取BoTable
	 * 
	 * @param code
	 * @param version
	 * @return
	 */
	public BoTablePo getBoTable(String code, Integer version) {
		// Uses getByDefCode, not the cached lookup the save path uses, and throws the same error
		// code when no physical table exists.
		boTableRepository.setForUpdate();
		BoTablePo boTable = boTableRepository.getByDefCode(code, version);
		boTableRepository.removeForUpdate();
		if (BeanUtils.isEmpty(boTable)) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.getCode(), StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.getText());
		}
		return boTable;
	}

	/* 删除各类缓存 */
	@Override
	public void evict(String pk) {
		// Clears the plain key and three prefixed forms, e.g. pk "42" clears "42", "table.42",
		// "list.type.42" and "list.42".
		super.evict(pk);
		super.evict(StringUtil.build("table.", pk));
		super.evict(StringUtil.build("list.type.", pk));
		super.evict(StringUtil.build("list.", pk));
	}

}
