/*
 * Manages business object definitions and the data hanging off each one: attributes,
 * attribute-column rows, parent/sub relations, generated tables and scheduled sync jobs. It saves,
 * versions, deploys, deletes, copies and imports these definitions. save picks saveObject or
 * saveOut by bo type, and these choose between create, update and deploy. Each of those writes the
 * row through the superclass and then rewrites attributes and sub relations, recursing into sub
 * definitions. Three ThreadLocals carry the root's save type and table flags through that
 * recursion and are cleared when save returns. Deploy keeps the old row as a non-main version and
 * inserts a new row at the highest version plus one. Imports parse XML files, create definitions
 * with unique-code validation suspended, then rebuild relation paths from codes into the new ids.
 */
package com.lc.ibps.base.bo.domain;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.bo.constants.BoState;
import com.lc.ibps.api.bo.constants.BoType;
import com.lc.ibps.api.bo.service.IBoFormService;
import com.lc.ibps.base.bo.constants.BoStatus;
import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.bo.constants.SaveType;
import com.lc.ibps.base.bo.persistence.dao.BoDefDao;
import com.lc.ibps.base.bo.persistence.dao.BoDefQueryDao;
import com.lc.ibps.base.bo.persistence.entity.BoAttrColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.persistence.vo.BoDefImpExpVo;
import com.lc.ibps.base.bo.repository.BoDefRelRepository;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.bo.strategy.BoDefIepStrategy;
import com.lc.ibps.base.bo.util.BoDefUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.mongodb.utils.MongodbUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.common.quartz.vo.JobDetailVo;
import com.lc.ibps.timer.api.IJobService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BoDef extends AbstractDomain<String, BoDefPo> {

	private static final long serialVersionUID = -7237276636373153306L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BoDef.class);
	
	/**
	 * Values for rmType in delete: only "all" removes every version sharing the code; any other
	 * value, "single" included, removes just the given id.
	 */
	public static final String DELETE_ALL_VERSION = "all";
	public static final String DELETE_CURR_VERSION = "single";
	
	/**
	 * True while the root being saved is of type object. Only save sets it, so calls made outside
	 * save (import, copy) see null here.
	 */
	private ThreadLocal<Boolean> isObjectLocal = new ThreadLocal<Boolean>();
	/**
	 * True when an object root arrived with isCreateTable "Y", and always true for an out root.
	 * Sub handling reads it to decide whether a sub needs its own genBoTable.
	 */
	private ThreadLocal<Boolean> isCreateTableLocal = new ThreadLocal<Boolean>();
	/**
	 * Root save type, read by saveObject and updateSubBoFromExist to choose deploy or update. When
	 * null, as in imports, every existing sub is updated in place.
	 */
	private ThreadLocal<String> saveTypeLocal = new ThreadLocal<String>();
	
	
	private BoDefDao boDefDao;
	private BoDefQueryDao boDefQueryDao;
	private BoDefRelRepository boDefRelRepository;
	private BoDefRepository boDefRepository;
	private BoTableRepository boTableRepository;
	
	
	
	private IBoFormService boFormService;
	private BoDefIepStrategy iepStrategy;
	
	private BoTable boTable;
	private BoAttribute boAttribute;
	private BoDefRel boDefRel;
	private BoAttrColumn boAttrColumn;
	
	private IDataSource iDataSource;
	
	private IJobService jobService;
	
	/**
	 * Used only by delete, to drop the MongoDB collection named after the business table.
	 */
	private MongoTemplate mongoTemplate;
	/**
	 * 业务对象定时任务服务URL
	 */
	@Value("${com.lc.ibps.form.bo.job.service.url:/ibps/business/v3/data/template/sync/bo}")
	private String serviceUrl;
	/**
	 * 连接超时,默认30秒
	 */
	@Value("${com.lc.ibps.form.bo.job.timeout.connect:30}")
	private Integer connectTimeout;
	/**
	 * 读取超时,默认3600秒
	 */
	@Value("${com.lc.ibps.form.bo.job.timeout.socket:3600}")
	private Integer socketTimeout;
	
	@Autowired
	public void setBoDefDao(BoDefDao boDefDao) {
		this.boDefDao = boDefDao;
	}

	@Autowired
	public void setBoDefQueryDao(BoDefQueryDao boDefQueryDao) {
		this.boDefQueryDao = boDefQueryDao;
	}
	
	@Autowired
	public void setBoDefRelRepository(BoDefRelRepository boDefRelRepository) {
		this.boDefRelRepository = boDefRelRepository;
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
	public void setBoFormService(IBoFormService boFormService) {
		this.boFormService = boFormService;
	}

	@Autowired
	public void setIepStrategy(BoDefIepStrategy iepStrategy) {
		this.iepStrategy = iepStrategy;
	}

	@Autowired
	public void setBoTable(BoTable boTable) {
		this.boTable = boTable;
	}

	@Autowired
	public void setBoAttribute(BoAttribute boAttribute) {
		this.boAttribute = boAttribute;
	}

	@Autowired
	public void setBoDefRel(BoDefRel boDefRel) {
		this.boDefRel = boDefRel;
	}
	
	@Autowired
	public void setBoAttrColumn(BoAttrColumn boAttrColumn) {
		this.boAttrColumn = boAttrColumn;
	}
	
	@Autowired
	public void setiDataSource(IDataSource iDataSource) {
		this.iDataSource = iDataSource;
	}
	
	@Autowired
	public void setJobService(IJobService jobService) {
		this.jobService = jobService;
	}
	
	@Autowired
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	/**
	 * Registers uniqueness on the code_ column for inserts and updates. Both checks go through
	 * existInDBExecution, so callers that must reuse a code (deploy, import) have to switch
	 * validation off around their create.
	 */
	@Override
	protected void init() {
		DefaultColumn codeColumn = new DefaultColumn("code", "code_", "编码");
		UniquePropertyValidation validation = new UniquePropertyValidation(this.getClass(), new Column[]{codeColumn});
		this.getDao().uniquePropertyValidator().setValidation(validation);
		this.getDao().uniquePropertyValidator().setRepository(boDefRepository);
		((UniquePropertyValidator)this.getDao().uniquePropertyValidator()).setExistInDBExecutionForInsert(this.existInDBExecution);
		((UniquePropertyValidator)this.getDao().uniquePropertyValidator()).setExistInDBExecutionForUpdate(this.existInDBExecution);
	}
	
	/**
	 * Expects a map whose "data" entry is a BoDefPo. An empty map or a missing entry returns
	 * (false, "") and counts as no clash. Otherwise the repository's skip-cache flag is set around
	 * isExistsOfPair.
	 */
	private transient Function<Object, Pair<Boolean, Object>> existInDBExecution = map -> {
		if (BeanUtils.isEmpty(map)) {
			return Pair.of(false, "");
		}
		Map<String, Object> realMap = (Map<String, Object>) map;
		Object po = realMap.get("data");
		
		if (BeanUtils.isEmpty(po)) {
			return Pair.of(false, "");
		}
		BoDefPo boDefPo = (BoDefPo) po;
		this.boDefRepository.setSkipCache();
		Pair<Boolean, Object> succ = this.boDefRepository.isExistsOfPair(boDefPo);
		this.boDefRepository.removeSkipCache();
		
		return succ;
	};
	
	@Override
	public Class<BoDefPo> getPoClass() {
		return BoDefPo.class;
	}

	@Override
	protected IDao<String, BoDefPo> getInternalDao() {
		return boDefDao;
	}

	@Override
	protected IQueryDao<String, BoDefPo> getInternalQueryDao() {
		return boDefQueryDao;
	}

	/**
	 * Loader for the cache layer. getByDefId returns a definition whose attrList is filled, which
	 * is what validateAttr relies on when it re-reads stored versions.
	 */
	private transient Function<String,BoDefPo> functionGet = new Function<String, BoDefPo>(){
		@Override
		public BoDefPo apply(String t) {
			return boDefRepository.getByDefId(t);
		}
	};
	
	@Override
	protected Function<String,BoDefPo> getInternalFunctionGet() {
		// Registers the loader with the base class on every call, and then returns that same
		// instance.
		setFunctionGet(functionGet);
		return functionGet;
	}
	
	@Override
	public String getInternalCacheName() {
		// Cache region used by deleteByCode when it evicts the code-keyed and id-keyed entries.
		return "ibps.bo";
	}
	
	@Override
	public void save(BoDefPo boDefPo) {
		try{
			// Set before the branch so the recursion into sub definitions can read the save type.
			// The finally block clears it along with the other two ThreadLocals, so a pooled
			// thread never carries these values into the next request.
			saveTypeLocal.set(boDefPo.getSaveType());
			String boType = boDefPo.getBoType();
			if (BoType.OBJECT.getValue().equals(boType)){
				isObjectLocal.set(true);
				isCreateTableLocal.set("Y".equals(boDefPo.getIsCreateTable()));
				saveObject(boDefPo);
			} else
			if (BoType.OUT.getValue().equals(boType)){
				isObjectLocal.set(false);
				// An out root always ends in genBoTable inside saveOut, so subs are treated as
				// though the root table already exists.
				isCreateTableLocal.set(true);
				saveOut(boDefPo);
			} else{
				// An unsupported type still reaches saveJob and updateForm below, but no
				// definition row is written.
				LOGGER.warn("Bo type [{}] is not supported.", boType);
			}
			
			// Runs after the save because deploy can change the version, and that version is part
			// of the job's service URL.
			saveJob(boDefPo);
			this.boFormService.updateForm(boDefPo);
		}catch(Exception e){
			throw e;
		}finally{
			saveTypeLocal.remove();
			isObjectLocal.remove();
			isCreateTableLocal.remove();
		}
	}
	
	/**
	 * Only the import that takes no type id calls this, once for each imported definition.
	 */
	private void saveJobs(BoDefImpExpVo vo){
		List<BoDefPo> bos = vo.getBoDefList();
		for (BoDefPo boDefPo : bos) {
			saveJob(boDefPo);
		}
	}
	
	/**
	 * Reads the options JSON. A job is created or replaced only when mongodb_storage is "Y",
	 * delayed is "Y", delayed_time is "fixed_time" and fixed_time is not blank. The job is removed
	 * when storage is "N", when delayed is "N", or when delayed_time is "relative_time". Any other
	 * combination, such as a missing mongodb_storage, leaves the existing job as it is.
	 */
	private void saveJob(BoDefPo boDefPo){
		String mode = JacksonUtil.getString(boDefPo.getOptions(), "mongodb_storage");
		String delayed = JacksonUtil.getString(boDefPo.getOptions(), "delayed");
		String delayedTime = JacksonUtil.getString(boDefPo.getOptions(), "delayed_time");
		String fixedTime = JacksonUtil.getString(boDefPo.getOptions(), "fixed_time");
		// The name depends on the code alone, so every version of a definition shares a single job
		// in group "form". For example, code "order" gives "Bo_Job_order".
		String jobName = StringUtil.build("Bo_Job_", boDefPo.getCode());
		if ("Y".equals(mode) && "Y".equals(delayed) && "fixed_time".equals(delayedTime) && StringUtil.isNotBlank(fixedTime)){
			JobDetailVo jobVo = new JobDetailVo();
			jobVo.setGroup("form");
			jobVo.setJobClass("com.lc.ibps.cloud.timer.job.RevokeServiceJob");
			jobVo.setJobName(jobName);
			jobVo.setDescription(StringUtil.build("业务对象【", boDefPo.getName(), "】的定时任务"));
			
			Map<String, Object> jobDataMap = new HashMap<>();
			// For example, code "order" at version 3 gives serviceUrl followed by
			// "?boCode=order&boVersion=3". This is how the job knows which version to sync.
			jobDataMap.put("service-url", StringUtil.build(serviceUrl, "?boCode=", boDefPo.getCode(), "&boVersion=", boDefPo.getVersion()));
			jobDataMap.put("connect-timeout", connectTimeout);
			jobDataMap.put("socket-timeout", socketTimeout);
			jobVo.setJobDataMap(jobDataMap);
			
			// The trigger settings travel inside the job data: type 3, the fixed_time value as
			// timeInterval, and the current tenant id serialized to JSON.
			jobDataMap.put("triggerName", jobVo.getJobName());
			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put("type", 3);
			dataMap.put("timeInterval", fixedTime);
			Map<String, Object> triggerJobDataMap = new HashMap<>();
			triggerJobDataMap.put("tenantId", TenantContext.getCurrentTenantId());
			dataMap.put("jobDataMap", JacksonUtil.toJsonString(triggerJobDataMap));
			jobDataMap.put("dataMap", dataMap);
			
			jobService.saveJobAndTrigger(jobVo);
		}else if ("N".equals(mode) || ("Y".equals(mode) && "N".equals(delayed))
				|| ("Y".equals(mode) && "Y".equals(delayed) && "relative_time".equals(delayedTime))){
			jobService.remove(new String[] {jobName}, new String[] {"form"});
		}
	}
	
	
	/**
	 * Uses the same name and group scheme as saveJob, so it removes whatever job that method
	 * registered for this code.
	 */
	private void removeJob(String code){
		String jobName = StringUtil.build("Bo_Job_", code);
		jobService.remove(new String[] {jobName}, new String[] {"form"});
	}
	
	/**
	 * For an existing id, the stored row supplies createBy, version, boType, typeId, isMain and
	 * isCreateTable, so the caller cannot change them here. The state becomes EXIST and the path
	 * starts at the definition's own id. With no stored row, the definition is created as a main
	 * root with a new id. In either case the table is generated afterwards.
	 */
	private void saveOut(BoDefPo po){
		BoDefPo oldBoDef = null;
		if (po.getId()!=null){
			oldBoDef = boDefRepository.get(po.getId());
		}
		if (oldBoDef!=null){
			po.setIsCreateTable(oldBoDef.getIsCreateTable());
			po.setCreateBy(oldBoDef.getCreateBy());
			po.setVersion(oldBoDef.getVersion());
			po.setBoType(oldBoDef.getBoType());
			po.setTypeId(oldBoDef.getTypeId());
			po.setState(BoState.EXIST.getValue());
			po.setIsMain(oldBoDef.getIsMain());
			po.setPath(po.getId());
			String parentPath = po.getId();
			String tempSaveType = po.getSaveType();
			saveTypeLocal.set(tempSaveType);
			// Deploy keeps the stored row and inserts a new one. For example, stored id A gets new
			// id B, the path becomes "B", and deploy(true, A, "B", po) runs.
			if (SaveType.DEPLOY.value().equals(tempSaveType)){
				String defId = po.getId();
				po.setId(UniqueIdUtil.getId());
				parentPath = po.getId();
				po.setPath(parentPath);
				deploy(true, defId, parentPath, po);
			} else{
				update(parentPath, po);
			}
		} else{
			po.setId(UniqueIdUtil.getId());
			po.setIsMain("Y");
			po.setState(BoState.EXIST.getValue());
			po.setPath(po.getId());
			create(po.getId(), po);
		}
		//生成数据表
		genBoTable(po);
	}
	
	/**
	 * Same field carry-over as saveOut, plus createTime. The difference is that a table is
	 * generated only for an existing definition whose stored isCreateTable is "Y". A brand-new
	 * object never gets a table here, whatever flag it arrived with.
	 */
	private void saveObject(BoDefPo po){
		BoDefPo oldBoDef = null;
		if (po.getId()!=null){
			oldBoDef = boDefRepository.get(po.getId());
		}
		if (oldBoDef!=null){
			po.setIsCreateTable(oldBoDef.getIsCreateTable());
			po.setCreateBy(oldBoDef.getCreateBy());
			po.setCreateTime(oldBoDef.getCreateTime());
			po.setVersion(oldBoDef.getVersion());
			po.setBoType(oldBoDef.getBoType());
			po.setTypeId(oldBoDef.getTypeId());
			po.setState(BoState.EXIST.getValue());
			po.setIsMain(oldBoDef.getIsMain());
			po.setPath(po.getId());
			String parentPath = po.getId() ;
			// Reads the ThreadLocal rather than po.getSaveType(). Both carry the root's save type
			// because save set it from this very po.
			if (SaveType.DEPLOY.value().equals(saveTypeLocal.get())){
				String defId = po.getId();
				po.setId(UniqueIdUtil.getId());
				parentPath = po.getId();
				po.setPath(parentPath);
				deploy(true, defId, parentPath, po);
			} else{
				update(parentPath, po);
			}
			if ("Y".equals(po.getIsCreateTable())){
				genBoTable(po);
			}
		} else{
			po.setId(UniqueIdUtil.getId());
			po.setIsMain("Y");
			po.setState(BoState.EXIST.getValue());
			po.setPath(po.getId());
			create(po.getId(), po);
		}
	}
	
	/**
	 * Order matters. boTable.save builds the table first, updateToCreateTable then flags this
	 * definition and its subs, and updateGenStatus finally flags every other version that shares
	 * those codes.
	 */
	public void genBoTable(BoDefPo boDefPo){
		boTable.save(boDefPo);
		updateToCreateTable(boDefPo);
		updateGenStatus(boDefPo);
	}
	
	/**
	 * Collects the root code and all nested sub codes, then fetches every row with those codes,
	 * across all versions. For example, root "order" with sub "item", where order has versions 1
	 * to 3 and item has versions 1 and 2, gives 5 ids, and all of them are set to "Y".
	 */
	public void updateGenStatus(BoDefPo boDefPo){
		List<String> codes = Lists.newArrayList();
		codes.add(boDefPo.getCode());
		getSubBoCode(boDefPo, codes);
		
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.addFilterWithRealValue("code_", codes, codes, QueryOP.IN);
		// A null page turns off paging, so the IN query returns all matching rows and not just the
		// first page.
		queryFilter.setPage(null);
		List<BoDefPo> boDefList = boDefRepository.query(queryFilter);
		
		List<String> ids = new ArrayList<String>();
		for (BoDefPo boDef : boDefList) {
			ids.add(boDef.getId());
		}
		
		update("updateIsCreateTable", ids, b().a("ids", ids).a("isCreateTable", "Y").p());
	}
	
	/**
	 * Depth-first: each sub's code is appended before its own subs. The same code can be appended
	 * more than once, which does no harm in the IN filter.
	 */
	public void getSubBoCode(BoDefPo boDefPo, List<String> codes){
		List<BoDefPo> subDefList  = boDefPo.getSubDefList();
		if(BeanUtils.isEmpty(subDefList)){
			return;
		}
		for (BoDefPo subBoDefPo : subDefList) {
			codes.add(subBoDefPo.getCode());
			getSubBoCode(subBoDefPo, codes);
		}
	}
	
	private void updateToCreateTable(BoDefPo po){
		// The cached copy is evicted first so later reads do not see the old flag.
		evict(po.getId());
		po.setIsCreateTable("Y");
		// Calls the superclass directly, skipping this class's updateInternal override, so
		// attributes and relations are not deleted and rewritten just to change one flag.
		super.updateInternal(po);//直接不加校验时的更新
		List<BoDefPo> subDefList = po.getSubDefList();
		if (BeanUtils.isEmpty(subDefList)){
			return;
		}
		for (BoDefPo subDefPo : subDefList) {
			// A sub that is already "Y" is skipped along with its whole subtree.
			if ("Y".equals(subDefPo.getIsCreateTable())){
				continue;
			}
			updateToCreateTable(subDefPo);
		}
	}
	
	/**
	 * On the plain update path, attributes and relations are rebuilt as well. Relations are
	 * replaced by parent id through the one-argument saveSubBoDef.
	 */
	@Override
	protected void updateInternal(BoDefPo po) {
		super.updateInternal(po);
		saveBoAttribute(po);
		saveSubBoDef(po);
	}
	
	/**
	 * 更新业务对象
	 * @param parentPath
	 * @param po
	 */
	public void update(String parentPath, BoDefPo po){
		// Unlike updateInternal, this replaces relations by path. The same sub can hang under
		// several parents, so only the relations under this node are dropped.
		evict(po.getId());
		super.updateInternal(po);
		saveBoAttribute(po);
		saveSubBoDef(parentPath, po);
	}
	
	/**
	 * 业务对象发布，新建业务对象，并保留旧的业务对象
	 * @param root 是否为根业务对象
	 * @param defId
	 * @param parentPath 更新的节点全路径
	 * @param po
	 */
	private void deploy(boolean root, String defId, String parentPath, BoDefPo po){
		// If defId is blank or has no stored row, the method returns without creating anything,
		// and the new po is not saved.
		BoDefPo oldPo = null;
		if (BeanUtils.isNotEmpty(defId)){
			boDefRepository.setForUpdate();
			oldPo = boDefRepository.get(defId);
			boDefRepository.removeForUpdate();
		}
		if (BeanUtils.isEmpty(oldPo)){
			return;
		}
		// A root deploy always becomes the main version. A sub keeps whatever main flag its old
		// row had.
		String isMain = oldPo.getIsMain();
		if (root){
			isMain = "Y";
		}
		// The old row stays in place as a historic version, with only its main flag cleared.
		oldPo.setIsMain("N");
		evict(oldPo.getId());
		super.updateInternal(oldPo);
		//设置版本号增加处理
		po.setVersion(boDefQueryDao.getMaxVersion(po.getCode())+1);
		po.setIsMain(isMain);
		if (po.getCode().equals(oldPo.getCode())){
			//编码与原始的一致才保存，不一致则抛出异常
			this.getDao().getUniquePropertyValidator().setSkipValidation();
			create(parentPath, po);
			this.getDao().getUniquePropertyValidator().removeSkipValidation();
		} else{
			throw new BaseException(StateEnum.ERROR_FORM_BO_CODE.getCode(), StateEnum.ERROR_FORM_BO_CODE.getText());
		}
		
	}
	
	/**
	 * 将指定版本的业务对象设为主版本，递归更新子业务对象中的主版本字段。
	 * @param id 主版本业务ID
	 * @param path 主版本的BO节点路径
	 */
	public void setMainVersion(String id, String path){
		// The current main row for the code, as returned by getByCode, is demoted first and then
		// curr is promoted. If getByCode returns curr itself, the row ends up "Y".
		BoDefPo curr = null;
		if (StringUtil.isNotBlank(id)){
			boDefRepository.setForUpdate();
			curr = boDefRepository.get(id);
			boDefRepository.removeForUpdate();
		}
		if (BeanUtils.isEmpty(curr)){
			return;
		}
		
		boDefRepository.setForUpdate();
		BoDefPo oldBo = boDefRepository.getByCode(curr.getCode());
		boDefRepository.removeForUpdate();
		if (BeanUtils.isNotEmpty(oldBo)){
			oldBo.setIsMain("N");
			evict(oldBo.getId());
			super.updateInternal(oldBo);
		}
		curr.setIsMain("Y");
		evict(curr.getId());
		super.updateInternal(curr);
		
		// A blank path is resolved from the first relation where this id is a sub. If no such
		// relation exists, the id is taken as a root and becomes its own path. If the first
		// relation's path is blank, path stays blank.
		if (StringUtil.isBlank(path)){
			List<BoDefRelPo> parents = boDefRelRepository.findBySubId(id);
			if (BeanUtils.isNotEmpty(parents) && BeanUtils.isNotEmpty(parents.get(0))){
				BoDefRelPo relPo = parents.get(0);
				if (StringUtil.isNotBlank(relPo.getPath())){
					path = relPo.getPath();
				}
			} else{
				path = id;
			}
		}
		
		// Walks down the tree. For example, setMainVersion(R, null) on root R with sub S resolves
		// path "R", finds the relation to S, and calls setMainVersion(S, "R.S").
		List<BoDefRelPo> relList = boDefRelRepository.findByPP(id, path);		
		if (BeanUtils.isNotEmpty(relList)){
			for (BoDefRelPo sub : relList) {
				setMainVersion(sub.getSubId(), StringUtil.build(path, ".", sub.getSubId()));
			}
		}

		
		//同步BO表“version”字段值
		boTable.boVersionFieldSync(curr);
		
	}

	/**
	 * Relations go through the one-argument saveSubBoDef, which builds sub paths from
	 * po.getPath(), so the caller should set that path before calling.
	 */
	@Override
	public void create(BoDefPo po) {
		//设置版本号
		if (BeanUtils.isEmpty(po.getVersion())){
			po.setVersion(1);
		}
		super.create(po);
		saveBoAttribute(po);
		saveSubBoDef(po);
	}
	
	/**
	 * 创建对象
	 * @param parentPath 更新的节点全路径
	 * @param po
	 */
	public void create(String parentPath, BoDefPo po){
		// A null version defaults to 1. Deploy and import always set a version before calling, so
		// the default only applies to brand-new definitions.
		if (BeanUtils.isEmpty(po.getVersion())){
			po.setVersion(1);
		}
		super.create(po);
		saveBoAttribute(po);
		saveSubBoDef(parentPath, po);
	}
	
	/**
	 * 保存业务对象下的业务字段
	 * @param po
	 */
	public void saveBoAttribute(BoDefPo po){
		String defId = po.getId();
		
		// validateAttr runs only for the SAVE save type. Other save types, such as DEPLOY, skip
		// the duplicate-field check.
		if (SaveType.SAVE.value().equals(po.getSaveType())){
			validateAttr(po);
		}
		
		// Replace-all strategy: every stored attribute and column row of this definition is
		// deleted, and the full list is inserted again with fresh ids.
		boAttribute.deleteByDefId(defId);
		boAttrColumn.deleteByDefId(defId);
		List<BoAttributePo> list = po.getAttrList();
		if (BeanUtils.isEmpty(list)){
			return;
		}
		
		int sn = 1;
		List<BoAttrColumnPo> boAttrColumns = new ArrayList<BoAttrColumnPo>();
		BoAttrColumnPo attrColumnPo = null;
		for (BoAttributePo attr : list) {
			// Trimming removes only outer spaces. An inner space, as in "total amt", still throws
			// below.
			String code = attr.getCode().trim();
			String fieldName = attr.getFieldName().trim();
			
			// Depends only on the data source alias, so it gives the same answer for every
			// attribute. The casing of the field name follows that data source's setting.
			String upperlower = DbUtil.getBusinessTableUpperOrLowerByAlias(po.getDsAlias());
			
			//字段名统一
			if ("upper".equalsIgnoreCase(upperlower)){
				fieldName = fieldName.toUpperCase();
			}
			else if ("lower".equalsIgnoreCase(upperlower)){
				fieldName = fieldName.toLowerCase();
			}
			
			if (code.contains(" ")){
				throw new BaseException(StateEnum.ERROR_FORM_BO_PROPERTY_NAME_SPACES.getCode(), StateEnum.ERROR_FORM_BO_PROPERTY_NAME_SPACES.getText());
			}
			
			if (fieldName.contains(" ")){
				throw new BaseException(StateEnum.ERROR_FORM_BO_FIELD_NAME_SPACES.getCode(), StateEnum.ERROR_FORM_BO_FIELD_NAME_SPACES.getText());
			}
			
			attr.setId(UniqueIdUtil.getId());
			attr.setDefId(defId);
			attr.setCode(code);
			attr.setFieldName(fieldName);
			// sn follows list order starting at 1. For example, three attributes get 1, 2 and 3.
			attr.setSn(sn);
			
			//attr的保存会同时保存attr_column的字段
			attrColumnPo = new BoAttrColumnPo();
			attrColumnPo.setDefId(defId);
			attrColumnPo.setAttrCode(code);
			attrColumnPo.setFieldName(attr.getFieldName().trim());
			boAttrColumns.add(attrColumnPo);
			
			sn++;
		}
		
		boAttribute.createBatch(list);
		boAttrColumn.createBatch(boAttrColumns);
	}
	
	/**
	 * 校验字段是否已经存在, 最底下一层即为当前层，前端没有关联的业务字段为子表关系
	 * @param po
	 */
	private void validateAttr(BoDefPo po) {
		// An attribute with no defId has never been stored, so it counts as newly added.
		// Attributes already in this definition carry a defId and are not checked.
		List<BoAttributePo> attrs = po.getAttrList();
		List<String> fields = Lists.newArrayList();
		for (BoAttributePo boAttributePo : attrs) {
			if (StringUtil.isEmpty(boAttributePo.getDefId())){
				fields.add(boAttributePo.getCode());
			}
		}
		
		if (BeanUtils.isNotEmpty(fields)){
			// A new code clashes with every stored version of this definition. For example, adding
			// "price" while version 2 already has "price" throws and names that version.
			List<BoDefPo> bos = boDefRepository.findByCode(po.getCode());
			for (BoDefPo boDefPo : bos) {
				boDefPo = boDefRepository.getByDefId(boDefPo.getId());
				List<BoAttributePo> existingAttrs = boDefPo.getAttrList();
				for (BoAttributePo attrPo : existingAttrs) {
					if (fields.contains(attrPo.getCode())) {
						throw new BaseException(StateEnum.ERROR_FORM_BO_FIELD_EXIST.getCode(),
								StateEnum.ERROR_FORM_BO_FIELD_EXIST.getText(), new Object[]{boDefPo.getName(), boDefPo.getVersion(), attrPo.getName()});
					}
				}
			}
		}
	}

	/**
	 * 给新对象建立子对象关系。
	 * @param po
	 */
	private void saveSubBoDef(BoDefPo po){
		// Every relation where this definition is the parent is deleted before the relations are
		// rebuilt.
		String parentId = po.getId();
		String parentPath = po.getPath();
		boDefRel.deleteByParentId(parentId);
		List<BoDefPo> list = po.getSubDefList();
		if (BeanUtils.isEmpty(list)){
			return;
		}
		
		List<BoDefRelPo> boDefRelPos = new ArrayList<BoDefRelPo>();
		BoDefRelPo boDefRelPo = null;
		for (BoDefPo subBoDefPo : list) {
			// A sub whose state is neither NEW nor EXIST is not written, but a relation to its
			// current id and path is still recorded.
			if (BoState.NEW.getValue().equals(subBoDefPo.getState())) {//状态为新增
				createSubBoFromNew(po, subBoDefPo);
			}else if (BoState.EXIST.getValue().equals(subBoDefPo.getState())){//状态为已存在
				updateSubBoFromExist(parentPath, subBoDefPo);
			}
			// 保存 关联关系
			boDefRelPo = new BoDefRelPo();
			boDefRelPo.setId(UniqueIdUtil.getId());
			boDefRelPo.setParentId(parentId);
			boDefRelPo.setSubId(subBoDefPo.getId());
			boDefRelPo.setFk(subBoDefPo.getFk());
			boDefRelPo.setRelation(subBoDefPo.getRelation());
			// The relation path is the sub's path after the helper above set it, and that same
			// path goes into the cycle check.
			boDefRelPo.setPath(subBoDefPo.getPath());
			
			boDefRelPos.add(boDefRelPo);
			
			this.validation(subBoDefPo.getPath());
		}
		
		boDefRel.createBatch(boDefRelPos);
	}
	
	/**
	 * 子业务对象内的关联关系不能循环引用。
	 * @param path
	 */
	private void validation(String path){
		// A path lists ids joined by dots, and a repeated id means a cycle. For example, "A.B.A"
		// has 3 segments but only 2 distinct ids, so it throws.
		String[] pathArr = path.split("\\.");
		List<String> pathList = Arrays.asList(pathArr); 
		Set<String> tSet = new HashSet<String>(pathList);
		
		if (pathArr.length != tSet.size()){//childs长度和set长度不一致，抛出异常信息
			throw new BaseException(StateEnum.ERROR_FORM_BO_DEFINITION_CIRCULAR_REFERENCE.getCode(),
					StateEnum.ERROR_FORM_BO_DEFINITION_CIRCULAR_REFERENCE.getText());
		}
	}
	
	/**
	 * 给新对象建立子对象关系。
	 * @param parentPath
	 * @param po
	 */
	private void saveSubBoDef(String parentPath, BoDefPo po){
		String parentId = po.getId();
		// Only relations stored under this path are removed. Relations of the same parent reached
		// through other paths stay.
		boDefRel.deleteByPath(parentPath);
		List<BoDefPo> list = po.getSubDefList();
		if (BeanUtils.isEmpty(list)){
			return;
		}
		
		List<BoDefRelPo> boDefRelPos = new ArrayList<BoDefRelPo>();
		BoDefRelPo boDefRelPo = null;
		for (BoDefPo subBoDefPo : list) {
			// The incoming state is ignored. A sub counts as EXIST when any version of its code is
			// stored, and as NEW otherwise.
			int version = boDefRepository.getVersionCountCode(subBoDefPo.getCode());
			if (version>0){
				subBoDefPo.setState(BoState.EXIST.getValue());
			} else{
				subBoDefPo.setState(BoState.NEW.getValue());
			}
			if (BoState.NEW.getValue().equals(subBoDefPo.getState())) {//状态为新增
				createSubBoFromNew(po, subBoDefPo);
			}else if (BoState.EXIST.getValue().equals(subBoDefPo.getState())){//状态为已存在
				
				updateSubBoFromExist(parentPath, subBoDefPo);
			}
			// The foreign key is checked only after the sub object has already been created or
			// updated; the transaction then takes those writes back.
			if(StringUtil.isBlank(subBoDefPo.getFk())) {
				throw new  BaseException(StateEnum.ERROR_FORM_BO_CHILD_BUSINESS_FOREIGN_KEY.getCode(),String.format(StateEnum.ERROR_FORM_BO_CHILD_BUSINESS_FOREIGN_KEY.getText(), subBoDefPo.getName())
						, new Object[]{subBoDefPo.getName()});
			}
			// 保存 关联关系
			boDefRelPo = new BoDefRelPo();
			boDefRelPo.setId(UniqueIdUtil.getId());
			boDefRelPo.setParentId(parentId);
			boDefRelPo.setSubId(subBoDefPo.getId());
			boDefRelPo.setFk(subBoDefPo.getFk());
			boDefRelPo.setFromAttr(subBoDefPo.getFromAttr());
			boDefRelPo.setRelation(subBoDefPo.getRelation());
			// For example, parent path "R" and sub id "S" give "R.S". A blank parent path gives
			// just "S".
			boDefRelPo.setPath(StringUtil.isBlank(parentPath) ? subBoDefPo.getId() : StringUtil.build(parentPath,".",subBoDefPo.getId()));
			
			boDefRelPos.add(boDefRelPo);
			
			this.validation(subBoDefPo.getPath());
		}
		
		boDefRel.createBatch(boDefRelPos);
	}

	/**
	 * 如果是新业务对象，则直接建立
	 * @param parentBoDefPo 父业务对象
	 * @param subBoDefPo 子业务对象
	 */
	private void createSubBoFromNew(BoDefPo parentBoDefPo, BoDefPo subBoDefPo){
		// A new sub gets a fresh id and becomes the main version of its code. It inherits the
		// parent's type id, and its path extends the parent's path.
		subBoDefPo.setId(UniqueIdUtil.getId());
		subBoDefPo.setIsMain("Y");
		subBoDefPo.setState(BoState.EXIST.getValue());
		
		String currentPath = StringUtil.isBlank(parentBoDefPo.getPath()) ? subBoDefPo.getId() 
				: StringUtil.build(parentBoDefPo.getPath(),".", subBoDefPo.getId());
		subBoDefPo.setPath(currentPath);
		
		//子子表类型设置为父表类型
		subBoDefPo.setTypeId(parentBoDefPo.getTypeId());
		// Going through create with a path repeats this whole process for the sub's own subs.
		create(currentPath, subBoDefPo);
		
		// A table is generated here only for an out sub under an object root whose table flag is
		// not set.
		if (BoType.OUT.getValue().equals(subBoDefPo.getBoType()) &&
				isObjectLocal.get()!=null && isObjectLocal.get() &&
				(isCreateTableLocal.get()==null || !isCreateTableLocal.get())){
			genBoTable(subBoDefPo);
		}
	}
	
	/**
	 * 如果是已经存在的业务对象，则需要判断是否有修改
	 * @param parentPath 父业务对象路径
	 * @param subBoDefPo 子业务对象
	 */
	private void updateSubBoFromExist(String parentPath, BoDefPo subBoDefPo){
		BoDefPo oldBoDef = null;
		if (StringUtil.isNotBlank(subBoDefPo.getId())){
			// The stored row is chosen by code plus version when a version is given, and by code
			// alone otherwise.
			if (BeanUtils.isEmpty(subBoDefPo.getVersion())){
				oldBoDef = boDefRepository.getByCode(subBoDefPo.getCode());
			} else{
				oldBoDef = boDefRepository.getByCode(subBoDefPo.getCode(), subBoDefPo.getVersion());
			}
		} else if (StringUtil.isNotBlank(subBoDefPo.getCode())){
			if (BeanUtils.isEmpty(subBoDefPo.getVersion())){
				oldBoDef = boDefRepository.getByCode(subBoDefPo.getCode());
			} else{
				oldBoDef = boDefRepository.getByCode(subBoDefPo.getCode(), subBoDefPo.getVersion());
			}
			// A sub that comes with only a code is marked DEPLOY, which makes saveBoAttribute skip
			// validateAttr for it. The deploy-or-update choice further down still follows
			// saveTypeLocal.
			subBoDefPo.setSaveType(SaveType.DEPLOY.value());
			subBoDefPo.setId(oldBoDef.getId());
		}

		// With neither id nor code, or no stored row, the sub is left as it is.
		if (oldBoDef==null){
			return;
		}
		
		subBoDefPo.setIsCreateTable(oldBoDef.getIsCreateTable());
		subBoDefPo.setCreateBy(oldBoDef.getCreateBy());
		subBoDefPo.setCreateTime(oldBoDef.getCreateTime());
		subBoDefPo.setVersion(oldBoDef.getVersion());
		subBoDefPo.setBoType(oldBoDef.getBoType());
		subBoDefPo.setTypeId(oldBoDef.getTypeId());
		subBoDefPo.setState(BoState.EXIST.getValue());
		subBoDefPo.setIsMain(oldBoDef.getIsMain());
		subBoDefPo.setPath(StringUtil.build(parentPath, ".", subBoDefPo.getId()));
		// On deploy, the sub gets a new id and a path under the parent, and the old id is handed
		// to deploy(false, ...), so it keeps the old main flag.
		if (SaveType.DEPLOY.value().equals(saveTypeLocal.get())){
			String defId = subBoDefPo.getId();
			subBoDefPo.setId(UniqueIdUtil.getId());
			parentPath = StringUtil.build(parentPath, ".", subBoDefPo.getId());
			subBoDefPo.setPath(parentPath);
			deploy(false, defId, parentPath, subBoDefPo);
		} else{
			update(StringUtil.build(parentPath, ".", subBoDefPo.getId()), subBoDefPo);
		}
		// For an object root without a created table, a sub whose stored flag is "Y" gets its
		// table regenerated.
		if (isObjectLocal.get()!=null && isObjectLocal.get() &&
				(isCreateTableLocal.get()==null || !isCreateTableLocal.get()) &&
				"Y".equals(subBoDefPo.getIsCreateTable())){
			genBoTable(subBoDefPo);
		}
	}
	
	/**
	 * 根据ID删除业务对象
	 * 
	 * @param ids 业务ID数组
	 */
	public void deleteByIds(String rmType, boolean clean, String... ids){
		// Each id is processed on its own. An id with no stored row is skipped.
		for (String id : ids) {
			delete(rmType, clean, id);
		}
	}
	
	private void delete(String rmType, boolean clean, String id){
		BoDefPo po = boDefRepository.get(id);
		if (BeanUtils.isEmpty(po)){
			return;
		}
		
		if (DELETE_ALL_VERSION.equals(rmType)){
			String defCode = po.getCode();
			if (clean){
				//删除表和数据
				BoTablePo boTablePo = boTableRepository.getByDefCodeWithOutColumn(defCode);
				// The physical table is dropped only for a non-external table (isExternal "N").
				// External tables and their data are kept.
				if (BeanUtils.isNotEmpty(boTablePo) && "N".equalsIgnoreCase(boTablePo.getIsExternal())){
					boTable.deleteWithPhysicalTable(boTablePo.getId());
				}
				
				//如果存在MongoDB采集，则需要删除MongoDB数据
				if (po.isMongodbStorage() && BeanUtils.isNotEmpty(boTablePo)){
					MongodbUtil.dropMongodbCollection(mongoTemplate, boTablePo.getName());
				}
			}
			deleteByCode(defCode);
		} else{
			deleteById(id);
		}
	}
	
	/**
	 * The base class delete path removes every version sharing this id's code, not only this row.
	 */
	@Override
	protected void deleteInternal(String id) {
		BoDefPo po = boDefRepository.get(id);
		if (BeanUtils.isEmpty(po)){
			return;
		}
		deleteByCode(po.getCode());
	}
	
	/**
	 * For each version, this removes the attribute rows, column rows, relations in both
	 * directions, the row itself and the job. When caching is on, it also evicts the ".code" and
	 * ".code.main" keys by both code and id.
	 */
	private void deleteByCode(String code){
		List<BoDefPo> poList = boDefRepository.findByCode(code);
		if (BeanUtils.isEmpty(poList)){
			return;
		}
		
		for (BoDefPo po : poList) {
			//删除当前业务对象
			boAttribute.deleteByDefId(po.getId());
			boAttrColumn.deleteByDefId(po.getId());
			boDefRel.deleteBySubId(po.getId());
			boDefRel.deleteByParentId(po.getId());
			super.deleteInternal(po.getId());
			//如果是MongoDB采集数据，需要移除定时任务
			removeJob(po.getCode());
			
			String cacheKey;
			String cacheId;
			if (isCacheOpenning()){
				cacheKey = getPKString(StringUtil.build(po.getCode(),".code.main"));
				cacheId = getPKString(StringUtil.build(po.getId(),".code.main"));
				
				getCache().evict(getInternalCacheName(), cacheKey);
				getCache().evict(getInternalCacheName(), cacheId);
				
				cacheKey = getPKString(StringUtil.build(po.getCode(),".code"));
				cacheId = getPKString(StringUtil.build(po.getId(),".code"));
				
				getCache().evict(getInternalCacheName(), cacheKey);
				getCache().evict(getInternalCacheName(), cacheId);
			}
		}
	}
	
	/**
	 * Removes one version and its relations. The code-based job is removed too, even though other
	 * versions of the code may remain.
	 */
	private void deleteById(String id){
		BoDefPo po = boDefRepository.get(id);
		if (BeanUtils.isEmpty(po)){
			return;
		}
		boAttribute.deleteByDefId(po.getId());
		boAttrColumn.deleteByDefId(po.getId());
		boDefRel.deleteBySubId(po.getId());
		boDefRel.deleteByParentId(po.getId());
		super.deleteInternal(po.getId());
		//如果是MongoDB采集数据，需要移除定时任务
		removeJob(po.getCode());
	}
	

	/**
	 * 从解压目录导入业务对象
	 * @param unZipFilePath
	 */
	public void importBo(String unZipFilePath) {
		File dir = new File(unZipFilePath);

		// listFiles returns null when the path is not a readable directory, and the import then
		// does nothing.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		// Recurses into subdirectories. One file that is not XML throws and stops the whole walk.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				importBo(files[i].getAbsolutePath());
			} else {
				importBoFile(files[i]);
			}
		}
	}
	
	/**
	 * 从解压目录导入业务对象到指定分类
	 * @param unZipFilePath
	 * @param typeId
	 */
	public void importBo(String unZipFilePath, String typeId) {
		// Same walk as importBo(String), but every definition found is filed under typeId.
		File dir = new File(unZipFilePath);

		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				importBo(files[i].getAbsolutePath(), typeId);
			} else {
				importBoFile(files[i], typeId);
			}
		}
	}

	/**
	 * 导入业务对象文件
	 * 
	 * @param file
	 */
	private void importBoFile(File file) {
		String fileName = file.getName();
		// The suffix is whatever follows the last dot, and it is compared case-insensitively. A
		// name with no dot has an empty suffix and throws.
		String fileSuffix = StringUtil.substringAfterLast(fileName, ".");

		//如果是xml格式文件
		if (StringUtil.isNotEmpty(fileSuffix) && DataFormat.XML.value().equalsIgnoreCase(fileSuffix)) {
			String filePath = file.getAbsolutePath();
			String xmlStr = FileUtil.readFile(filePath);

			// The parsed vo holds the definitions and their relations. In the relations, paths are
			// still written as codes.
			BoDefImpExpVo vo = iepStrategy.parse(xmlStr);

			importBo(vo);

			return;
		}

		throw new BaseException(StateEnum.ERROR_FORM_BO_DATA_FORMAT.getCode(),
				String.format(StateEnum.ERROR_FORM_BO_DATA_FORMAT.getText(), DataFormat.XML.value()),
				new Object[] { DataFormat.XML.value() });
	}
	
	/**
	 * 导入业务对象文件
	 * 
	 * @param file
	 */
	private void importBoFile(File file, String typeId) {
		String fileName = file.getName();
		String fileSuffix = StringUtil.substringAfterLast(fileName, ".");

		//如果是xml格式文件
		if (StringUtil.isNotEmpty(fileSuffix) && DataFormat.XML.value().equalsIgnoreCase(fileSuffix)) {
			String filePath = file.getAbsolutePath();
			String xmlStr = FileUtil.readFile(filePath);

			BoDefImpExpVo vo = iepStrategy.parse(xmlStr);

			importBo(vo, typeId);

			return;
		}

		throw new BaseException(StateEnum.ERROR_FORM_BO_DATA_FORMAT.getCode(),
				String.format(StateEnum.ERROR_FORM_BO_DATA_FORMAT.getText(), DataFormat.XML.value()),
				new Object[] { DataFormat.XML.value() });
	}
	
	/**
	 * 导入业务对象至数据库
	 * 
	 * @param vo
	 */
	private void importBo(BoDefImpExpVo vo) {
		// A vo that is null or has no definitions is skipped.
		if (BeanUtils.isEmpty(vo) || BeanUtils.isEmpty(vo.getBoDefList())) {
			return;
		}
		
		// Imported codes may already exist as older versions, so unique-code checks are suspended.
		// The finally block turns them back on even when the import throws.
		this.getDao().uniquePropertyValidator().setSkipValidation();
		try {
			// Definitions come first so that they have ids, relations are then mapped from codes
			// to those ids, and jobs come last.
			importBoDef(vo);
			
			importBoDefRel(vo);
			
			saveJobs(vo);
		} finally {
			this.getDao().uniquePropertyValidator().removeSkipValidation();
		}

	}
	
	/**
	 * 导入业务对象至数据库
	 * 
	 * @param vo
	 */
	private void importBo(BoDefImpExpVo vo, String typeId) {
		if (BeanUtils.isEmpty(vo) || BeanUtils.isEmpty(vo.getBoDefList())) {
			return;
		}
		
		this.getDao().uniquePropertyValidator().setSkipValidation();
		try {
			importBoDef(vo, typeId);
			
			// This variant registers no jobs for the imported definitions.
			importBoDefRel(vo);
		} finally {
			this.getDao().uniquePropertyValidator().removeSkipValidation();
		}

	}

	private void importBoDefRel(BoDefImpExpVo vo) {

		List<BoDefRelPo> boDefRelList = vo.getBoDefRelList();

		if (BeanUtils.isEmpty(boDefRelList)) {
			return;
		}

		String[] codeArr = null;
		String[] idArr = null;

		for (BoDefRelPo boDefRelPo : boDefRelList) {

			String path = boDefRelPo.getPath();

			// Import paths hold codes joined by dots. For example, "order.item" maps to ids [X,
			// Y], giving parent X, sub Y and path "X.Y". A single-segment path sets only the sub
			// id.
			codeArr = path.split("\\.");

			idArr = new String[codeArr.length];

			int len = idArr.length;
			for (int i = 0; i < len; i++) {

				idArr[i] = getBoDefid(codeArr[i], vo);

				if (i == len - 2) {
					boDefRelPo.setParentId(idArr[i]);
				}
				if (i == len - 1) {
					boDefRelPo.setSubId(idArr[i]);
				}
			}

			boDefRelPo.setPath(StringUtil.join(idArr, "."));
		}

		boDefRel.createBatch(boDefRelList);
	}

	/**
	 * 根据编码获取导入列表中的业务对象ID
	 * @param code
	 * @param vo
	 * @return 未找到时返回空字符串
	 */
	private String getBoDefid(String code, BoDefImpExpVo vo) {

		// Returns the id of the first definition in the import list with this code. An unknown
		// code becomes an empty path segment.
		for (BoDefPo boDefPo : vo.getBoDefList()) {
			if (boDefPo.getCode().equals(code)) {
				return boDefPo.getId();
			}
		}

		return "";
	}

	/**
	 * 导入业务对象定义
	 * @param vo
	 */
	private void importBoDef(BoDefImpExpVo vo) {
		List<BoDefPo> boDefList = vo.getBoDefList();

		int version = 1;
		for (BoDefPo boDefPo : boDefList) {
			// Each import is stacked on top of the existing versions. For example, with versions 1
			// and 2 stored, the import becomes version 3, and setMainVersion then makes it main.
			version = boDefQueryDao.getMaxVersion(boDefPo.getCode()) + 1;
			boDefPo.setVersion(version);
			boDefPo.setIsMain("N");
			
			if (BoType.OBJECT.getValue().equals(boDefPo.getBoType())){
				//导入的对象必定是表不存在
				boDefPo.setIsCreateTable("N");
			}
			// This runs outside save, so the ThreadLocals are unset: any existing sub is updated
			// rather than deployed, and the object-root checks for sub tables fail.
			create(boDefPo);
			
			// Out definitions get their table at once. Object definitions are stored with
			// isCreateTable "N" and no table.
			if (BoType.OUT.getValue().equals(boDefPo.getBoType())){
				//外部数据的生成表
				genBoTable(boDefPo);
			}
			
			setMainVersion(boDefPo.getId(), null);
		}
	}
	
	private void importBoDef(BoDefImpExpVo vo, String typeId) {
		List<BoDefPo> boDefList = vo.getBoDefList();

		int version = 1;
		for (BoDefPo boDefPo : boDefList) {
			version = boDefQueryDao.getMaxVersion(boDefPo.getCode()) + 1;
			boDefPo.setVersion(version);
			boDefPo.setIsMain("N");
			
			if (BoType.OBJECT.getValue().equals(boDefPo.getBoType())){
				// An object keeps the created-table flag of the code's current stored version when
				// there is one, so re-importing over an existing table does not mark it as
				// missing.
				BoDefPo oldDefPo =  boDefRepository.getByCode(boDefPo.getCode());
				if (BeanUtils.isNotEmpty(oldDefPo)) {
				    boDefPo.setIsCreateTable(oldDefPo.getIsCreateTable());
				}else{
					//导入的对象必定是表不存在
					boDefPo.setIsCreateTable("N");
				}
			}
			
			// A blank typeId keeps the type id that came from the file.
			if (StringUtil.isNotBlank(typeId)) {
				boDefPo.setTypeId(typeId);
			}
			create(boDefPo);
			
			if (BoType.OUT.getValue().equals(boDefPo.getBoType())){
				//外部数据的生成表
				genBoTable(boDefPo);
			}
			
			setMainVersion(boDefPo.getId(), null);
		}
	}

	/**
	 * 按照业务对象模型名或者id修改分类
	 * @param typeId
	 * @param defIds
	 */
	public void updateDefineType(String typeId, List<String> defIds) {
		// Bulk update by id list through the named statement. An empty list is a no-op.
		if(BeanUtils.isEmpty(defIds)){
			return;
		}
		// 根据定义ID修改分类ID
		update("updateDefineType", defIds, b().a("ids", defIds).a("typeId", typeId).p());
	}

	/**
	 * 复制到其他业务实体。
	 * @param defIds
	 * @param cascade
	 */
	public void copy(String[] defIds, boolean cascade, String curUserId) {
		if(BeanUtils.isEmpty(defIds)){
			return;
		}
		// Each id is copied separately and gets its own generated code and name.
		for (String defId : defIds) {
			copy(defId, curUserId);
		}
	}
	
	
	
	/**
	 * 以指定编码和名称复制业务对象
	 * @param defId
	 * @param defCode
	 * @param defName
	 * @param cascade
	 * @param curUserId
	 */
	public void copy(String defId, String defCode, String defName, boolean cascade, String curUserId) {
		// A blank id is ignored. Otherwise the copy takes the caller's code and name, after an
		// explicit check that the code is free.
		if(BeanUtils.isEmpty(defId)){
			return;
		}
		copy(defId, defCode, defName, curUserId);
	}

	/**
	 * 复制业务对象
	 * @param defId
	 * @param curUserId
	 */
	private BoDefPo copy(String defId, String curUserId) {
		boDefRepository.setForUpdate();
		BoDefPo po = boDefRepository.get(defId);
		boDefRepository.removeForUpdate();
		//外部数据的不支持复制
		if (BoType.OUT.getValue().equals(po.getBoType())){
			throw new BaseException(StateEnum.ERROR_FORM_BO_EXTERNAL_DATA_SOURCE_COPY.getCode(), StateEnum.ERROR_FORM_BO_EXTERNAL_DATA_SOURCE_COPY.getText());
		}
		// The clock is read twice, so the code and name suffixes, as in "order_<millis>", may
		// differ by a millisecond.
		return copy(curUserId, StringUtil.build(po.getCode(),"_", DateUtil.getCurrentTimeInMillis()), StringUtil.build(po.getName(),"_", DateUtil.getCurrentTimeInMillis()), po);
	}
	
	private BoDefPo copy(String curUserId, String defCode, String defName, BoDefPo po) {
		boDefRepository.setForUpdate();
		// Attributes are loaded onto po so that saveBoAttribute below inserts them again under the
		// new id.
		boDefRepository.loadAttr(po);
		boDefRepository.removeForUpdate();

		// The copy starts as version 1 with no table, an active status and the given creator.
		// Because the id is new, the attribute deletes in saveBoAttribute match no rows.
		po.setId(UniqueIdUtil.getId());
		po.setState(BoState.EXIST.getValue());
		po.setCode(defCode);
		po.setName(defName);
		po.setIsCreateTable("N");
		po.setVersion(1);
		po.setStatus(BoStatus.ACTIVED.value());
		
		po.setCreateBy(curUserId);
		po.setCreateTime(new Date());
		
		// super.create skips this class's create override, so sub relations are not copied; only
		// the definition and its attributes are.
		super.create(po);
		saveBoAttribute(po);
		return po;
	}

	private BoDefPo copy(String defId, String defCode, String defName, String curUserId) {
		boDefRepository.setForUpdate();
		BoDefPo po = boDefRepository.get(defId);
		boDefRepository.removeForUpdate();

		if (BoType.OUT.getValue().equals(po.getBoType())){
			throw new BaseException(StateEnum.ERROR_FORM_BO_EXTERNAL_DATA_SOURCE_COPY.getCode(), StateEnum.ERROR_FORM_BO_EXTERNAL_DATA_SOURCE_COPY.getText());
		}

		// Copying with a code chosen by the caller needs this check. A taken code throws before
		// any write.
		if (boDefRepository.isExistsCode(defCode, null, null)){
			throw new BaseException(StateEnum.ERROR_FORM_BO_ALREADY_EXIST.getCode(), String.format(StateEnum.ERROR_FORM_BO_ALREADY_EXIST.getText(), defCode), new Object[]{defCode});
		}

		return copy(curUserId, defCode, defName, po);
	}

	public void keepRelation(String[] boDefIds) {

		Set<String> boIds = new HashSet<String>();

		for (String boDefId : boDefIds) {

			// Relations are fetched with "%" + id as the path argument, and only the longest
			// matching paths are kept.
			List<BoDefRelPo> rels = boDefRelRepository.findByPath(StringUtil.build("%", boDefId));

			List<BoDefRelPo> realRels = removeDuplicate(rels);

			for (BoDefRelPo relPo : realRels) {
				String path = relPo.getPath();
				if (StringUtil.isBlank(path)) {
					continue;
				}

				String[] ids = path.split("\\.");
				// The first segment of a path is the root definition. The set collects each root
				// once, even when several ids share it.
				boIds.add(ids[0]);
			}
		}

		for (String boId : boIds) {
			BoDefPo boDefPo = boDefRepository.getByDefId(boId);
			// The whole tree under each root gets its table rebuilt and flagged as created.
			genBoTable(boDefPo);
		}
	}

	public List<BoDefRelPo> removeDuplicate(List<BoDefRelPo> rels) {
		List<BoDefRelPo> temp = new ArrayList<BoDefRelPo>();

		boolean flag = false;
		for (BoDefRelPo relPo : rels) {
			flag = false;
			for (BoDefRelPo otherRelPo : rels) {
				// A relation is dropped when another relation's path contains its path as a
				// substring. For example, of "A.C" and "X.A.C", only "X.A.C" is kept.
				if (!otherRelPo.getId().equals(relPo.getId()) && otherRelPo.getPath().contains(relPo.getPath())) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				temp.add(relPo);
			}
		}

		return temp;
	}
	
	/**
	 * 移除缓存（要增加主键索引）
	 * @param pk
	 */
	@Override
	public void evict(String pk){
		// Beside the id key, the ".code" and ".code.main" variants keyed by id are evicted, the
		// same keys deleteByCode evicts by id.
		super.evict(pk);
		super.evict(StringUtil.build(pk,".code"));
		super.evict(StringUtil.build(pk,".code.main"));
	}
	
	/**
	 * 流程中的业务表单使用变更时同步修改业务表数据，只有创建了表的才需要修改对应的物理表数据
	 * @param boMap
	 */
	public void updateFields(Map<String, Object> boMap){
		if (BeanUtils.isEmpty(boMap)){
			return;
		}
		
		// The code picks the definition, and the version picks which stored version of it.
		String code = MapUtil.getString(boMap, "code", null, null);
		// A missing version means the main version.
		Integer version = MapUtil.getInteger(boMap, "version", null);
		
		BoDefPo po = boDefRepository.getByCode(code, version);
		
		// A failure to look up data source names is printed and ignored, so the update goes on
		// with whatever names the definition already had.
		try {
			fillDsName(po);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Attributes from the map are appended to the stored attribute list rather than replacing
		// it. save then rewrites the full list as the po's save type dictates.
		handleAttrs(boMap, po);
		handleSubAttrs(boMap, po);
		
		this.save(po);
	}

	
	/**
	 * 处理相关子表的字段
	 * @param boMap
	 * @param po
	 */
	private void handleSubAttrs(Map<String, Object> boMap, BoDefPo po) {
		// A missing "subBoDefs" key yields an empty list, and nothing happens.
		List<Map<String, Object>> subBoDefs = MapUtil.get(boMap, "subBoDefs", null, new ArrayList());

		if (BeanUtils.isNotEmpty(subBoDefs)){
			for (Map<String, Object> subBomap : subBoDefs) {
				String subCode = MapUtil.getString(subBomap, "code", null, null);
				// Each sub is looked up by code on the po passed in.
				BoDefPo subPo = po.getSubDef(subCode);
				handleAttrs(subBomap, subPo);
				
				// The recursion passes po, not subPo, so deeper subBoDefs are also looked up on
				// the definition that was passed in.
				handleSubAttrs(subBomap, po);
			}
		}
	}



	/**
	 * 处理字段相关属性
	 * @param boMap
	 * @param po
	 */
	private void handleAttrs(Map<String, Object> boMap, BoDefPo po) {
		List<Map<String, Object>> attrs = MapUtil.get(boMap, "attrs", null, new ArrayList());
		
		if (BeanUtils.isNotEmpty(attrs)){
			BoAttributePo aPo;
			for (Map<String, Object> attrMap : attrs) {
				// Null entries in "attrs" are skipped. Every other entry is parsed into a new
				// attribute and appended.
				if (attrMap==null){
					continue;
				}
				
				aPo = BoDefUtil.parseBoAttr(attrMap);
				po.getAttrList().add(aPo);
			}
		}
	}
	
	public void fillDsName(BoDefPo boDef) throws Exception{
		if (BeanUtils.isEmpty(boDef)){
			return;
		}
		
		// An alias that resolves to no data source leaves dsName unchanged. Subs are filled
		// recursively, so every level of the tree gets its name.
		DataSourceVo ds = iDataSource.getDataSourceVo(boDef.getDsAlias());
		if (BeanUtils.isNotEmpty(ds)){
			boDef.setDsName(ds.getName());
		}
		
		List<BoDefPo> subList = boDef.getSubDefList();
		if (BeanUtils.isNotEmpty(subList)){
			for (BoDefPo sub : subList) {
				fillDsName(sub);
			}
		}
	}
}
