/*
 * Prepares a business-object record tree for saving to MongoDB: it fills audit columns, strips
 * transient markers, assigns record ids, chooses insert or update, bumps the version, and gives
 * sub-records primary keys while dropping records flagged for deletion. The BoDefPo definition
 * tree is walked alongside the DataObjectModel data, and each visited node is addressed by a
 * dotted path such as "order.items[1].ip". executorType decides whether each node's work runs
 * inline or becomes a task on a MultiTaskExecutor. Tasks are all queued first, then started and
 * awaited, and their exceptions are merged into one NotRequiredI18nException. executeSubPk reads
 * the per-record save sign that removeUnpersistenceAttrData deletes, so it must run first for that
 * sign to have any effect.
 */
package com.lc.ibps.base.bo.helper;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.bo.constants.BoRelation;
import com.lc.ibps.base.bo.helper.executor.FillPublicAttrDataDetailRunner;
import com.lc.ibps.base.bo.helper.executor.RemoveUnpersistenceAttrDataOfMainRunner;
import com.lc.ibps.base.bo.helper.executor.RemoveUnpersistenceAttrDataOfSubRunner;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.executor.CalculateThreadSizeUtil;
import com.lc.ibps.base.framework.executor.ExecutorServiceFactory;
import com.lc.ibps.base.framework.executor.ICalculateThreadSize;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

/**
 * <pre>
 * 描述：Bo处理mongodb数据的相关辅助处理类
 * </pre>
 */
@Service
public class MongodbDataHelper {
    private static final Logger logger = LoggerFactory.getLogger(MongodbDataHelper.class);

    /**
     * Per-record marker under each sub-record path: the value "del" (any case) flags the record
     * for removal in executeSubPk, and a missing value counts as "upd"; it is stripped from the
     * main record and every sub-record before persisting.
     */
    private static final String RM_SUB_DATA_SAVE_SIGN = "_subDataSaveSign";
    /**
     * Second transient key stripped from every sub-record together with the save sign; nothing
     * else in this class reads it.
     */
    private static final String RM_$INDEX = "$index";
    /**
     * Top-level key holding a comma-separated list of full key paths that need new ids; read only
     * when sub-data recursion is off.
     */
    private static final String RM_NEW$SUBPARAMS = "new$SubParams";
    /**
     * Top-level key holding a comma-separated list of record paths to delete; read only when
     * sub-data recursion is off, and removed from the data once read.
     */
    private static final String RM_DEL$SUBPARAMS = "del$SubParams";


    /**
     * Defaults to true; when false, fillPublicAttrData returns at once. A null value would fail
     * when unboxed in the check.
     */
    @Value("${com.lc.ibps.bo.data.fill-public-attr-data.enabled:true}")
    private Boolean fillPublicAttrDataEnabled;
    /**
     * Defaults to true; when false, removeUnpersistenceAttrData returns at once.
     */
    @Value("${com.lc.ibps.bo.data.remove-unpersistence-attr-data.enabled:true}")
    private Boolean removeUnpersistenceAttrDataEnabled;

    /*
     * 执行类型: 0-同步; 1-默认共享线程池; 2-固定线程池
     */
    @Value("${com.lc.ibps.bo.data.executor.type:1}")
    private Integer executorType;
    /*
     * #子表处理是否采用递归, true-递归(那么删除子表记录会把它下挂子表记录也删除); false-不递归(那么删除子表记录只会需要子表中删除列表中的删除, 如果不删除只改变删除列表, 那么执行后子表中不更新)
     */
    @Value("${com.lc.ibps.bo.data.sub-data-execute.recursion.enabled:true}")
    private Boolean subDataExecuteRecursionEnabled;


    /**
     * Counts definition nodes, not data records: one for this definition plus every nested
     * sub-definition. A main definition with two subs, one of which has its own sub, gives 1 + (1
     * + 1) + 1 = 4.
     */
    private int calcSize(BoDefPo boDefPo) {
        int size = 1;
        if(Objects.nonNull(boDefPo.getSubDefList())) {
            List<BoDefPo> subs = boDefPo.getSubDefList();
            for(BoDefPo sub : subs) {
                size += calcSize(sub);
            }
        }
        return size;
    }

    /**
     * Pool size for executor type 2, computed lazily when the factory calls calculate().
     */
    private ICalculateThreadSize createCalculateThreadSize(DataObjectModel dataObject) {
        // 业务主对象线程由业务主对象增加
        ICalculateThreadSize calculateThreadSize = new ICalculateThreadSize() {
            @Override
            public int calculate() {
                int maxWorkCount = calcSize(dataObject.getBoDef());
                // Ceiling division: with 4 nodes and a hypothetical threadWorkCount of 3, workers
                // is 1 and the remainder is 1, so calculateWorkers becomes 2.
                int workers = maxWorkCount / CalculateThreadSizeUtil.threadWorkCount();
                int worker = maxWorkCount % CalculateThreadSizeUtil.threadWorkCount();
                int calculateWorkers = workers + (worker > 0 ? 1 : 0);
                // Returns the larger of that count and maxThreadSize, so the result is never below
                // maxThreadSize.
                return Math.max(calculateWorkers, CalculateThreadSizeUtil.maxThreadSize());
            }
        };
        return calculateThreadSize;
    }


    /**
     * 填充业务数据主表及子表的“公共属性”对应的列数据
     * @param dataObject 业务数据对象
     * @param extAttr    业务扩展属性
     */
    public void fillPublicAttrData(DataObjectModel dataObject, Map<String, Object> extAttr) {
        if(!this.fillPublicAttrDataEnabled) return;
        BoDefPo boDefPo = dataObject.getBoDef();
        String boCode = boDefPo.getCode();
        MultiTaskExecutor executor = null;
        boolean exe = false;
        ExecutorService executorService = null;
        String name = null;
        // Type 0 does the work on the calling thread; types 1 and 2 only choose a pool here and
        // queue work below; any other value leaves exe false, so nothing is filled.
        switch (executorType) {
            case 0:
                fillPublicAttrDataDetail(dataObject, extAttr, boCode, boDefPo.getCommonAttrList());
                // 递归子表进行处理
                fillPublicAttrDataSubDetail(dataObject, boCode, boDefPo.getSubDefList(), extAttr, executor);
                break;
            case 1:
                executorService = ExecutorServiceFactory.getDefaultSharedExecutorService();
                exe = true;
                break;
            case 2:
                executorService = ExecutorServiceFactory.createFixedExecutorService(createCalculateThreadSize(dataObject));
                exe = true;
                break;
            default:
                break;
        }
        if(exe) {
            name = "fill.public.attr.data";
            executor = new MultiTaskExecutor(name, executorService);
            List<BoAttributePo> caList = boDefPo.getCommonAttrList();
            // The main record's task is queued first; the sub walk then queues one task per
            // sub-record. Each task gets a fresh hyphen-free UUID as its id.
            executor.addTask(UUID.fastUUID().toString(true), new FillPublicAttrDataDetailRunner(this, dataObject, extAttr, boCode, caList), null);
            // 递归子表进行处理
            fillPublicAttrDataSubDetail(dataObject, boCode, boDefPo.getSubDefList(), extAttr, executor);

            // Runs only after every task is queued; waitForTasks blocks the caller until all of
            // them finish.
            executor.start();
            executor.waitForTasks();
            StringJoiner errorJoiner = new StringJoiner(",");
            // One entry per task id; a null value means success. Every failure is logged with its
            // stack trace and its message joined with commas.
            Map<String, Exception> results = executor.getResults();
            if (logger.isDebugEnabled()) logger.debug("{} : executor results => {}, result.key is taskId", name, results);
            // result.key is taskId, result.value is exception
            results.forEach((k, v) -> {
                if (null != v) {
                    logger.error("{}", v.getMessage(), v);
                    errorJoiner.add(v.getMessage());
                }
            });

            // All failures surface as a single exception with the ERROR_BPMN state code, and only
            // after all tasks have ended.
            if (errorJoiner.length() > 0) {
                int state = StateEnum.ERROR_BPMN.getCode();
                throw new NotRequiredI18nException(state, errorJoiner.toString());
            }
        }
    }

    /**
     * 填充业务数据表的“公共属性”对应的列数据(直接处理)
     * @param dataObject 业务数据对象
     * @param extAttr    业务扩展属性
     */
    public void fillPublicAttrDataDetail(DataObjectModel dataObject, Map<String, Object> extAttr, String boCode, List<BoAttributePo> commonAttrList) {
        // Each common attribute is read at "boCode.attrCode". Field names are matched ignoring
        // case, and only the first matching branch applies. A null or empty list leaves the data
        // unchanged.
        if(BeanUtils.isNotEmpty(commonAttrList)) {
            for(BoAttributePo commonAttr : commonAttrList) {
                String key = StringUtil.build(boCode, ".", commonAttr.getCode());
                Object colValue = dataObject.get(key);
                // Creation-type columns are set only when the current value is empty, so values
                // already present survive; the values come from extAttr keys "ip", "tenantId",
                // "dataStatus" and "userId", or from the fixed "N" and the current time.
                if("IP_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                    dataObject.set(key, extAttr.get("ip"), false);
                } else if("TENANT_ID_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                    dataObject.set(key, extAttr.get("tenantId"), false);
                } else if("DATA_STATUS_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                    dataObject.set(key, extAttr.get("dataStatus"), false);
                } else if("DELETED_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                    dataObject.set(key, "N", false);
                } else if("CREATE_BY_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                    dataObject.set(key, extAttr.get("userId"), false);
                } else if("CREATE_TIME_".equalsIgnoreCase(commonAttr.getFieldName()) && BeanUtils.isEmpty(colValue)) {
                    dataObject.set(key, DateUtil.now(), false);
                } else if("UPDATE_BY_".equalsIgnoreCase(commonAttr.getFieldName()) && "update".equalsIgnoreCase(dataObject.getOperationMode())) {
                    dataObject.set(key, extAttr.get("userId"), false);
                } else if("UPDATE_TIME_".equalsIgnoreCase(commonAttr.getFieldName()) && "update".equalsIgnoreCase(dataObject.getOperationMode())) {
                    dataObject.set(key, DateUtil.now(), false);
                }
            }
        }
    }

    /**
     * Walks sub-definitions depth-first, using each record's own path as the prefix for its
     * children. For main "order" with a one-to-many "items" holding two rows, it visits
     * "order.items[0]" and "order.items[1]", and so on downward.
     */
    private void fillPublicAttrDataSubDetail(DataObjectModel dataObject, String boCode, List<BoDefPo> subDefList, Map<String, Object> extAttr, MultiTaskExecutor executor) {
        if(BeanUtils.isNotEmpty(subDefList)) {
            for(BoDefPo subBoDefPo : subDefList) {
                String relation = subBoDefPo.getRelation();
                String subBoCode = subBoDefPo.getCode();
                String subKey = StringUtil.build(boCode, ".", subBoCode);
                Object subData = dataObject.get(subKey);
                // An empty or absent sub-record is skipped together with every level beneath it; a
                // relation that is neither one-to-one nor one-to-many is skipped the same way.
                if(BeanUtils.isNotEmpty(subData)) {
                    if(BoRelation.ONE2ONE.getValue().equalsIgnoreCase(relation)) {
                        // 子表是对象,它的列也有“公共属性”
                        String subKey0 = subKey;
                        // executorType is unboxed again here; types 1 and 2 only add tasks, which
                        // run later when the caller starts the executor.
                        switch (executorType) {
                            case 0:
                                fillPublicAttrDataDetail(dataObject, extAttr, subKey0, subBoDefPo.getCommonAttrList());
                                break;
                            case 1:
                            case 2:
                                List<BoAttributePo> caList = subBoDefPo.getCommonAttrList();
                                executor.addTask(
                                        UUID.fastUUID().toString(true),
                                        new FillPublicAttrDataDetailRunner(this, dataObject, extAttr, subKey0, caList),
                                        null);
                                break;
                        }
                        // 递归处理一下再下层
                        fillPublicAttrDataSubDetail(dataObject, subKey0, subBoDefPo.getSubDefList(), extAttr, executor);
                    } else if(BoRelation.ONE2MANY.getValue().equalsIgnoreCase(relation)) {
                        // 子表是列表,它的列也有“公共属性”
                        JSONArray subArray = (JSONArray) subData;
                        // For one-to-many the data must be a JSONArray, or the cast fails; each
                        // element is handled as its own record at the indexed path.
                        int size = subArray.size();
                        for(int i = 0; i < size; i++) {
                            // Yields paths such as "order.items[2]", so a common attribute "ip" of
                            // that row is read at "order.items[2].ip".
                            String subKey0 = StringUtil.build(subKey, "[", i, "]");
                            switch (executorType) {
                                case 0:
                                    fillPublicAttrDataDetail(dataObject, extAttr, subKey0, subBoDefPo.getCommonAttrList());
                                    break;
                                case 1:
                                case 2:
                                    List<BoAttributePo> caList = subBoDefPo.getCommonAttrList();
                                    executor.addTask(
                                            UUID.fastUUID().toString(true),
                                            new FillPublicAttrDataDetailRunner(this, dataObject, extAttr, subKey0, caList),
                                            null);
                                    break;
                            }
                            // 递归处理一下再下层
                            fillPublicAttrDataSubDetail(dataObject, subKey0, subBoDefPo.getSubDefList(), extAttr, executor);
                        }
                    }
                }
            }
        }
    }

    /**
     * 移除业务数据主表及子表的非持久化属性
     * @param dataObject 业务数据对象
     */
    public void removeUnpersistenceAttrData(DataObjectModel dataObject) {
        // Same structure as fillPublicAttrData: inline for type 0, pooled tasks for types 1 and 2.
        // Because this switch has no default branch, any other type removes nothing.
        if(!this.removeUnpersistenceAttrDataEnabled) return;
        BoDefPo boDefPo = dataObject.getBoDef();
        String boCode = boDefPo.getCode();
        MultiTaskExecutor executor = null;
        boolean exe = false;
        ExecutorService executorService = null;
        String name = null;
        switch (executorType) {
            case 0:
                removeUnpersistenceAttrDataOfMain(dataObject);
                // executor is null, and the sub walk only uses it in its pooled branches.
                removeUnpersistenceAttrDataOfSub(dataObject, boCode, boDefPo.getSubDefList(), executor);
                break;
            case 1:
                executorService = ExecutorServiceFactory.getDefaultSharedExecutorService();
                exe = true;
                break;
            case 2:
                executorService = ExecutorServiceFactory.createFixedExecutorService(createCalculateThreadSize(dataObject));
                exe = true;
                break;
        }
        if(exe) {
            name = "remove.unpersistence.attr.data";
            executor = new MultiTaskExecutor(name, executorService);
            // 主表
            executor.addTask(
                    UUID.fastUUID().toString(true),
                    new RemoveUnpersistenceAttrDataOfMainRunner(this, dataObject),
                    null);
            // 子表
            removeUnpersistenceAttrDataOfSub(dataObject, boCode, boDefPo.getSubDefList(), executor);
            // The main task and all sub-record tasks are queued before start, and failures are
            // merged into one exception below.
            executor.start();

            executor.waitForTasks();
            StringJoiner errorJoiner = new StringJoiner(",");
            Map<String, Exception> results = executor.getResults();
            if (logger.isDebugEnabled()) logger.debug("{} : executor results => {}, result.key is taskId", name, results);
            // result.key is taskId, result.value is exception
            results.forEach((k, v) -> {
                if (null != v) {
                    logger.error("{}", v.getMessage(), v);
                    errorJoiner.add(v.getMessage());
                }
            });

            if (errorJoiner.length() > 0) {
                int state = StateEnum.ERROR_BPMN.getCode();
                throw new NotRequiredI18nException(state, errorJoiner.toString());
            }
        }
    }
    /**
     * Removes only the top-level save sign; other keys of the main record are left in place.
     */
    public void removeUnpersistenceAttrDataOfMain(DataObjectModel dataObject) {
        // 主表的非持久化属性
        // 仅移除子保存标识
        dataObject.removeKeyAndValue(RM_SUB_DATA_SAVE_SIGN, false);
    }

    /**
     * Mirrors the fill walk, but for every non-empty sub-record it removes "path._subDataSaveSign"
     * and "path.$index", then descends into that record's sub-definitions.
     */
    private void removeUnpersistenceAttrDataOfSub(DataObjectModel dataObject, String boCode, List<BoDefPo> subDefList, MultiTaskExecutor executor) {
        if(BeanUtils.isNotEmpty(subDefList)) {
            for(BoDefPo subBoDefPo : subDefList) {
                String relation = subBoDefPo.getRelation();
                String subBoCode = subBoDefPo.getCode();
                String subKey = StringUtil.build(boCode, ".", subBoCode);
                Object subData = dataObject.get(subKey);
                if(BeanUtils.isNotEmpty(subData)) {
                    if(BoRelation.ONE2ONE.getValue().equalsIgnoreCase(relation)) {
                        // 子表的非持久化属性
                        String subKey0 = subKey;
                        // For a one-to-one sub "order.addr" these are
                        // "order.addr._subDataSaveSign" and "order.addr.$index".
                        String subRmKey0 = StringUtil.build(subKey0, ".", RM_SUB_DATA_SAVE_SIGN);
                        String subRmKey1 = StringUtil.build(subKey0, ".", RM_$INDEX);
                        switch (executorType) {
                            case 0:
                                removeUnpersistenceAttrDataOfSub(dataObject, subRmKey0, subRmKey1);
                                break;
                            case 1:
                            case 2:
                                executor.addTask(
                                        UUID.fastUUID().toString(true),
                                        new RemoveUnpersistenceAttrDataOfSubRunner(this, dataObject, subRmKey0, subRmKey1),
                                        null);
                                break;
                        }

                        // 下层
                        removeUnpersistenceAttrDataOfSub(dataObject, subKey0, subBoDefPo.getSubDefList(), executor);
                    } else if(BoRelation.ONE2MANY.getValue().equalsIgnoreCase(relation)) {
                        // 子表的非持久化属性
                        JSONArray subArray = (JSONArray) subData;
                        int size = subArray.size();
                        for(int i = 0; i < size; i++) {
                            // For the second row of "order.items" the keys become
                            // "order.items[1]._subDataSaveSign" and "order.items[1].$index".
                            String subKey0 = StringUtil.build(subKey, "[", i, "]");
                            String subRmKey0 = StringUtil.build(subKey0, ".", RM_SUB_DATA_SAVE_SIGN);
                            String subRmKey1 = StringUtil.build(subKey0, ".", RM_$INDEX);
                            switch (executorType) {
                                case 0:
                                    removeUnpersistenceAttrDataOfSub(dataObject, subRmKey0, subRmKey1);
                                    break;
                                case 1:
                                case 2:
                                    executor.addTask(
                                            UUID.fastUUID().toString(true),
                                            new RemoveUnpersistenceAttrDataOfSubRunner(this, dataObject, subRmKey0, subRmKey1),
                                            null);
                                    break;
                            }

                            // 下层
                            removeUnpersistenceAttrDataOfSub(dataObject, subKey0, subBoDefPo.getSubDefList(), executor);
                        }
                    }
                }
            }
        }
    }
    /**
     * Removes the two given keys from the shared data object; the pooled runner is given this
     * helper and the same keys.
     */
    public void removeUnpersistenceAttrDataOfSub(DataObjectModel dataObject, String subRmKey0, String subRmKey1) {
        dataObject.removeKeyAndValue(subRmKey0, false);
        dataObject.removeKeyAndValue(subRmKey1, false);
    }

    /**
     * 为新主键记录创建记录Id
     * @param dataObject
     * @param boDefPo
     * @return 始终为false
     */
    public boolean createId(DataObjectModel dataObject, BoDefPo boDefPo) {
        // The generated id goes both on the model and under the primary-key attribute's code, used
        // as-is without a boCode prefix.
        dataObject.setId(UniqueIdUtil.getId());
        dataObject.set(boDefPo.getPkAttr().getCode(), dataObject.getId(), false);
        return false;
    }

    /**
     * 根据_id是否存在以及传递来的OperationMode判断 add(insert), upd(update)
     * @param mongoTemplate
     * @param dataObject
     * @param collectionName
     * @return <action, operationMode>
     * @throws Exception
     */
    public Pair<String, String> createAction(MongoTemplate mongoTemplate, DataObjectModel dataObject, String collectionName) throws Exception {
        // add, upd
        String action = "add", operationMode = dataObject.getOperationMode();
        // An explicit mode wins, matched ignoring case: "add" maps to action "add" and "update" to
        // action "upd", without touching the database.
        if("add".equalsIgnoreCase(operationMode)) {
            action = "add";
        } else if("update".equalsIgnoreCase(operationMode)) {
            action = "upd";
        } else {
            // 其它情况:按原来逻辑"_id"是否存在作为是否是新增或修改的逻辑
            try {
                // Any other mode, including null, asks the named collection whether a document
                // with the model's id as _id exists; a database failure propagates unchanged.
                Query query = new Query(Criteria.where("_id").is(dataObject.getId()));
                boolean hasData = mongoTemplate.exists(query, collectionName);
                // If a document with this _id exists, the mode on dataObject is also switched to
                // "update". If none exists, the action stays "add" and the original mode is
                // returned, "add" when it is null (Pair takes no null).
                if(hasData) {
                    operationMode = "update";
                    dataObject.setOperationMode(operationMode);
                    action = "upd";
                }
            } catch (Exception e) {
                throw e;
            }
        }
        // With mode "save" and no matching document this yields ("add", "save"); with mode null
        // and a match it yields ("upd", "update").
        return Pair.of(action, Objects.toString(operationMode, action));
    }

    /**
     * 执行通用属性的版本号变更: +1
     * @param dataObject
     * @param boDefPo
     */
    public void executeVersion(DataObjectModel dataObject, BoDefPo boDefPo) {
        // 如果属性定义中包含 version 属性
        BoAttributePo boAttributePo = boDefPo.getAttr("version");
        // Only a definition with a "version" attribute gets a version change; the value is read
        // and written at the top-level key "version", without a boCode prefix.
        if(Objects.nonNull(boAttributePo)) {
            Object verObj = dataObject.get("version");
            // A null or blank value becomes 1; otherwise the text is parsed and incremented, so
            // "3" becomes 4. Non-numeric text throws NumberFormatException.
            verObj = Objects.isNull(verObj) || StringUtil.isBlank(verObj.toString()) ? 1 : Integer.valueOf(verObj.toString()) + 1;
            dataObject.set("version", verObj, false);
        }
    }

    /**
     * 子表的主键生成
     * @param dataObject
     * @return <子表列标记, 主键值>
     */
    public Map<String, Object> executeSubPk(DataObjectModel dataObject) {
        BoDefPo boDefPo = dataObject.getBoDef();
        String boCode = boDefPo.getCode();
        // Maps each key path that received a new id to that id; it stays empty when no path needs
        // one.
        Map<String, Object> subDataIdMaps = Maps.newConcurrentMap();
        // 删除列标记
        List<String> removeKeyList = Lists.newArrayList();
        // 子表列标记
        List<String> subKeyList = Lists.newArrayList();
        // Recursion mode finds its work by walking the data under the definition tree; the other
        // mode uses the two comma-separated lists stored on the data object.
        if(subDataExecuteRecursionEnabled) {
            // 递归子表进行处理
            if(BeanUtils.isNotEmpty(boDefPo.getSubDefList())) {
                executeSubPk(dataObject, boCode, boDefPo.getSubDefList(), removeKeyList, subKeyList);
            }
        } else {
            // A missing list is read as empty; for example "order.items[0].id,order.items[2].id"
            // under new$SubParams gives each of those two paths a fresh id.
            Object removeKeyObj = dataObject.get(RM_DEL$SUBPARAMS);
            String removeKeyStr = Optional.ofNullable(removeKeyObj).orElse("").toString();
            if(StringUtil.isNotBlank(removeKeyStr)) {
                removeKeyList.addAll(Arrays.asList(StringUtil.split(removeKeyStr, ",")));
            }
            Object subKeyObj = dataObject.get(RM_NEW$SUBPARAMS);
            String subKeyStr = Optional.ofNullable(subKeyObj).orElse("").toString();
            if(StringUtil.isNotBlank(subKeyStr)) {
                subKeyList.addAll(Arrays.asList(StringUtil.split(subKeyStr, ",")));
            }
            /*
            删除后就无法进行更新操作，故此：
             1、仅更新子数据，一定要有以下2个操作
             2、如果再添加子记录，逻辑会将添加词条给插入
             */
            if(Objects.nonNull(removeKeyObj)) dataObject.removeKeyAndValue(RM_DEL$SUBPARAMS, false);
            // Both list keys are removed once read, so they are not saved with the record.
            if(Objects.nonNull(subKeyObj)) dataObject.removeKeyAndValue(RM_NEW$SUBPARAMS, false);
        }
        // Ids go in before any removal, while the indexed paths still address their records.
        if(BeanUtils.isNotEmpty(subKeyList)) {
            // Ids are written before removals run, which is what the note above relies on.
            addSubDataIds(dataObject, subDataIdMaps, subKeyList);
        }
        // 删除不需要的子数据
        if(BeanUtils.isNotEmpty(removeKeyList)) {
            removeSubDatas(dataObject, removeKeyList);
        }

        return subDataIdMaps;
    }
    private void addSubDataIds(DataObjectModel dataObject, Map<String, Object> subDataIdMaps, List<String> subKeyList) {
        // 子表的记录主键设置
        for(String subKey : subKeyList) {
            // Each path gets its own new id, overwriting any existing value; a path listed twice
            // ends with the second id in both the data and the map.
            String id = UniqueIdUtil.getId();
            dataObject.set(subKey, id, false);
            subDataIdMaps.put(subKey, id);
        }
    }
    private void removeSubDatas(DataObjectModel dataObject, List<String> removeKeyList) {
        // Last path first, so removing a list element does not shift the ones still to remove.
        for(String removeKey : Lists.reverse(removeKeyList)) {
            // Given [order.items[1], order.items[3]], items[3] is removed first, so items[1]'s
            // removal cannot shift it to another position first.
            dataObject.removeKeyAndValue(removeKey, false);
        }
    }
    /**
     * Each sub-definition must have a primary-key attribute, as its code is read before the data
     * is checked. Save signs are compared ignoring case, and a missing sign counts as "upd".
     */
    private void executeSubPk(DataObjectModel dataObject, String boCode, List<BoDefPo> subDefList, List<String> removeKeyList, List<String> subKeyList) {
        for(BoDefPo subBoDefPo : subDefList) {
            String subBoCode = subBoDefPo.getCode();
            String relation = subBoDefPo.getRelation();
            // 子表的主键属性 实例
            BoAttributePo pkAttr = subBoDefPo.getPkAttr();
            // 子表的主键属性 列标记
            String subPk = pkAttr.getCode();
            String subKey = StringUtil.build(boCode, ".", subBoCode);
            Object subData = dataObject.get(subKey);
            if(BeanUtils.isNotEmpty(subData)) {
                if(BoRelation.ONE2ONE.getValue().equalsIgnoreCase(relation)) {
                    String subKey0 = subKey;
                    String subRmKey0 = StringUtil.build(subKey0, ".", RM_SUB_DATA_SAVE_SIGN);
                    // The sign is read before removeUnpersistenceAttrData strips it; once
                    // stripped, every record counts as "upd" and none is removed here.
                    Object subRmKey0Value = dataObject.get(subRmKey0);
                    subRmKey0Value = Optional.ofNullable(subRmKey0Value).orElse("upd");
                    String subPkKey0 = StringUtil.build(subKey0, ".", subPk);
                    Object subPkValue = dataObject.get(subPkKey0);
                    // 子表的删除标识
                    if("del".equalsIgnoreCase(subRmKey0Value.toString())) {
                        // The whole one-to-one record is queued for removal, and continue skips
                        // its key check and all of its sub-records.
                        removeKeyList.add(subKey0);
                        continue;
                    }
                    if(BeanUtils.isEmpty(subPkValue)) {
                        subKeyList.add(subPkKey0);
                    }
                    // 递归
                    if(BeanUtils.isNotEmpty(subBoDefPo.getSubDefList())) {
                        executeSubPk(dataObject, subKey0, subBoDefPo.getSubDefList(), removeKeyList, subKeyList);
                    }
                } else if(BoRelation.ONE2MANY.getValue().equalsIgnoreCase(relation)) {
                    // 子表对象数据
                    JSONArray subArray = (JSONArray) subData;
                    int size = subArray.size();
                    for(int i = 0; i < size; i++) {
                        String subKey0 = StringUtil.build(subKey, "[", i, "]");
                        String subRmKey0 = StringUtil.build(subKey0, ".", RM_SUB_DATA_SAVE_SIGN);
                        Object subRmKey0Value = dataObject.get(subRmKey0);
                        subRmKey0Value = Optional.ofNullable(subRmKey0Value).orElse("upd");
                        String subPkKey0 = StringUtil.build(subKey0, ".", subPk);
                        Object subPkValue = dataObject.get(subPkKey0);
                        // 子表的删除标识
                        if("del".equalsIgnoreCase(subRmKey0Value.toString())) {
                            // A deleted row is queued by its indexed path and its descendants are
                            // not visited; since indexes rise, the list grows in ascending order,
                            // which removeSubDatas then reverses.
                            removeKeyList.add(subKey0);
                        } else {
                            if(BeanUtils.isEmpty(subPkValue)) {
                                // Only kept rows whose primary key is empty receive an id, so rows
                                // that already have keys keep them.
                                subKeyList.add(subPkKey0);
                            }
                            // 递归
                            if(BeanUtils.isNotEmpty(subBoDefPo.getSubDefList())) {
                                executeSubPk(dataObject, subKey0, subBoDefPo.getSubDefList(), removeKeyList, subKeyList);
                            }
                        }
                    }
                }
            }
        }
    }



}
