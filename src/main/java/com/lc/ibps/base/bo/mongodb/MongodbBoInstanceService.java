/*
 * Persists business-object form records in MongoDB, using two collections per object definition,
 * both taken from its table's collection-name pair. The data collection holds each record's JSON
 * string under _data, keyed by the record id. The base collection holds one entry per
 * "operationMode|id" key with a _timestamp, and sync reads it to find the records to replay.
 * Saving validates the record, runs the "save" strategy's before and after hooks, executes
 * formulas and writes both collections. Removal either deletes physically or marks records
 * deleted, and sync pages through the base entries and hands rebuilt models to a callback. When
 * the configured cluster connection mode is MULTIPLE, writes run in a Mongo transaction and errors
 * come back as values instead of being thrown.
 */
package com.lc.ibps.base.bo.mongodb;

import cn.hutool.core.date.DateUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.adapter.BoModelAdapter;
import com.lc.ibps.base.bo.adapter.BoModelAdapterFactory;
import com.lc.ibps.base.bo.exception.DataObjectException;
import com.lc.ibps.base.bo.helper.MongodbDataHelper;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.bo.strategy.BusinessObjectDataStrategy;
import com.lc.ibps.base.bo.strategy.BusinessObjectDataStrategyFactory;
import com.lc.ibps.base.bo.strategy.FormDataExecutorStrategyFactory;
import com.lc.ibps.base.bo.util.FormValidateUtil;
import com.lc.ibps.base.bo.validator.DataObjectErrors;
import com.lc.ibps.base.bo.validator.DataObjectValidator;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.utils.PageUtil;
import com.lc.ibps.base.mongodb.config.MongodbOptionProperties;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.identifier.api.IIdentifierService;
import com.lc.ibps.identifier.vo.BusinessIdentifierVo;
import com.mongodb.connection.ClusterConnectionMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.MongoTransactionManager;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.validation.Errors;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Spring singleton with setter-injected collaborators; it keeps no per-request state in fields, so
 * every request-specific value travels in the DataObjectModel arguments.
 */
@Service
public class MongodbBoInstanceService {
    private static final Logger logger = LoggerFactory.getLogger(MongodbBoInstanceService.class);

    public static final String CN_REMOVE_RECORD = "remove_record";
    /**
     * Key of every stored document; data documents use the bare record id, base documents use
     * "operationMode|id".
     */
    public static final String MG_ID = "_id";
    /**
     * Key under which a data document keeps the record's JSON string; the readers cast it to
     * String.
     */
    public static final String MG_DATA = "_data";
    public static final String MG_CODE = "_code";
    public static final String MG_DATA_ID = "_data_id";
    /**
     * Key of the epoch-millisecond write time stored on base documents and copied back into models
     * by sync.
     */
    public static final String MG_TIMESTAMP = "_timestamp";
	/**
	 * Key inside the record JSON that getDataVersion reads the optimistic-lock version from.
	 */
	private static final String VERSION = "version";



    private DataObjectValidator dataObjectValidator;
    private MessageSourceAccessor messages;
    private MongoTransactionManager mongoTransactionManager;
    private MongoTemplate mongoTemplate;
    private MongodbOptionProperties mongodbOptionProperties;
    private BoDefRepository boDefRepository;
    private BoTableRepository boTableRepository;
    private IIdentifierService identityService;
    private DefaultBoInstanceService boInstanceService;
    private MongodbDataHelper mongodbDataHelper;

    /**
     * Number of base entries that sync hands to the callback per page; it defaults to 1000 when
     * the property is absent.
     */
    @Value("${com.lc.ibps.bo.data.sync.limit:1000}")
    private Integer boDataSyncLimit;

    @Autowired
    public void setMessages(MessageSource messageSource) {
        this.messages = new MessageSourceAccessor(messageSource);
    }

    /**
     * Builds a dedicated transaction manager over the injected database factory; it is only used
     * when isTx is true.
     */
    @Autowired
    public void setMongoTransactionManager(MongoDatabaseFactory dbFactory) {
        this.mongoTransactionManager = new MongoTransactionManager(dbFactory);
    }

    @Autowired
    public void setDataObjectValidator(DataObjectValidator dataObjectValidator) {
        this.dataObjectValidator = dataObjectValidator;
    }

    @Autowired
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Autowired
    public void setMongodbOptionProperties(MongodbOptionProperties mongodbOptionProperties) {
        this.mongodbOptionProperties = mongodbOptionProperties;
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
    @Lazy
    public void setIdentityService(IIdentifierService identityService) {
        this.identityService = identityService;
    }

    @Autowired
    public void setBoInstanceService(DefaultBoInstanceService boInstanceService) {
        this.boInstanceService = boInstanceService;
    }

    @Autowired
    public void setMongodbDataHelper(MongodbDataHelper mongodbDataHelper) {
        this.mongodbDataHelper = mongodbDataHelper;
    }

    /**
     * 保存数据
     * <pre>
     *     行为:
     *     1、数据校验
     *     2、BO数据构建
     *     3、触发系统内部BO数据执行器
     *     4、表数据保存
     * </pre>
     *
     * @param dataObject 数据业务对象模型
     */
    public BoResultVo save(DataObjectModel dataObject) {
        return save(dataObject, true);
    }

    /**
     * With isValidation false, both the version-conflict check and form validation are skipped,
     * and only the save pipeline below runs.
     */
    public BoResultVo save(DataObjectModel dataObject, boolean isValidation) {
        if (BeanUtils.isEmpty(dataObject))
            throw new BaseException(StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL.getCode(), StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL.getText());

        // 新增的时候会生成ID，这个时候暂时不做版本校验处理
        boolean isOpenConflict = false;
        if (isValidation) {
            // -数据校验
            // 新增和更新是否开启版本控制
            if (StringUtil.isNotBlank(dataObject.getId()) && FormValidateUtil.isOpenConflict(dataObject.getFormOptions())) {
                // 操作方式为更新时要对版本号进行校验
                isOpenConflict = true;
                int version = dataObject.getVersion();  // 当前版本
                // pageVersion is the version the page loaded; version is the one the model carries
                // now.
                int pageVersion = dataObject.getPageVersion();    // 传过来的版本
                // 如果不为 0 那么就说明也有版本号

				if ((pageVersion != 0 && BeanUtils.isNotEmpty(version)) && pageVersion != version) {
					// Thrown when the page sent a nonzero version that differs from the current
					// one, e.g. pageVersion 3 against version 4; a pageVersion of 0 skips the
					// check.
					throw new BaseException(StateEnum.ERROR_VERSION_CHANGED_DATA_HAS_BEEN_MODIFIED.getCode(),
							StateEnum.ERROR_VERSION_CHANGED_DATA_HAS_BEEN_MODIFIED.getText());
				}
            }

            // 是否开启表单数据校验
            if (FormValidateUtil.isOpenFormValidate(dataObject)) {
                Errors errors = new DataObjectErrors(messages);

                dataObjectValidator.validate(dataObject, errors);

                if (errors.hasErrors()) {
                    // Validation failures are thrown before any transaction is opened, so nothing
                    // has to be rolled back.
                    throw new DataObjectException(errors.toString());
                }
            }
        }
        BusinessObjectDataStrategy strategy = BusinessObjectDataStrategyFactory.get("save");

        // Null when not in transaction mode; every commit or rollback below is guarded by isTx, so
        // the null never reaches the manager.
        TransactionStatus transaction = getTransaction();
        BoResultVo boResult = new BoResultVo();
        BoDefPo boDefPo = dataObject.getBoDef();
        // 获取集合名称
        Pair<String, String> names = getMongodbCollectionNamePair(boDefPo);
        String collectionName = names.getFirst();
        String collectionNameId = names.getSecond();

        // Stays null until the formula executor runs, so a failure before that point makes
        // recoverAutoNumbers return null and the original exception is kept.
        List<String> autoDataList = null;

        // One timestamp is shared by the model and the base document, so sync later sees the same
        // write time for both.
        Long timestamp = DateUtil.current(); // 统一更新时间

        try {
            dataObject.setTimestamp(timestamp);
            // 前置处理
            strategy.before(dataObject);
            String action = "add"; // 默认为新增

            // 创建ID
            boolean isContinue = true;
            if (StringUtil.isBlank(dataObject.getId())) {
                // createId runs only for a new record without an id; its result decides whether
                // createAction may reclassify the operation further down.
                isContinue = mongodbDataHelper.createId(dataObject, boDefPo);
            }
			// 开启版本控制并且操作类型为更新
			if (isOpenConflict) {
				// 执行版本公共数据
				mongodbDataHelper.executeVersion(dataObject, boDefPo);
			}

            // 执行子表
            Map<String, Object> subDataIdMaps = mongodbDataHelper.executeSubPk(dataObject);

            // 移除非持久化属性的自定义扩展数据
            mongodbDataHelper.removeUnpersistenceAttrData(dataObject);
            // 执行公式通过公式取值并把值设置回dataObject
            Pair<String, List<String>> autoPair = FormDataExecutorStrategyFactory.get().execute(dataObject);
            // The second element lists the auto-number identities used by formulas; on failure
            // they are handed to recoverAutoNumbers.
            autoDataList = autoPair.getSecond();
            // 操作类型，作为基本数据ID的前缀
            String operationMode = dataObject.getOperationMode();

            // createAction works out whether this is an add or an update from the collection and
            // returns the matching operation mode. It runs before the public attributes are filled,
            // so that an update fills the update columns.
            if(isContinue){
                org.springframework.data.util.Pair<String, String> pair = mongodbDataHelper.createAction(mongoTemplate, dataObject, collectionName);
                action = pair.getFirst();
                operationMode = pair.getSecond();
            }

            // 填充公共数据
            Map<String, Object> extAttr = new HashMap<>();
            // These values are passed to fillPublicAttrData to fill the common columns of the
            // record.
            extAttr.put("tenantId", dataObject.getTenantId());
            extAttr.put("userId", dataObject.getCurUserId());
            extAttr.put("ip", dataObject.getOptIp());
            extAttr.put("version", dataObject.getVersion());
            extAttr.put("dataStatus", dataObject.getDataStatus());
            mongodbDataHelper.fillPublicAttrData(dataObject, extAttr);

            // 保存业务数据
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put(MG_ID, dataObject.getId());
            dataMap.put(MG_DATA, dataObject.getData());
            // save replaces the whole document with the same _id, so the stored record is always
            // the full current data string.
            mongoTemplate.save(dataMap, collectionName);

            // 基本数据
            Map<String, Object> dataIdMap = Maps.newHashMap();
            // The base key embeds the operation mode, e.g. "update|123"; an add followed by an
            // update of record 123 leaves two base documents, "add|123" and "update|123".
            dataIdMap.put(MG_ID, StringUtil.build(operationMode, "|", dataObject.getId()));
            dataIdMap.put(MG_TIMESTAMP, timestamp);

                // 保存基本数据
            mongoTemplate.save(dataIdMap, collectionNameId);

            // 后置处理
            strategy.after(dataObject);

            boResult.setOp(action);
            boResult.setResultId(dataObject.getId());
            boResult.setBoDef(dataObject.getBoDef());

            // 返回本次操作的数据
            boResult.setDataObject(dataObject);
            // diffData gives the caller the ids produced for sub-tables plus the main id and, when
            // present, prpversion.
            subDataIdMaps.put("id", dataObject.getId());
            Object prpversionObj = dataObject.get("prpversion");
            if (null != prpversionObj) {
                subDataIdMaps.put("prpversion", prpversionObj);
            }
            boResult.addVariable("diffData", subDataIdMaps);


            if (this.isTx()) {
                mongoTransactionManager.commit(transaction);
            }
        } catch (Exception e) {
            // A failed auto-number recovery replaces the original exception, so the caller sees
            // the recovery error instead.
            Exception ee = recoverAutoNumbers(autoDataList, dataObject.getData());
            Exception re = BeanUtils.isNotEmpty(ee) ? ee : e;

            strategy.failure(dataObject, re);
            if (this.isTx()) {
                mongoTransactionManager.rollback(transaction);
                // In transaction mode the error is stored on the result rather than thrown;
                // callers must check getE to notice a failed save.
                boResult.setE(re);
            } else {
                throw new BaseException(re);
            }
        }
        return boResult;
    }


    /**
     * 保存数据
     *
     * @param dataObjects
     */
    public void save(DataObjectModel[] dataObjects) {
        if (BeanUtils.isEmpty(dataObjects))
            throw new BaseException(StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL.getCode(), StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL.getText());

        // Stops at the first failed record; records saved before it stay saved, because each save
        // call finishes its own write.
        for (DataObjectModel dataObject : dataObjects) {
            BoResultVo vo = save(dataObject);
            // In transaction mode save returns its error instead of throwing.
            if (BeanUtils.isNotEmpty(vo.getE())) {
                throw new BaseException(vo.getE());
            }
        }
    }

    public Exception saveUpload(List<DataObjectModel> models) {
        if (BeanUtils.isEmpty(models)) {
            return null;
        }
        // Outer transaction for the whole list; with Spring's default propagation, the save calls
        // inside take part in it, so the commit or rollback here decides for all the models.
        TransactionStatus transaction = getTransaction();
        try {

            for (DataObjectModel model : models) {
                BoResultVo vo = save(model);
                if (BeanUtils.isNotEmpty(vo.getE())) {
                    // Rethrowing the stored error sends control to the catch below, which rolls
                    // back the whole batch.
                    throw vo.getE();
                }
            }

            if (this.isTx()) {
                mongoTransactionManager.commit(transaction);
            }
        } catch (Exception e) {
            if (this.isTx()) {
                mongoTransactionManager.rollback(transaction);
                // In transaction mode the error is returned, and null means every model was saved.
                return e;
            } else {
                throw new BaseException(e);
            }
        }
        return null;
    }

    /**
     * 删除数据
     *
     * @param code
     * @param version
     * @param ids
     * @return
     */
    public Exception removeDataObject(String code, Integer version, String[] ids) {
        BoDefPo boDef = boDefRepository.getByCode(code, version);
        return removeDataObject(boDef, ids);

    }

    /**
     * 删除数据
     *
     * @param code
     * @param version
     * @param ids
     * @return
     */
    public Exception removeDataObjectByLogic(String code, Integer version, String[] ids, boolean isOpenEsSyncOnline) {
        BoDefPo boDef = boDefRepository.getByCode(code, version);
        return removeDataObjectByLogic(boDef, ids, isOpenEsSyncOnline);

    }

    /**
     * 物理删除数据
     *
     * @param boDefPo
     * @param ids
     * @return
     */
    public Exception removeDataObject(BoDefPo boDefPo, String[] ids) {
        // 获取集合名称
        Pair<String, String> names = getMongodbCollectionNamePair(boDefPo);
        String collectionName = names.getFirst();
        String collectionNameId = names.getSecond();

        TransactionStatus transaction = getTransaction();
        try {
            // Base records are keyed "operationMode|id", so they are matched by that suffix.
            for (String id : ids) {
                Query query = new Query(Criteria.where(MG_ID).is(id));
                // Pattern.quote treats the id literally, so for id "a.b" the pattern matches
                // "add|a.b" and "update|a.b" but not "add|axb"; removing the base entries as well
                // means sync no longer replays the record.
                mongoTemplate.remove(new Query(Criteria.where(MG_ID).regex("^[^|]*\\|" + Pattern.quote(id) + "$")), collectionNameId);
                mongoTemplate.remove(query, collectionName);
            }

            if (this.isTx()) {
                mongoTransactionManager.commit(transaction);
            }
        } catch (Exception e) {
            if (this.isTx()) {
                mongoTransactionManager.rollback(transaction);
                return e;
            } else {
                throw new BaseException(e);
            }
        }

        return null;
    }

    /**
     * 获取集合名称
     *
     * @param boDefPo
     * @return
     */
    public Pair<String, String> getMongodbCollectionNamePair(BoDefPo boDefPo) {
        // The first name is the data collection, and the second is the base collection of
        // "operationMode|id" entries.
        BoTablePo boTablePo = boTableRepository.convertBoTable(boDefPo);
        return boTablePo.getMongodbCollectionNamePair();
    }

    /**
     * 逻辑删除
     *
     * @param boDefPo
     * @param ids
     * @return
     */
    public Exception removeDataObjectByLogic(BoDefPo boDefPo, String[] ids, boolean isOpenEsSyncOnline) {
        // A missing definition ends the call quietly with null, the same value that reports
        // success.
        if (boDefPo == null) {
            return null;
        }

        // 获取集合名称
        Pair<String, String> names = getMongodbCollectionNamePair(boDefPo);
        String collectionName = names.getFirst();

        // One model is reused for every id; its id, mode, timestamp and data are overwritten on
        // each pass.
        DataObjectModel dataObject = getDataObjectModelByBoDef(boDefPo);
        dataObject.setOperationMode("update");
        // Clears the sub-definitions on the caller's definition object, which the model built
        // above also holds.
        boDefPo.setSubDefList(null);
		// 获取逻辑删除所需的公共字段信息
        String boCode = boDefPo.getCode();
        List<BoAttributePo> commonAttrList = boDefPo.getCommonAttrList();

        // Without common attributes there is no column to mark, so the method returns before
        // opening a transaction.
        if (BeanUtils.isEmpty(commonAttrList)) {
            return null;
        }

        TransactionStatus transaction = getTransaction();
        try {
            Long timestamp = DateUtil.current();
            for (String id : ids) {
                // Ids with no stored document are skipped without error.
                Map<String, Object> dataMap = mongoTemplate.findById(id, Map.class, collectionName);
                if (BeanUtils.isEmpty(dataMap)) {
                    continue;
                }
                String data = MapUtil.getString(dataMap, MG_DATA);

                dataObject.setId(id);
                dataObject.setOperationMode("update");
                dataObject.setTimestamp(timestamp);
                dataObject.setData(data);

                if (BeanUtils.isNotEmpty(commonAttrList)) {
                    for (BoAttributePo commonAttr : commonAttrList) {
                        // Common attributes are addressed as "boCode.attrCode", e.g. code "order"
                        // and attribute "deleted" give "order.deleted".
                        String key = StringUtil.build(boCode, ".", commonAttr.getCode());
                        Object colValue = dataObject.get(key);
                        // IP is filled only when empty; the delete flag is set to "Y", and the
                        // updater and update time are always overwritten.
                        if ("IP_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                            dataObject.set(key, ContextUtil.getCurrentUserIp());
                        } else if ("DELETED_".equalsIgnoreCase(commonAttr.getFieldName())) {
                            dataObject.set(key, "Y");
                        }else if ("UPDATE_BY_".equalsIgnoreCase(commonAttr.getFieldName())) {
                            dataObject.set(key, ContextUtil.getCurrentUserId());
                        }else if ("UPDATE_TIME_".equalsIgnoreCase(commonAttr.getFieldName())) {
                            dataObject.set(key, DateUtil.now());
                        }
                    }
                }


                // Only _data is replaced, so any other field on the fetched document is written
                // back unchanged.
                dataMap.put(MG_DATA, dataObject.getData());

                mongoTemplate.save(dataMap, collectionName);

                Map<String, Object> dataMapId = new HashMap<>();
                // The base entry is written as "update|id", so sync replays a logical delete as an
                // update carrying the deleted flag.
                dataMapId.put(MG_ID, StringUtil.build(dataObject.getOperationMode(), "|", id));
                dataMapId.put(MG_TIMESTAMP, timestamp);
                mongoTemplate.save(dataMapId, names.getSecond());
            }

            if (this.isTx()) {
                mongoTransactionManager.commit(transaction);
            }
        } catch (Exception e) {
            if (this.isTx()) {
                mongoTransactionManager.rollback(transaction);
                return e;
            } else {
                throw new BaseException(e);
            }
        }
        return null;
    }


    /**
     * 根据业务ID获取数据
     *
     * @param bizId 业务ID
     * @param code  业务代码
     * @return
     */
    public DataObjectModel getDataObject(String bizId, String code, Integer version) {
        // Missing arguments are reported as errors, while an unknown definition yields null and a
        // missing record throws ERROR_DATA_EMPTY.
        if (BeanUtils.isEmpty(bizId)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_ID.getCode(), StateEnum.ERROR_FORM_BO_ID.getText());
        }
        if (BeanUtils.isEmpty(code)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_CODE_NULL.getCode(), StateEnum.ERROR_FORM_BO_CODE_NULL.getText());
        }
        if (BeanUtils.isEmpty(version)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_VERSION_NULL.getCode(), StateEnum.ERROR_FORM_BO_VERSION_NULL.getText());
        }

        if (StringUtil.isBlank(code) || BeanUtils.isEmpty(version) || StringUtil.isBlank(bizId)) {
            return null;
        }

        BoDefPo boDef = boDefRepository.getByCode(code, version);
        if (boDef == null) {
            return null;
        }

        DataObjectModel dataObject = getDataObjectModelByBoDef(boDef);

        // 获取集合名称
        Pair<String, String> names = getMongodbCollectionNamePair(dataObject.getBoDef());
        String collectionName = names.getFirst();

        Map<String, Object> dataMap = mongoTemplate.findById(bizId, Map.class, collectionName);
        if (BeanUtils.isEmpty(dataMap)) {
            throw new BaseException(StateEnum.ERROR_DATA_EMPTY.getCode(), StateEnum.ERROR_DATA_EMPTY.getText());
        }

        String data = (String) dataMap.get(MG_DATA);

        dataObject.setData(data);
        // The version is read from the stored JSON, so an edit page can send it back as
        // pageVersion for the conflict check in save.
        dataObject.setVersion(getDataVersion(data));

        // The id is set only when the adapter left the model non-empty after loading the data.
        if (BeanUtils.isNotEmpty(dataObject) && !dataObject.isEmpty()) {
            dataObject.setId(bizId);
        }

        return dataObject;
    }

    /**
     * 同步数据,支持多租户
     *
     * @param code
     * @param version
     * @param tenantId
     * @param execution
     */
    public void sync(String code, Integer version, String tenantId, Function<List<DataObjectModel>, Void> execution) {
        if (TenantUtil.isTenantEnabled()) {
            // 设置租户
            try {
                // The tenant is forced before the data source is switched, so the lookups in
                // syncData run against that tenant.
                TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
                String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
                if (StringUtil.isNotBlank(dsAlias)) {
                    // The data source is switched only when an alias is found for the tenant;
                    // otherwise the current one stays.
                    DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
                }
                TenantContext.setTenantToken(ContextUtil.getCurrentAccessToken());
                TenantContext.setTenantId(tenantId);

                this.syncData(code, version, execution);
            } catch (Exception e) {
                throw new BaseException(e);
            } finally {
                // Runs whether sync succeeds or fails; it clears request and tenant context and
                // points the data source at the tenant context's alias.
                RequestContextHolder.resetRequestAttributes();
                TenantContext.clearTenantToken();
                ContextUtil.cleanAll();
                DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
                TenantContext.clearForceTenantObject();
            }
        } else {
            this.syncData(code, version, execution);
        }
    }

    private void syncData(String code, Integer version, Function<List<DataObjectModel>, Void> execution) {
        if (BeanUtils.isEmpty(code)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_CODE_NULL.getCode(), StateEnum.ERROR_FORM_BO_CODE_NULL.getText());
        }
        if (BeanUtils.isEmpty(version)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_VERSION_NULL.getCode(), StateEnum.ERROR_FORM_BO_VERSION_NULL.getText());
        }

        if (StringUtil.isBlank(code) || BeanUtils.isEmpty(version)) {
            return;
        }

        BoDefPo boDef = boDefRepository.getByCode(code, version);
        if (boDef == null) {
            return;
        }

        // 获取集合名称
        Pair<String, String> names = getMongodbCollectionNamePair(boDef);
        String collectionName = names.getFirst();
        String collectionNameId = names.getSecond();

        String step = StringUtil.build(code, "-", version);
        String stepId = UniqueIdUtil.getId();
        StopWatchUtil.initAndStartLocal(stepId, Level.DEBUG, step, stepId);
        // All base entries are loaded at once, and the pages below are cut from this in-memory
        // list.
        List<Map> idMaps = mongoTemplate.findAll(Map.class, collectionNameId);
        StopWatchUtil.stopAndPrintLocal(stepId, step);

        int page = 1;
        int limit = boDataSyncLimit;
        int totalCount = Optional.ofNullable(idMaps).orElse(Lists.newArrayList()).size();
        // The loop below runs at least once even with zero entries; syncDetail ignores an empty
        // page.
        boolean hasNext = totalCount > 0;
        PageResult pageResult = new PageResult(page, limit, totalCount);
        if (logger.isDebugEnabled()) {
            logger.debug("Starting to sync dataObjectModel of {}.", totalCount);
        }

        do {
            List<Map> subIdMaps = PageUtil.buildList(idMaps, pageResult);
            if (logger.isDebugEnabled()) {
                logger.debug("DataObjectModel's sync to page {}/{} of {}.", pageResult.getPage(), pageResult.getTotalPages(), subIdMaps.size());
            }
            syncDetail(execution, boDef, collectionName, subIdMaps);

            // hasNext is read before the page is advanced, so the last page is processed before
            // the loop ends.
            hasNext = pageResult.isHasNextPage();
            pageResult.setPage(pageResult.getNextPage());
        } while (hasNext);

        if (logger.isDebugEnabled()) {
            logger.debug("Finished of sync dataObjectModel of {}.", totalCount);
        }

    }

    private void syncDetail(Function<List<DataObjectModel>, Void> execution, BoDefPo boDef, String collectionName, List<Map> subIdMaps) {
        if (BeanUtils.isNotEmpty(subIdMaps)) {
            List<DataObjectModel> dataObjectModels = Lists.newArrayList();
            for (Map map : subIdMaps) {
                String bizId = MapUtil.getString(map, MG_ID);
                Long timestamp = MapUtil.getLong(map, MG_TIMESTAMP);
                // 基本数据ID格式为：操作类型|业务ID
                String[] bizIdArray = bizId.split("\\|");
                String action = bizIdArray[0];
                bizId = bizIdArray[1];

                DataObjectModel dataObject = getDataObjectModelByBoDef(boDef);
                Map<String, Object> dataMap = mongoTemplate.findById(bizId, Map.class, collectionName);

                // A base entry whose data document is gone is skipped.
                if (Objects.isNull(dataMap)) {
                    continue;
                }
                String data = (String) dataMap.get(MG_DATA);

                dataObject.setOperationMode(action);
                dataObject.setTimestamp(timestamp);
                dataObject.setData(data);
                dataObject.setVersion(getDataVersion(data));
                // The tenant comes from the context that sync set up.
                dataObject.setTenantId(TenantContext.getCurrentTenantId());

                if (BeanUtils.isNotEmpty(dataObject) && !dataObject.isEmpty()) {
                    dataObject.setId(bizId);
                    dataObjectModels.add(dataObject);
                }
            }

            // The callback runs once per non-empty page, even if every entry on that page was
            // skipped and the list is empty.
            execution.apply(dataObjectModels);
        }
    }


    public BoResultVo updateField(BoDefPo boDefPo, String pk, Map<String, Object> data) {
        // Loads the record through the table-based service, overlays the given fields, then saves
        // with validation on.
        DataObjectModel dataObject = this.boInstanceService.getDataObject("table", pk, boDefPo.getCode(), boDefPo.getVersion());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            dataObject.set(entry.getKey(), entry.getValue());
        }

        BoResultVo resultVo = this.save(dataObject);
        // In transaction mode a failed save is reported through resultVo.getE, and the changed
        // model is returned either way.
        resultVo.addVariable("dataObject", dataObject);

        return resultVo;
    }



    private DataObjectModel getDataObjectModelByBoDef(BoDefPo boDef) {
        return getDataObjectModelByBoDef(boDef, null);
    }

    /**
     * The save type is set before the adapter is chosen by data type, and null data makes the
     * adapter load an empty model.
     */
    private DataObjectModel getDataObjectModelByBoDef(BoDefPo boDef, Object data) {
        DataObjectModel model = new DataObjectModel();
        model.setDefId(boDef.getId());
        model.setBoDef(boDef);
        model.setSaveType(boDef.getSaveType());

        BoModelAdapter adapter = BoModelAdapterFactory.get(model.getDataType());
        adapter.loadData(data, model);

        return model;
    }


	/**
	 * Returns the integer under "version" in the record JSON, or 0 for blank data or a missing
	 * key; e.g. {"version":3} gives 3.
	 */
	private int getDataVersion(String data) {
		if (StringUtil.isBlank(data)) {
			return 0;
		}
		Map<String, Object> dataMap = JacksonUtil.toMap(data);
		return MapUtil.get(dataMap, VERSION, Integer.class, 0);
	}


    /**
     * Transactions are used only when the configured cluster connection mode is MULTIPLE, and
     * never when the properties bean is absent.
     */
    private boolean isTx() {
        if (BeanUtils.isNotEmpty(mongodbOptionProperties)) {
            return ClusterConnectionMode.MULTIPLE.equals(mongodbOptionProperties.getClusterConnectionMode());
        }
        return false;
    }

    private TransactionStatus getTransaction() {
        // A null definition makes the manager use Spring's default transaction settings.
        return this.isTx() ? mongoTransactionManager.getTransaction(null) : null;
    }

    /**
     * Returns each formula-issued identity to the identifier service along with the record data,
     * stopping at the first failure and returning its error; null means all were recovered or
     * there was nothing to recover.
     */
    private Exception recoverAutoNumbers(List<String> list, String data) {
        if (BeanUtils.isEmpty(list)) {
            return null;
        }

        for (String identity : list) {
            APIResult<?> result = identityService.recoverByAliasParams(new BusinessIdentifierVo(identity, data));
            if (!result.isSuccess()) {
                return new NotRequiredI18nException(result.getState(), result.getCause());
            }
        }
        return null;
    }
}
