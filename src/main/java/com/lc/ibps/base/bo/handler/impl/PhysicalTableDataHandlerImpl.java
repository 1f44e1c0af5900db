/*
 * Builds parameterized SQL for business-object tables described by BoTablePo: selects, key-only
 * selects, inserts, updates, physical deletes and logical deletes, each returned as a SqlMapVo
 * carrying SQL text, parameters and a data-source alias. Saves enter through the public genSqlMap
 * with instance data and a save mode. The private genSqlMap builds the table's own statement, and
 * genSubSql then walks the child tables and calls back into genSqlMap for every child row. A
 * per-thread flag decides whether placeholders are written as "?" or as MyBatis "#{pN…}" names,
 * and every builder reads it while appending conditions. Some paths run queries (getDatas) or an
 * auto-increment insert while building, so the database is read during generation.
 */
package com.lc.ibps.base.bo.handler.impl;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.query.QueryOperation;
import com.lc.ibps.api.bo.constants.BoRelation;
import com.lc.ibps.api.form.sql.service.IJacksonSqlBuilder;
import com.lc.ibps.base.bo.handler.PhysicalTableDataHandler;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringConverter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class PhysicalTableDataHandlerImpl implements PhysicalTableDataHandler {
    private static final Logger logger = LoggerFactory.getLogger(PhysicalTableDataHandlerImpl.class);

    /**
     * Starting every WHERE with a condition that is always true lets each builder append " and
     * col=?" for every key without tracking whether it is the first condition.
     */
    private static final String WHERE_CLAUSE = " WHERE 1 = 1 ";

    /**
     * Per-thread switch for named MyBatis placeholders: any non-null value turns named mode on.
     * TransmittableThreadLocal lets that library hand the value on to tasks it wraps for pooled
     * threads.
     */
    static private final ThreadLocal<String> LOCAL_MYBATIS_NAMED_PARAMTER = new TransmittableThreadLocal<>();

    /**
     * Sort direction for the primary-key ORDER BY that the select builders add; it applies only
     * when they filter by primary key (master), since only then is a key column recorded.
     */
    @Value("${business.table.sub.order.asc:true}")
    private boolean asc;

    /**
     * Chooses the cascade strategy in createDeleteSqlMapSingleAll: true reads the child rows and
     * deletes them one by one by primary key, false deletes by the parent's foreign-key value in
     * one statement.
     */
    @Value("${business.table.sub.delete.pk:true}")
    private boolean pkDeletable;

    @Autowired
    public void setCurrentContext(CurrentContext currentContext) {
        this.currentContext = currentContext;
    }

    protected CurrentContext currentContext;
    protected JdbcTemplateProvider jdbcTemplateProvider;
    protected MybatisTemplateProvider mybatisTemplateProvider;

    @Autowired
    public void setJdbcTemplateProvider(JdbcTemplateProvider jdbcTemplateProvider) {
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Autowired
    public void setMybatisTemplateProvider(MybatisTemplateProvider mybatisTemplateProvider) {
        this.mybatisTemplateProvider = mybatisTemplateProvider;
    }

    /**
     * Turns a table's filter rule tree (JSON) into a WHERE fragment plus named values, used only
     * by the select builder that takes an extend map.
     */
    protected IJacksonSqlBuilder jacksonSqlBuilder;

    @Autowired
    public void setJacksonSqlBuilder(IJacksonSqlBuilder jacksonSqlBuilder) {
        this.jacksonSqlBuilder = jacksonSqlBuilder;
    }

    /**
     * Only presence matters; the stored string itself is never read.
     */
    private boolean isMybatisNamedParamter() {
        return LOCAL_MYBATIS_NAMED_PARAMTER.get() != null;
    }

    @Override
    public void setMybatisNamedParamter() {
        // The flag stays set on this thread until removeMybatisNamedParamter runs, so every later
        // build on the same thread writes named placeholders.
        LOCAL_MYBATIS_NAMED_PARAMTER.set("0");
    }

    @Override
    public void removeMybatisNamedParamter() {
        // Clears the flag so this thread goes back to "?" placeholders; genSqlMap also uses this
        // pair to switch named mode off around an insert it runs itself.
        LOCAL_MYBATIS_NAMED_PARAMTER.remove();
    }

    @Override
    public SqlMapVo genSqlMap(BoTablePo boTable, String bizId) {
        // Defaults to the master form: the row is located by primary key rather than by foreign
        // key.
        return genSqlMap(boTable, bizId, true);
    }

    @Override
    public SqlMapVo genSqlMap(BoTablePo boTable, String bizId, boolean isMaster) {
        SqlMapVo sqlMap = createSelectSqlMap(boTable, bizId, isMaster);
        return sqlMap;
    }

    /**
     * 获取SQL
     *
     * @param boTable
     * @param bizId           主键ID，通常可以理解为当前对外提供访问请求的构造值，不一定是真正的主键ID
     * @param isMaster        是否为主表
     * @return
     */
    private SqlMapVo createSelectSqlMap(BoTablePo boTable, String bizId, boolean isMaster) {
        // Lists every BO column, filters by primary key (master) or foreign key (child) using
        // bizId, and sorts only in the master case. Example: columns ID_ and NAME_ of table T,
        // master, positional mode gives "SELECT  ID_, NAME_ FROM T WHERE 1 = 1  and ID_=? ORDER BY
        // ID_ ASC " with param [bizId].
        SqlMapVo sqlMap = new SqlMapVo();
        Object[] param = new Object[]{};
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        List<BoColumnPo> boColumnList = boTable.getBoColumnList();
        for (BoColumnPo bc : boColumnList) {
            sql.append(" ").append(bc.getName()).append(",");
        }
        // 去掉，
        sql.setLength(sql.length() - 1);
        sql.append(" FROM ").append(boTable.getName()).append(WHERE_CLAUSE);
        String pk = null;
        // Named placeholders are numbered p0, p1… in the order they are appended, which is also
        // the order of the param array, so name and value positions line up.
        int paramterIndex = 0;
        if(isMaster){
            List<Column> pkColumns = boTable.getPrimayKey();
            // 此处主键只能有一个值
            for(Column col : pkColumns){
                String colName = col.getName();
                pk = colName;
                // Date and number columns get a type suffix taken from QueryOperation; every other
                // type gets none, so a varchar key yields "#{p0}".
                if (isMybatisNamedParamter()) {
                    String jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=#{p").append(paramterIndex++).append(jdbcType).append("}");
                }else {
                    sql.append(" ").append("and").append(" ").append(colName).append("=?");
                }

                // The array grows by one per key column, keeping its length equal to the number of
                // placeholders; every key column receives the same bizId.
                param = Arrays.copyOf(param,param.length+1);
                //兼容单独动态表单配置数字类型主键的情况
                if((("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())) && StringUtil.isEmpty(bizId)){
                    param[param.length - 1] = 0;
                }else {
                    param[param.length - 1] = bizId;
                }
            }
        }else {
            // Child form: bizId stands for the parent's value of the foreign key, so all rows
            // under that parent are returned; pk stays null, so no ORDER BY is added.
            List<Column> fkColumns = boTable.getForeignKey();
            // 此处外键只能有一个
            for(Column col : fkColumns){
                String colName = col.getName();
                if (isMybatisNamedParamter()) {
                    String jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=#{p").append(paramterIndex++).append(jdbcType).append("}");
                }else {
                    sql.append(" ").append("and").append(" ").append(colName).append("=?");
                }

                param = Arrays.copyOf(param,param.length+1);
                //兼容单独动态表单配置数字类型主键的情况
                if ((("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())) && StringUtil.isEmpty(bizId)){
                    param[param.length - 1] = 0;
                }else {
                    param[param.length - 1] = bizId;
                }
            }
        }
        // With more than one key column, pk holds the name of the last one, so that column alone
        // drives the ordering.
        if (StringUtil.isNotEmpty(pk)) {
            if (asc) {
                sql.append(" ORDER BY ").append(pk).append(" ASC ");
            } else {
                sql.append(" ORDER BY ").append(pk).append(" DESC ");
            }
        }
        // Reads use a single parameter array (setParam), which getDatas reads back with getParam;
        // the write builders use setParams with a list of arrays instead.
        sqlMap.setSql(sql.toString());
        sqlMap.setParam(param);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }

    /**
     * 获取SQL
     *
     * @param boTable
     * @param bizId  主键ID，通常可以理解为当前对外提供访问请求的构造值，不一定是真正的主键ID
     * @param isMaster
     * @return
     */
    private SqlMapVo createSelectCountSqlMap(BoTablePo boTable, String bizId, boolean isMaster) {
        // Selects only the primary-key column(s) of the row keyed by bizId rather than all
        // columns. With isMaster false neither columns nor conditions are added, so the SQL stays
        // "SELECT " and the parameters stay empty.
        SqlMapVo sqlMap = new SqlMapVo();
        Object[] param = new Object[]{};
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("SELECT ");
        int paramterIndex = 0;
        if(isMaster){
            // The FROM and WHERE parts go into their own buffer so the selected column list can be
            // closed before they are appended.
            StringBuilder sql = new StringBuilder();
            sql.append(" FROM ").append(boTable.getName()).append(WHERE_CLAUSE);
            List<Column> pkColumns = boTable.getPrimayKey();
            // 此处主键只能有一个值
            for(Column col : pkColumns){
                String colName = col.getName();
                selectSql.append(colName).append(",");
                if (isMybatisNamedParamter()) {
                    String jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=#{p").append(paramterIndex++).append(jdbcType).append("}");
                }else {
                    sql.append(" ").append("and").append(" ").append(colName).append("=?");
                }
                param = Arrays.copyOf(param,param.length+1);
                //兼容单独动态表单配置数字类型主键的情况
                if ((("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())) && StringUtil.isEmpty(bizId)){
                    param[param.length - 1] = 0;
                }else {
                    param[param.length - 1] = bizId;
                }
            }
            // 删除最后一个逗号
            selectSql.setLength(selectSql.length() - 1);
            selectSql.append(sql);
        }

        // The key-only select returns the same single-array form as the full select.
        sqlMap.setSql(selectSql.toString());
        sqlMap.setParam(param);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }

    @Override
    public SqlMapVo genCountSqlMap(BoTablePo boTable, String bizId, boolean isMaster) {
        SqlMapVo sqlMap = createSelectCountSqlMap(boTable, bizId, isMaster);
        return sqlMap;
    }

    @Override
    public List<SqlMapVo> genSqlMap(BoTablePo boTable, Map<String, Object> instDataMap, String saveMode,Map<String,Object> extAttr) {
        // Debug logging prints the whole submitted instance data, so it is guarded to avoid
        // building the message otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug("sql create , saveMode = {}, data = {}", saveMode, instDataMap);
        }
        List<SqlMapVo> sqls = genSqlMap(boTable, instDataMap, saveMode, true,extAttr);
        return sqls;
    }

    /**
     * 生成添加，修改，或者删除的语句。
     *
     * @param boTable
     * @param instDataMap
     * @param saveMode
     * @param isMaster
     * @return
     */
    private List<SqlMapVo> genSqlMap(BoTablePo boTable, Map<String, Object> instDataMap, String saveMode, boolean isMaster,Map<String, Object> extAttr) {
        // Returns the statements in the order they must run; an empty list means nothing to write.
        // For a child table, instDataMap is already that table's single row.
        List<SqlMapVo> sqls = new ArrayList<>();
        SqlMapVo vo = null;
        Map<String, Object> masterDataMap = instDataMap;
        // 主表
        if (isMaster) {
            // Master data arrives wrapped: the row is the value stored under the table's def code,
            // and child rows are nested inside it under their own def codes.
            masterDataMap = (Map<String, Object>) instDataMap.get(boTable.getDefCode());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("sql create = {}", masterDataMap);
        }
        // 如果数据为空，则没有数据了，不需要创建SQL
        if (BeanUtils.isEmpty(masterDataMap)) {
            return sqls;
        }
        // 页面主键生成ID
        String masterId = null;
        String pkKey;
        String pkType;
        //兼容外部不使用主键的情况
        List<Column> pks = boTable.getPrimayKey();

        // Tables without key columns fall back to attribute "id" of type varchar, so such rows
        // take the generated-ID path.
        pkKey = "id";
        pkType = "varchar";

        if (BeanUtils.isNotEmpty(pks)) {
            // Only the first key column decides both the key attribute and whether the key is
            // numeric.
            pkKey = boTable.getPrimayKey().get(0).getAttrCode();
            pkType = boTable.getPrimayKey().get(0).getColumnType();
        }

        // 优化页面有修改,但是没有提供主键数据的情况。
        if (BeanUtils.isEmpty(masterDataMap.get(pkKey))) {
            // A row without a key value is always inserted, even when upd, del or del_logic was
            // requested.
            saveMode = "add";
        }
        if ("add".equalsIgnoreCase(saveMode)) {
            // Numeric keys are taken to be auto-increment, and this is allowed only when the
            // table's database type is "mysql"; any other database throws, even when a key value
            // was supplied.
            if ("int".equalsIgnoreCase(pkType)||"number".equalsIgnoreCase(pkType)) {
                String dbtype = getDbType(boTable);
                if (!"mysql".equals(dbtype)) {
                    throw new BaseException(StateEnum.ERROR_SQL_PRIMARY_KEY_AUTO_INCREMENTING_ONLY_MYSQL.getCode(),
                            StateEnum.ERROR_SQL_PRIMARY_KEY_AUTO_INCREMENTING_ONLY_MYSQL.getText());
                }
                // Auto-increment insert: the key column is bound to null. Named mode is switched
                // off while this statement is built because it may be run directly through
                // JdbcTemplate with "?" placeholders; the flag is restored right after.
                if (BeanUtils.isEmpty(masterDataMap.get(pkKey))) {
                    boolean flag = false;
                    if (isMybatisNamedParamter()) {
                        flag = true;
                        removeMybatisNamedParamter();
                    }
                    vo = createInsertSqlMap(boTable, null, masterDataMap, isMaster,extAttr);
                    if (flag) {
                        setMybatisNamedParamter();
                    }
                    // With child tables present the insert runs now, so the generated id can be
                    // written into the row and into boTable, where the child rows read it as their
                    // parent value. The statement is then not queued; without children it is
                    // queued and no id is known here.
                    if (BeanUtils.isNotEmpty(vo) && boTable.getSubTableList().size() > 0) {
                        int idValue;
                        JdbcTemplate jdbcTemplate;
                        if (StringUtil.isNotEmpty(vo.getDsAlias())) {
                            jdbcTemplate = TableMetaUtil.getJdbcTemplateByDsAlias(vo.getDsAlias());
                        } else {
                            jdbcTemplate = TableMetaUtil.getJdbcTemplateByDsAlias(DataSourceUtil.getDefaultDsAlias());
                        }
                        // Only the first parameter array is passed, which is the single array
                        // createInsertSqlMap produced; the returned int id becomes the string
                        // masterId.
                        idValue = jdbcTemplateProvider.insertAndGetAutoIncrementId(jdbcTemplate, vo.getSql(), vo.getParams().get(0));
                        masterId = StringUtil.build(idValue,"");
                        boTable.setId(masterId);
                        masterDataMap.put(pkKey, masterId);
                    } else {
                        sqls.add(vo);
                    }


                } else {
                    masterId = BeanUtils.isEmpty(masterDataMap.get(pkKey)) ? UniqueIdUtil.getId()
                            : masterDataMap.get(pkKey).toString();
                    boTable.setId(masterId);
                    boTable.setBizId(masterId);
                    masterDataMap.put(pkKey, masterId);
                    vo = createInsertSqlMap(boTable, masterId, masterDataMap, isMaster,extAttr);
                    if (BeanUtils.isNotEmpty(vo)) {
                        sqls.add(vo);
                    }
                }

            } else {
                // String keys: a supplied key is kept, otherwise UniqueIdUtil supplies one. It is
                // stored in boTable (id and bizId) and back into the row, so the insert binds it
                // and genSubSql uses boTable.getId() as the children's parent value.
                masterId = BeanUtils.isEmpty(masterDataMap.get(pkKey)) ? UniqueIdUtil.getId()
                        : masterDataMap.get(pkKey).toString();
                boTable.setId(masterId);
                boTable.setBizId(masterId);
                masterDataMap.put(pkKey, masterId);
                vo = createInsertSqlMap(boTable, masterId, masterDataMap, isMaster,extAttr);
                if (BeanUtils.isNotEmpty(vo)) {
                    sqls.add(vo);
                }
            }

        } else if ("upd".equalsIgnoreCase(saveMode)) {
            // The key is non-empty here because an empty key already switched the mode to add.
            boTable.setId(masterDataMap.get(pkKey).toString());
            boTable.setBizId(masterDataMap.get(pkKey).toString());
            vo = createUpdateSqlMap(boTable, masterDataMap, isMaster,extAttr);
            if (BeanUtils.isNotEmpty(vo)) {
                sqls.add(vo);
            }
        } else if ("del".equalsIgnoreCase(saveMode)) {
            // createDeleteSqlMap returns deletes for child rows ahead of the row's own delete, so
            // children are removed before their parent.
            List<SqlMapVo> sqlVos = createDeleteSqlMap(boTable, masterDataMap, isMaster,extAttr);
            if (BeanUtils.isNotEmpty(sqlVos)) {
                sqls.addAll(sqlVos);
            }

            // 从表数据删除时级联删除其下级表数据
            if (!isMaster && boTable.hasSub()) {
                List<Column> pkCols = boTable.getPrimayKey();
                String pkKey0 = pkCols.get(0).getAttrCode();

                List<BoTablePo> subTables = boTable.getSubTableList();

                for (BoTablePo subBoTable : subTables) {
                    List<Column> subPkCols = subBoTable.getPrimayKey();
                    String subPkKey = subPkCols.get(0).getAttrCode();

                    // The child form of the select filters on the sub-table's foreign key, so this
                    // reads every stored sub-row whose parent is the row being deleted.
                    SqlMapVo selectSql = createSelectSqlMap(subBoTable, masterDataMap.get(pkKey0).toString(), false);
                    List<Map<String, Object>> datas = getDatas(subBoTable, selectSql);

                    if (BeanUtils.isNotEmpty(datas)) {
                        // One map is reused and cleared for each stored row, so it carries only
                        // that row's key when the delete statements are built from it.
                        Map<String,Object> subDataMap = new HashMap<>();
                        for (Map<String, Object> data : datas) {
                            String subId = MapUtil.getString(data, subPkKey);
                            subDataMap.clear();
                            subDataMap.put(subPkKey, subId);
                            List<SqlMapVo> sqlVos0 = createDeleteSqlMap(subBoTable, subDataMap, false,extAttr);
                            if (BeanUtils.isNotEmpty(sqlVos0)) {
                                sqls.addAll(sqlVos0);
                            }
                        }
                    }
                }
                return sqls;
            }

        } else if ("del_logic".equalsIgnoreCase(saveMode)) {
            List<SqlMapVo> sqlVos = createDeleteLogicSqlMap(boTable, masterDataMap, isMaster,extAttr);
            if (BeanUtils.isNotEmpty(sqlVos)) {
                sqls.addAll(sqlVos);
            }
        }

        // Master deletes end here: child rows were already covered by createDeleteSqlMap or
        // createDeleteLogicSqlMap from the nested submitted data.
        if (isMaster && ("del".equalsIgnoreCase(saveMode) || "del_logic".equalsIgnoreCase(saveMode))) {
            return sqls;
        }

        // For add and upd, and for child deletes without sub-tables, child tables follow, with
        // this table's id as the default parent value.
        return genSubSql(sqls, boTable.getSubTableList(), masterDataMap, boTable.getId(), saveMode,extAttr);
    }

    private List<SqlMapVo> genSubSql(List<SqlMapVo> sqls, List<BoTablePo> subTableList, Map<String, Object> masterDataMap, String boTableId,
                                     String saveMode,Map<String, Object> extAttr) {
        // No child tables means the list comes back unchanged.
        if (BeanUtils.isEmpty(subTableList)) {
            return sqls;
        }

        for (BoTablePo subTable : subTableList) {
            if (null == subTable) {
                continue;
            }

            // Only the first foreign-key column links a child table to its parent.
            String fkKey = subTable.getForeignKey().get(0).getAttrCode();
            Object val = boTableId;
            // With an fkRelColumn the link value is the parent's value of that attribute instead
            // of its id. Example: if that attribute holds "C1" in the parent row, the child rows
            // are tied to "C1".
            if (BeanUtils.isNotEmpty(subTable.getFkRelColumn())) {
                val = masterDataMap.get(subTable.getFkRelColumn().getAttrCode());
            }

            // When the thread property skipFormDataExecutor is true, all stored rows of this child
            // table under the parent are queued for deletion first. The row-level genSubSql then
            // forces every submitted child row to add, so the child set is replaced as a whole.
            Boolean isSkipFormDataExecutor = (Boolean) ThreadContextUtil.getProperty("skipFormDataExecutor");
            if (BeanUtils.isNotEmpty(isSkipFormDataExecutor) && true == isSkipFormDataExecutor) {
                Map<String, Object> subDataMapDel = new HashMap<>();
                subDataMapDel.put(fkKey, val);
                subTable.setParentId(val.toString());
                List<SqlMapVo> sqlVos = createDeleteSqlMapSingleAll(subTable, subDataMapDel, false,extAttr);
                if (BeanUtils.isNotEmpty(sqlVos)) {
                    sqls.addAll(sqlVos);
                }
            }

            // With no submitted data for a child table, nothing else is generated for it, apart
            // from the replace-all delete above.
            Object subObject = masterDataMap.get(subTable.getDefCode());
            if (BeanUtils.isEmpty(subObject)) {
                continue;
            }
            // A one-to-one child must be a single map and a one-to-many child a list; the wrong
            // shape, or any other relation value, throws BaseException.
            if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
                if (!(subObject instanceof Map)) {
                    throw new BaseException(StateEnum.ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOMANY_ONETOONE.getCode(),
                            String.format(StateEnum.ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOMANY_ONETOONE.getText(),
                            subTable.getComment()), new Object[]{subTable.getComment()});
                }
                Map<String, Object> subDataMap = (Map<String, Object>) subObject;

                // Each child row may carry "_subDataSaveSign" to choose its own mode; the parent's
                // saveMode is passed as the fallback value.
                String subDataSaveSign = MapUtil.getString(subDataMap, "_subDataSaveSign", saveMode);
                genSubSql(subDataSaveSign, extAttr, sqls, val.toString(), subTable, subDataMap);
                continue;
            }
            if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
                if (!(subObject instanceof List)) {
                    throw new BaseException(StateEnum.ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOONE_ONETOMANY.getCode(),
                            String.format(StateEnum.ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOONE_ONETOMANY.getText(),
                            subTable.getComment()), new Object[]{subTable.getComment()});
                }
                List<Object> subDatas = (List<Object>) subObject;

                // An empty list generates nothing for this child table.
                if (BeanUtils.isEmpty(subDatas)) {
                    continue;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("saveMode = {}, subTable = {}, subDataSize = {}", saveMode, subTable.getDefCode(), subDatas.size());
                }

                for (Object subData : subDatas) {
                    Map<String, Object> subDataMap = (Map<String, Object>) subData;

                    String subDataSaveSign = MapUtil.getString(subDataMap, "_subDataSaveSign", saveMode);
                    genSubSql(subDataSaveSign, extAttr, sqls, val.toString(), subTable, subDataMap);
                }
                continue;
            }
            throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(),
                    String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()),
                    new Object[]{subTable.getRelation()});
        }

        return sqls;
    }

    private void genSubSql(String saveMode, Map<String, Object> extAttr, List<SqlMapVo> sqls, String masterId, BoTablePo subTable, Map<String, Object> subDataMap) {
        // 解析skipFormDataExecutor字段，如果不为空，且为true，设置为添加操作
        Boolean isSkipFormDataExecutor = (Boolean) ThreadContextUtil.getProperty("skipFormDataExecutor");
        // Forcing add matches the replace-all delete that the caller queues for the same thread
        // property.
        if (BeanUtils.isNotEmpty(isSkipFormDataExecutor) && isSkipFormDataExecutor) {
            saveMode = "add";
        }
        String fkKey = null;
        // 优化页面有修改,但是没有提供主键数据的情况。
        if(StringUtil.isEmpty(saveMode)){
            // A row with an empty sign and a key value is updated. Without a key the empty mode is
            // passed on, and genSqlMap then turns it into add because the key is missing.
            String pkCode = subTable.getPrimayKey().get(0).getAttrCode();
            if(BeanUtils.isNotEmpty(subDataMap.get(pkCode))){
                saveMode = "upd";
            }
        }
        // For upd and del the parent value is written into the row's foreign-key attribute so the
        // statement keeps the row tied to its parent. The shared BoTablePo is changed for each
        // row, so each row's SQL is built before the next row changes it.
        if ("upd".equalsIgnoreCase(saveMode)) {
            fkKey = subTable.getForeignKey().get(0).getAttrCode();
            subDataMap.put(fkKey, masterId);
            subTable.setParentId(masterId);
            sqls.addAll(genSqlMap(subTable, subDataMap, "upd", false,extAttr));
            return;
        } else {
            if ("add".equalsIgnoreCase(saveMode)) {
                // Inserts get the parent value through parentId, which createInsertSqlMap binds to
                // the table's foreign-key column.
                subTable.setParentId(masterId);
            } else if ("del".equalsIgnoreCase(saveMode)) {
                fkKey = subTable.getForeignKey().get(0).getAttrCode();
                subDataMap.put(fkKey, masterId);
                subTable.setParentId(masterId);
            }
            // add, del, del_logic and any other sign all go through the generic path with isMaster
            // false.
            sqls.addAll(genSqlMap(subTable, subDataMap, saveMode, false,extAttr));
        }
    }

    /**
     * 生成SQL
     *
     * @param boTable
     * @param pkValue
     * @param subDataMap
     * @param isMain
     * @return
     */
    private SqlMapVo createInsertSqlMap(BoTablePo boTable, String pkValue, Map<String, Object> subDataMap, boolean isMain,Map<String, Object> extAttr) {
        // Produces "insert into T(c1,c2,…) values(?,?,…)" with one placeholder and one bound value
        // per column of getColumnList, in the same order. The key column takes pkValue, the
        // foreign-key column takes parentId, and audit columns are filled from extAttr when the
        // submitted value is empty.
        SqlMapVo sqlMap = new SqlMapVo();
        // 新增sql构造器
        StringBuilder sql = new StringBuilder();
        StringBuilder sqlValue = new StringBuilder();
        // 提交数据参数构造器
        List<Object[]> params = new ArrayList<>();
        Object[] param = new Object[]{};
        String tableName = boTable.getName();
        // 表对应的字段
        List<Column> columns = boTable.getColumnList();
        if (Collections.isEmpty(columns)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_OBJECT_FIELDS_LIST.getCode(),
                    StateEnum.ERROR_FORM_BO_OBJECT_FIELDS_LIST.getText());
        }
        sql.append("insert into ").append(tableName).append("(");
        sqlValue.append("values(");

        int paramterIndex = 0;
        // Positions of CREATE_TIME_ and UPDATE_TIME_ in the parameter array are remembered so an
        // empty update time can be set equal to the creation time after the loop; -1 means the
        // column is absent or was given another value.
        int ctIdx=-1, utIdx=-1;

        //组装sql及相应的参数值

        for(Column col : columns){
            String colName = col.getName();
            String attrCode = col.getAttrCode();
            Object colValue = subDataMap.get(attrCode);
            if (logger.isDebugEnabled()) {
                logger.debug("table name {},colName {}, attrCode {}, colValue {}.", boTable.getName(), colName, attrCode, colValue);
            }
            // 构造fieldName
            sql.append(colName).append(",");
            // 拼接参数
            String numericFormat = solvePostgresNumeric(boTable, col);
            // Named mode writes "#{pN,jdbcType=X}". X is TIMESTAMP for "date", NUMERIC for
            // "number" and "int", and otherwise the column type upper-cased, so such types must be
            // names MyBatis's JdbcType accepts.
            if (isMybatisNamedParamter()) {
                sqlValue.append("#{p").append(paramterIndex++);
                if ("date".equalsIgnoreCase(col.getColumnType())) {
                    sqlValue.append(",jdbcType=");
                    sqlValue.append(JDBCType.TIMESTAMP);
                } else {
                    sqlValue.append(",jdbcType=");
                    if ("number".equalsIgnoreCase(col.getColumnType()) || "int".equalsIgnoreCase(col.getColumnType())) {
                        sqlValue.append(JDBCType.NUMERIC);
                    } else {
                        sqlValue.append(col.getColumnType().toUpperCase());
                    }

                }
                sqlValue.append("}").append(",");
            }else if (StringUtil.isNotBlank(numericFormat) && !(colValue instanceof Number) ) {
                // 提交的字符类型数字在pgsql数据库中需用to_number转换
                sqlValue.append("to_number(?||'','" + numericFormat + "')").append(",");
            } else {
                sqlValue.append("?").append(",");
            }
            param = Arrays.copyOf(param,param.length+1);
            // The key column always binds pkValue and ignores the submitted value; on the
            // auto-increment path pkValue is null.
            if("Y".equalsIgnoreCase(col.getIsPk())){
                param[param.length - 1] = pkValue;
            }else if(StringUtil.isNotEmpty(boTable.getFkColumn())&&boTable.getFkColumn().equals(col.getName())){
                param[param.length - 1] = boTable.getParentId();
            }else if(("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())){
                // An empty VERSION_ starts at 1; any other numeric value is parsed, and an empty
                // one becomes null.
                if("VERSION_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                    param[param.length - 1] = 1;
                }else {
                    param[param.length - 1] = parseNumberValue(colValue);
                }
            } else if("date".equalsIgnoreCase(col.getColumnType())){
                // An empty CREATE_TIME_ is stamped with the current time, and a submitted one is
                // parsed; either way its position is recorded for the update-time copy.
                if("CREATE_TIME_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                    ctIdx = param.length - 1;
                    param[ctIdx] = new Date();
                }else if("CREATE_TIME_".equalsIgnoreCase(colName) && !BeanUtils.isEmpty(colValue)){
                    ctIdx = param.length - 1;
                    param[ctIdx] = parseDateValue(colValue);
                }else if("UPDATE_TIME_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                    // Left null for now and overwritten after the loop with the creation time.
                    utIdx = param.length - 1;
                    param[utIdx] = null;
                }else {
                    param[param.length - 1] = parseDateValue(colValue);
                }
            }else if("IP_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                // Empty audit columns take their values from extAttr (ip, tenantId, dataStatus,
                // userId), so extAttr must be non-null whenever one of these columns arrives
                // empty.
                param[param.length - 1] = extAttr.get("ip");
            }else if("TENANT_ID_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                param[param.length - 1] = extAttr.get("tenantId");
            }else if("DATA_STATUS_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                param[param.length - 1] = extAttr.get("dataStatus");
            }else if("DELETED_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                // New rows are stored as not deleted ("N"), the value logical delete later changes
                // to "Y"; UPDATE_BY_ stays empty on insert.
                param[param.length - 1] = "N";
            }else if("CREATE_BY_".equalsIgnoreCase(colName) && (BeanUtils.isEmpty(colValue))){
                param[param.length - 1] = extAttr.get("userId");
            }else if("UPDATE_BY_".equalsIgnoreCase(colName) && BeanUtils.isEmpty(colValue)){
                param[param.length - 1] = null;
            }else {
                param[param.length - 1] = colValue;
            }
        }
        // Example: with both CREATE_TIME_ and UPDATE_TIME_ empty, both bind the same Date object.
        // With CREATE_TIME_ submitted, UPDATE_TIME_ copies the parsed submitted value. Without a
        // CREATE_TIME_ column, a fresh current time is used.
        Object ctDate = new Date();
        if(ctIdx>-1){
            ctDate = param[ctIdx];
        }
        if(utIdx>-1){
            param[utIdx] = ctDate;
        }

        // Columns are known to be non-empty here, so both buffers end in a comma that is cut
        // before closing them.
        if (BeanUtils.isNotEmpty(columns)) {
            sql.setLength(sql.length() - 1);
            sqlValue.setLength(sqlValue.length() - 1);
        }
        sql.append(") ");
        sqlValue.append(") ");
        sql.append(sqlValue);
        // Writes use a list of parameter arrays; an insert carries exactly one. mainKey takes the
        // table's bizId, which the add paths above have just set.
        params.add(param);
        sqlMap.setMain(isMain);
        sqlMap.setMainKey(boTable.getBizId());
        sqlMap.setSql(sql.toString());
        sqlMap.setParams(params);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }

    /**
     * 生成SQL
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @return
     */
    private SqlMapVo createUpdateSqlMap(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain,Map<String,Object> extAttr) {
        // Produces "update T set a=?,b=? WHERE 1 = 1  and ID_=?": non-key columns go into SET and
        // key columns into WHERE. One array holds all values in that same order, with the SET
        // values first.
        SqlMapVo sqlMap = new SqlMapVo();
        StringBuilder sql = new StringBuilder();
        StringBuilder sqlWhere = new StringBuilder();
        List<Object[]> params = new ArrayList<>();
        Object[] param = new Object[]{};
        String tableName = boTable.getName();
        List<Column> columns = boTable.getColumnList();
        List<Column> pkColumns = boTable.getPrimayKey();

        if (Collections.isEmpty(columns)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_OBJECT_FIELDS_LIST.getCode(),
                    StateEnum.ERROR_FORM_BO_OBJECT_FIELDS_LIST.getText());
        }
        sql.append("update ").append(tableName).append(" set ");
        sqlWhere.append(WHERE_CLAUSE);
        //更新where 主键ID
        int paramterIndex = 0;
        String jdbcType;
        for(Column col : columns){
            //排除主键字段，不需要放在set字段内
            if("Y".equalsIgnoreCase(col.getIsPk())){
                continue;
            }

            String colName = col.getName();
            String attrCode = col.getAttrCode();

            Object colValue = subDataMap.get(attrCode);
            // An empty audit column with no extAttr fallback is left out of SET, keeping its
            // stored value. CREATE_BY_ and CREATE_TIME_ have no fallback, so they are written only
            // when submitted; other empty columns are still set, to null.
            if(publicFieldProcessing(colName, colValue, extAttr)){
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("table name {},colName {}, attrCode {}, colValue {}.", boTable.getName(), colName, attrCode, colValue);
            }

            String numericFormat = solvePostgresNumeric(boTable, col);

            // Unlike the insert builder, only "date" and "number" get a suffix here; "int" and
            // other types get a bare "#{pN}".
            if (isMybatisNamedParamter()) {
                jdbcType = "";
                if ("date".equalsIgnoreCase(col.getColumnType())) {
                    jdbcType = QueryOperation.D.jdbcType();
                } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                    jdbcType = QueryOperation.L.jdbcType();
                }
                sql.append(colName).append("=").append("#{p").append(paramterIndex++).append(jdbcType).append("}").append(",");
            } else if (StringUtil.isNotBlank(numericFormat) && !(colValue instanceof Number) ) {
                // 提交的字符类型数字在pgsql数据库中需用to_number转换
                sql.append(colName).append("=to_number(?,'" + numericFormat + "'),");
            } else {
                sql.append(colName).append("=?").append(",");
            }
            param = Arrays.copyOf(param,param.length+1);
            if(("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())){
                // VERSION_ is incremented from a separate value, not the submitted column: the
                // master reads extAttr "version", a child row reads its own "version" entry.
                // Example: "3" gives 4, and an empty value gives 0+1=1.
                if ("VERSION_".equalsIgnoreCase(colName)) {
                    if (isMain) {
                        param[param.length - 1] = parseIntValue(extAttr.get("version")) + 1;
                    } else {
                        param[param.length - 1] = parseIntValue(subDataMap.get("version")) + 1;
                    }
                }else {
                    param[param.length - 1] = parseNumberValue(colValue);
                }
            }else if("date".equalsIgnoreCase(col.getColumnType())){
                // UPDATE_TIME_ is always stamped with the current time, whatever was submitted.
                if("UPDATE_TIME_".equalsIgnoreCase(colName)){
                    param[param.length - 1] = new Date();
                }else {
                    param[param.length - 1] = parseDateValue(colValue);
                }
            }else {
                // Other columns bind the submitted value or, when empty, the extAttr fallback for
                // IP_, DATA_STATUS_, UPDATE_BY_ (userId) and TENANT_ID_.
                param[param.length - 1] = getTheValueOfThePublicField(colName, colValue, extAttr);
            }
        }
        // All key columns are added to WHERE, and their placeholder numbers continue after the SET
        // ones.
        for(Column col : pkColumns){
            String colName = col.getName();
            String attrCode = col.getAttrCode();
            Object colValue = subDataMap.get(attrCode);
            if (logger.isDebugEnabled()) {
                logger.debug("table name {},colName {}, attrCode {}, colValue {}.", boTable.getName(), colName, attrCode, colValue);
            }

            if (isMybatisNamedParamter()) {
                jdbcType = "";
                if ("date".equalsIgnoreCase(col.getColumnType())) {
                    jdbcType = QueryOperation.D.jdbcType();
                } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                    jdbcType = QueryOperation.L.jdbcType();
                }
                sqlWhere.append(" ").append("and").append(" ").append(colName).append("=").append("#{p").append(paramterIndex++).append(jdbcType).append("}");
            }else {
                sqlWhere.append(" ").append("and").append(" ").append(colName).append("=?");
            }
            param = Arrays.copyOf(param,param.length+1);
            // An empty numeric key binds null, and under SQL rules "col = NULL" matches no row.
            if((("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType()))&&BeanUtils.isEmpty(colValue)){
                param[param.length - 1] = null;
            }else {
                param[param.length - 1] = colValue;
            }
        }

        // Cuts the comma after the last SET assignment before WHERE is attached.
        if (BeanUtils.isNotEmpty(columns)) {
            sql.setLength(sql.length() - 1);
        }
        sql.append(sqlWhere);
        params.add(param);
        sqlMap.setMain(isMain);
        sqlMap.setMainKey(boTable.getBizId());
        sqlMap.setSql(sql.toString());
        sqlMap.setParams(params);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }

    /**
     * True only for the six audit column names when the submitted value is empty and
     * getTheValueOfThePublicField finds no fallback either; for CREATE_TIME_ and CREATE_BY_ that
     * lookup returns the empty value itself, so they are skipped whenever empty.
     */
    private boolean publicFieldProcessing(String colName, Object colValue, Map<String, Object> extAttr){
        return ("IP_".equalsIgnoreCase(colName)||
                "DATA_STATUS_".equalsIgnoreCase(colName)||
                "UPDATE_BY_".equalsIgnoreCase(colName)||
                "TENANT_ID_".equalsIgnoreCase(colName)||
                "CREATE_TIME_".equalsIgnoreCase(colName)||
                "CREATE_BY_".equalsIgnoreCase(colName))&&
                (BeanUtils.isEmpty(colValue)) &&
                (BeanUtils.isEmpty(getTheValueOfThePublicField(colName, colValue, extAttr)));
    }

    /**
     * A non-empty submitted value always wins; otherwise IP_, DATA_STATUS_, UPDATE_BY_ and
     * TENANT_ID_ read extAttr, and any other name gets the empty value back.
     */
    private Object getTheValueOfThePublicField(String colName, Object colValue, Map<String, Object> extAttr){
        if(BeanUtils.isNotEmpty(colValue)){
            return colValue;
        }
        Object value;
        if("IP_".equalsIgnoreCase(colName)){
            value = extAttr.get("ip");
        }else if("DATA_STATUS_".equalsIgnoreCase(colName)){
            value = extAttr.get("dataStatus");
        }else if("UPDATE_BY_".equalsIgnoreCase(colName)){
            value = extAttr.get("userId");
        }else if("TENANT_ID_".equalsIgnoreCase(colName)){
            value = extAttr.get("tenantId");
        }else {
            value = colValue;
        }
        return value;
    }

    /**
     * Empty input counts as 0, which makes a missing version become 1 after the caller adds one.
     */
    private Integer parseIntValue(Object value){
        if(BeanUtils.isEmpty(value)){
            return 0;
        }
        return StringConverter.toInteger(value.toString());
    }

    /**
     * Empty becomes null so the column is bound to SQL NULL; Numbers pass through unchanged, and
     * strings are parsed with hutool's NumberUtil.parseNumber, so "12.5" binds a Number.
     */
    private Object parseNumberValue(Object value){
        if(BeanUtils.isEmpty(value)){
            return null;
        }
        if(value instanceof Number){
            return value;
        }
        return NumberUtil.parseNumber(value.toString());

    }

    /**
     * Empty becomes null and a Date passes through; anything else is parsed from its string form
     * by DateFormatUtil.
     */
    private Object parseDateValue(Object value){
        if(BeanUtils.isEmpty(value)){
            return null;
        }
        if(value instanceof java.util.Date){
            return value;
        }
        return DateFormatUtil.parse(value.toString());

    }

    /**
     * 生成SQL
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @return
     */
    private List<SqlMapVo> createDeleteSqlMap(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain,Map<String,Object> extAttr) {
        // Returns nothing when the row gives no key value. Otherwise the descendant deletes come
        // first and the row's own delete is appended last, so rows are removed bottom-up.
        List<SqlMapVo> vos = new ArrayList<>();

        SqlMapVo sqlMap = createDeleteSqlMapSingle(boTable, subDataMap, isMain,extAttr);
        if (BeanUtils.isNotEmpty(sqlMap)) {
            List<BoTablePo> subTableList = boTable.getSubTableList();
            if (isMain) {
                // The master cascades through the nested child rows it was submitted with, while a
                // child row cascades through rows read from the database.
                createSubDelete(vos, subDataMap, isMain, extAttr, subTableList);
            } else {
                createSubDelete(boTable, subDataMap, extAttr, vos, subTableList);
            }
            vos.add(sqlMap);
        }
        return vos;
    }

    /**
     * 生成逻辑删除SQL
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @return
     */
    private List<SqlMapVo> createDeleteLogicSqlMap(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain,Map<String,Object> extAttr) {
        // Same ordering as the physical delete, but each statement sets DELETED_ to "Y" instead of
        // removing the row.
        List<SqlMapVo> vos = new ArrayList<>();

        SqlMapVo sqlMap = createDeleteLogicSqlMapSingle(boTable, subDataMap, isMain,extAttr);
        if (BeanUtils.isNotEmpty(sqlMap)) {
            List<BoTablePo> subTableList = boTable.getSubTableList();
            if (isMain) {
                createSubDeleteLogic(vos, subDataMap, isMain, extAttr, subTableList);
            } else {
                createSubDeleteLogic(boTable, subDataMap, extAttr, vos, subTableList);
            }
            vos.add(sqlMap);
        }
        return vos;
    }

    /**
     * 删除从表
     *
     * @param vos
     * @param subDataMap
     * @param isMain
     * @param subTableList
     */
    private void createSubDelete(List<SqlMapVo> vos, Map<String, Object> subDataMap, boolean isMain, Map<String, Object> extAttr, List<BoTablePo> subTableList) {
        //下端数据
        if (BeanUtils.isEmpty(subTableList)) {
            return;
        }
        // Only child rows present in the submitted map are deleted, each by its own key,
        // descending depth-first through their nested data. The isMain value received here (true
        // from the master) is passed unchanged to every child statement.
        for (BoTablePo subTable : subTableList) {
            if (null == subTable) {
                continue;
            }
            if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
                Map<String, Object> subDataMapTmp = (Map<String, Object>) subDataMap.get(subTable.getDefCode());
                // A missing one-to-one entry gives a null map, for which the single-row builder
                // returns null, so no statement is added.
                createSubDelete(vos, isMain, extAttr, subTable, subDataMapTmp);
                continue;
            }
            if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
                List<Object> subDatas = (List<Object>) subDataMap.get(subTable.getDefCode());
                if (BeanUtils.isEmpty(subDatas)) {
                    continue;
                }
                for (Object subData : subDatas) {
                    Map<String, Object> subDataMapTmp = (Map<String, Object>) subData;
                    // Each list element must be a map of one child row.
                    createSubDelete(vos, isMain, extAttr, subTable, subDataMapTmp);
                }
                continue;
            }
            throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(),
                    String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()),
                    new Object[]{subTable.getRelation()});
        }
    }

    /**
     * 逻辑删除从表
     *
     * @param vos
     * @param subDataMap
     * @param isMain
     * @param subTableList
     */
    private void createSubDeleteLogic(List<SqlMapVo> vos, Map<String, Object> subDataMap, boolean isMain, Map<String, Object> extAttr, List<BoTablePo> subTableList) {
        //下端数据
        if (BeanUtils.isEmpty(subTableList)) {
            return;
        }
        // Logical counterpart of the method above: the same traversal of submitted nested data,
        // producing update statements that set DELETED_.
        for (BoTablePo subTable : subTableList) {
            if (null == subTable) {
                continue;
            }
            if (BoRelation.ONE2ONE.getValue().equals(subTable.getRelation())) {
                Map<String, Object> subDataMapTmp = (Map<String, Object>) subDataMap.get(subTable.getDefCode());
                createSubDeleteLogic(vos, isMain, extAttr, subTable, subDataMapTmp);
                continue;
            }
            if (BoRelation.ONE2MANY.getValue().equals(subTable.getRelation())) {
                List<Object> subDatas = (List<Object>) subDataMap.get(subTable.getDefCode());
                if (BeanUtils.isEmpty(subDatas)) {
                    continue;
                }
                for (Object subData : subDatas) {
                    Map<String, Object> subDataMapTmp = (Map<String, Object>) subData;
                    createSubDeleteLogic(vos, isMain, extAttr, subTable, subDataMapTmp);
                }
                continue;
            }
            throw new BaseException(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getCode(),
                    String.format(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED.getText(), subTable.getRelation()),
                    new Object[]{subTable.getRelation()});
        }
    }

    /**
     * 删除从表
     * @param vos
     * @param isMain
     * @param extAttr
     * @param subTable
     * @param subDataMapTmp
     */
    private void createSubDelete(List<SqlMapVo> vos, boolean isMain, Map<String, Object> extAttr, BoTablePo subTable, Map<String, Object> subDataMapTmp) {
        // Grandchildren are visited only when this row produced a delete, and their statements are
        // added before this row's, keeping the bottom-up order.
        SqlMapVo sqlMapTmp = createDeleteSqlMapSingle(subTable, subDataMapTmp, isMain,extAttr);
        if (BeanUtils.isNotEmpty(sqlMapTmp)) {
            createSubDelete(vos, subDataMapTmp, isMain, extAttr, subTable.getSubTableList());
            vos.add(sqlMapTmp);
        }
    }

    /**
     * 逻辑删除从表
     * @param vos
     * @param isMain
     * @param extAttr
     * @param subTable
     * @param subDataMapTmp
     */
    private void createSubDeleteLogic(List<SqlMapVo> vos, boolean isMain, Map<String, Object> extAttr, BoTablePo subTable, Map<String, Object> subDataMapTmp) {
        // Same rule as the physical version: descendants first, then this row's logical delete.
        SqlMapVo sqlMapTmp = createDeleteLogicSqlMapSingle(subTable, subDataMapTmp, isMain,extAttr);
        if (BeanUtils.isNotEmpty(sqlMapTmp)) {
            createSubDeleteLogic(vos, subDataMapTmp, isMain, extAttr, subTable.getSubTableList());
            vos.add(sqlMapTmp);
        }
    }


    /**
     * 删除从表
     * @param boTable
     * @param subDataMap
     * @param extAttr
     * @param vos
     * @param subTableList
     */
    private void createSubDelete(BoTablePo boTable, Map<String, Object> subDataMap, Map<String, Object> extAttr, List<SqlMapVo> vos, List<BoTablePo> subTableList) {
        //下端数据
        if (BeanUtils.isEmpty(subTableList)) {
            return;
        }
        // Only the first key and first foreign-key columns are used; subDataMap must hold a
        // non-null foreign-key value, since its string form drives the select.
        List<Column> pkCols = boTable.getPrimayKey();
        List<Column> fkCols = boTable.getForeignKey();

        String pkKey = pkCols.get(0).getAttrCode();
        String fkKey = fkCols.get(0).getAttrCode();

        // Rows are selected by the parent's foreign-key value, so the children of every stored row
        // under that parent are included, not only those of the submitted row.
        SqlMapVo selectSql = createSelectSqlMap(boTable, subDataMap.get(fkKey).toString(), false);
        List<Map<String, Object>> datas = getDatas(boTable, selectSql);
        for (BoTablePo subTable : subTableList) {
            // The map is reused for every stored row; each pass overwrites the foreign-key entry,
            // and the single-row builder copies the value into its parameters at once.
            Map<String, Object> subDataMapTmp = new HashMap<>();
            fkKey = subTable.getForeignKey().get(0).getAttrCode();

            for (Map<String, Object> data : datas) {
                // The child link here is always the stored row's primary key; fkRelColumn is not
                // consulted on this path.
                subDataMapTmp.put(fkKey, data.get(pkKey));
                SqlMapVo sqlMapVo = createDeleteSqlMapSingle(subTable, subDataMapTmp, false, extAttr);
                if (BeanUtils.isNotEmpty(sqlMapVo)) {
                    createSubDelete(subTable, subDataMapTmp, extAttr, vos, subTable.getSubTableList());
                    vos.add(sqlMapVo);
                }
            }
        }
    }

    /**
     * 逻辑删除从表
     * @param boTable
     * @param subDataMap
     * @param extAttr
     * @param vos
     * @param subTableList
     */
    private void createSubDeleteLogic(BoTablePo boTable, Map<String, Object> subDataMap, Map<String, Object> extAttr, List<SqlMapVo> vos, List<BoTablePo> subTableList) {
        //下端数据
        if (BeanUtils.isEmpty(subTableList)) {
            return;
        }
        // Same walk as the physical cascade above, with the logical single-row builder and the
        // narrowing rule commented below.
        List<Column> pkCols = boTable.getPrimayKey();
        List<Column> fkCols = boTable.getForeignKey();

        String pkKey = pkCols.get(0).getAttrCode();
        String fkKey = fkCols.get(0).getAttrCode();

        // A submitted row cascades to its own children only, so it is read back by its key.
        boolean isRow = BeanUtils.isNotEmpty(subDataMap.get(pkKey));
        // Example: row {ID_:"a1", PARENT_:"m1"} reads only row a1 by key, while a cascade map
        // {PARENT_:"m1"} without a key reads every row under m1.
        SqlMapVo selectSql = createSelectSqlMap(boTable, subDataMap.get(isRow ? pkKey : fkKey).toString(), isRow);
        List<Map<String, Object>> datas = getDatas(boTable, selectSql);
        for (BoTablePo subTable : subTableList) {
            Map<String, Object> subDataMapTmp = new HashMap<>();
            fkKey = subTable.getForeignKey().get(0).getAttrCode();

            for (Map<String, Object> data : datas) {
                // Each child table's rows are marked under every row just read, descending further
                // before that level's own update is added.
                subDataMapTmp.put(fkKey, data.get(pkKey));
                SqlMapVo sqlMapVo = createDeleteLogicSqlMapSingle(subTable, subDataMapTmp, false, extAttr);
                if (BeanUtils.isNotEmpty(sqlMapVo)) {
                    createSubDeleteLogic(subTable, subDataMapTmp, extAttr, vos, subTable.getSubTableList());
                    vos.add(sqlMapVo);
                }
            }
        }
    }

    /**
     * 查询记录获取data
     * @param boTable
     * @param sqlMap
     * @return
     */
    private List<Map<String, Object>> getDatas(BoTablePo boTable, SqlMapVo sqlMap) {
        // Runs the select and re-keys each result row from column name to attribute code, so
        // callers read stored rows with the same keys as submitted data.
        List<Map<String, Object>> datas = new ArrayList<>();
        List<BoColumnPo> boColumnList = boTable.getBoColumnList();

        // The query takes the single parameter array of the read form, matching what
        // createSelectSqlMap builds.
        List<?> queryDatas = mybatisTemplateProvider.query(sqlMap.getSql(), sqlMap.getParam());
        if (BeanUtils.isNotEmpty(queryDatas)) {
            for (Object object : queryDatas) {
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> tempMap = (Map<String, Object>) object;
                // Only the table's BO columns are copied; a column the result row lacks becomes a
                // null entry.
                for (BoColumnPo bc : boColumnList) {
                    map.put(bc.getAttrCode(), tempMap.get(bc.getName()));
                }
                datas.add(map);
            }
        }
        return datas;
    }

    /**
     * 生成删除的SQL，可以删除满足条件所有数据
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @return
     */
    private List<SqlMapVo> createDeleteSqlMapSingleAll(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain,Map<String,Object> extAttr) {

        // Both strategies take a map holding the parent's foreign-key value and return the
        // statements for this table and its descendants.
        if (pkDeletable) {
            return createDeleteSqlMapSingleAllByPk(boTable, subDataMap, isMain,extAttr);
        } else {
            return createDeleteSqlMapSingleAllByFk(boTable, subDataMap, isMain,extAttr);
        }
    }

    /**
     * 级联删除从表，基于外键删除
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @param extAttr
     * @return
     */
    private List<SqlMapVo> createDeleteSqlMapSingleAllByFk(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain, Map<String,Object> extAttr) {
        // Deletes every row whose foreign key equals the value in subDataMap, then reads those
        // rows to find their own children and recurses. Here the table's delete is queued before
        // its descendants' deletes.
        List<SqlMapVo> sqls= Lists.newArrayList();
        if(BeanUtils.isEmpty(subDataMap)){
            return sqls;
        }

        // 提交数据参数构造器
        SqlMapVo sqlMap = new SqlMapVo();
        // 新增sql构造器
        StringBuilder sql = new StringBuilder();
        // 提交数据参数构造器
        List<Object[]> params = new ArrayList<>();

        Object[] param = new Object[]{};

        String tableName = boTable.getName();
        List<Column> fkColumns = boTable.getForeignKey();

        // A foreign-key column with an empty value adds no condition and no parameter.
        sql.append("delete from ").append(tableName).append(WHERE_CLAUSE);
        int paramterIndex = 0;

        Object colValue;
        for (Column col : fkColumns) {
            String colName = col.getName();
            String attrCode = col.getAttrCode();
            colValue = subDataMap.get(attrCode);
            if (logger.isDebugEnabled()) {
                logger.debug("del sql create = colName:{},colValue:{}", colName, colValue);
            }

            if (BeanUtils.isEmpty(colValue)) {
                continue;
            }

            if (isMybatisNamedParamter()) {
                sql.append(" ").append("and").append(" ").append(colName).append("=").append("#{p").append(paramterIndex++).append("}");
            } else {
                sql.append(" ").append("and").append(" ").append(colName).append("=?");
            }
            param = Arrays.copyOf(param,param.length+1);
            param[param.length - 1] = colValue;
        }
        // With no foreign-key value at all no statement is built, so an empty map never produces a
        // delete of the whole table.
        if (BeanUtils.isEmpty(param)) {
            return sqls;
        }
        params.add(param);
        sqlMap.setMain(isMain);
        sqlMap.setMainKey(boTable.getBizId());
        sqlMap.setSql(sql.toString());
        sqlMap.setParams(params);
        sqlMap.setDsAlias(boTable.getDsAlias());
        sqls.add(sqlMap);

        // Stored rows are read at build time to find the values their children link to.
        List<BoTablePo> subs = boTable.getSubTableList();
        if (BeanUtils.isNotEmpty(subs)) {
            List<Column> fkCols = boTable.getForeignKey();
            String fkKey = fkCols.get(0).getAttrCode();
            // The read uses the first foreign-key attribute of subDataMap, the same value the
            // delete above matched.
            SqlMapVo selectSql = createSelectSqlMap(boTable, subDataMap.get(fkKey).toString(), false);
            List<Map<String, Object>> datas = getDatas(boTable, selectSql);
            if (BeanUtils.isNotEmpty(datas)) {
                for (BoTablePo sub : subs) {
                    for (Map<String, Object> data:datas) {
                        // A child table without an fkRelColumn links to the row's key. Every loaded
                        // row must have a value for it, or toString fails.
                        String subId = data.get(BeanUtils.isNotEmpty(sub.getFkRelColumn()) ? sub.getFkRelColumn().getAttrCode()
                                : boTable.getPrimayKey().get(0).getAttrCode()).toString();
                        String fkKey0 = sub.getForeignKey().get(0).getAttrCode();
                        Map<String,Object> subDataMapDel = new HashMap<String,Object>();

                        subDataMapDel.put(fkKey0, subId);
                        sub.setParentId(subId);
                        List<SqlMapVo> sqls0 = createDeleteSqlMapSingleAll(sub, subDataMapDel, isMain,extAttr);
                        if (BeanUtils.isNotEmpty(sqls0)) {
                            sqls.addAll(sqls0);
                        }
                    }
                }
            }
        }

        return sqls;
    }

    /**
     * 级联删除从表，基于主键删除
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @param extAttr
     * @return
     */
    private List<SqlMapVo> createDeleteSqlMapSingleAllByPk(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain, Map<String,Object> extAttr) {
        // Reads the rows under the parent by foreign key and builds one keyed delete with one
        // parameter array per row, then recurses into child tables. Example: rows with keys k1 and
        // k2 give "delete from T WHERE 1 = 1  and ID_=?" with params [[k1],[k2]].
        List<SqlMapVo> sqls= Lists.newArrayList();
        if(BeanUtils.isEmpty(subDataMap)){
            return sqls;
        }

        String tableName = boTable.getName();
        List<Column> pkCols = boTable.getPrimayKey();
        List<Column> fkCols = boTable.getForeignKey();

        String pkKey = pkCols.get(0).getAttrCode();
        String pkCol = pkCols.get(0).getName();
        String fkKey = fkCols.get(0).getAttrCode();

        // The parent value comes from the first foreign-key attribute; subDataMap must hold it
        // non-null.
        SqlMapVo selectSql = createSelectSqlMap(boTable, subDataMap.get(fkKey).toString(), false);
        List<Map<String, Object>> datas = getDatas(boTable, selectSql);

        if (BeanUtils.isEmpty(datas)) {
            return sqls;
        }

        int paramterIndex = 0;
        StringBuilder sql = new StringBuilder();
        SqlMapVo sqlMap = new SqlMapVo();
        // 提交数据参数构造器
        List<Object[]> params = new ArrayList<>();
        // A single placeholder serves every row, since only the bound key changes between
        // parameter arrays.
        sql.append("delete from ").append(tableName).append(WHERE_CLAUSE);
        if (isMybatisNamedParamter()) {
            sql.append(" ").append("and").append(" ").append(pkCol).append("=").append("#{p").append(paramterIndex++).append("}");
        } else {
            sql.append(" ").append("and").append(" ").append(pkCol).append("=?");
        }

        // Rows whose key is empty get no parameter array.
        for (Map<String, Object> data : datas) {
            Object colValue = data.get(pkKey);
            if (BeanUtils.isEmpty(colValue)) {
                continue;
            }
            Object[] param = new Object[1];
            param[0] = colValue;

            params.add(param);
        }

        sqlMap.setMain(isMain);
        sqlMap.setMainKey(boTable.getBizId());
        sqlMap.setSql(sql.toString());
        sqlMap.setParams(params);
        sqlMap.setDsAlias(boTable.getDsAlias());
        sqls.add(sqlMap);

        List<BoTablePo> subs = boTable.getSubTableList();
        if (BeanUtils.isNotEmpty(subs)) {
            if (BeanUtils.isNotEmpty(datas)) {
                for (BoTablePo sub : subs) {
                    for (Map<String, Object> data:datas) {
                        // Children link through fkRelColumn when configured, otherwise through
                        // this row's primary key.
                        String subId = data.get(BeanUtils.isNotEmpty(sub.getFkRelColumn()) ? sub.getFkRelColumn().getAttrCode() : pkKey).toString();
                        String fkKey0 = sub.getForeignKey().get(0).getAttrCode();
                        Map<String,Object> subDataMapDel = new HashMap<String,Object>();

                        subDataMapDel.put(fkKey0, subId);
                        sub.setParentId(subId);
                        List<SqlMapVo> sqls0 = createDeleteSqlMapSingleAll(sub, subDataMapDel, isMain,extAttr);
                        if (BeanUtils.isNotEmpty(sqls0)) {
                            sqls.addAll(sqls0);
                        }
                    }
                }
            }
        }
        return sqls;
    }


    private SqlMapVo createDeleteSqlMapSingle(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain,Map<String,Object> extAttr) {
        // Returns null (no statement) for an empty row, and callers take null to mean nothing to
        // delete. Example: {ID_:"a1"} gives "delete from T WHERE 1 = 1  and ID_=?" with [a1].
        if (BeanUtils.isEmpty(subDataMap)) {
            return null;
        }
        // 提交数据参数构造器
        SqlMapVo sqlMap = new SqlMapVo();
        // 新增sql构造器
        StringBuilder sql = new StringBuilder();
        // 提交数据参数构造器
        List<Object[]> params = new ArrayList<>();
        Object[] param = new Object[]{};
        String tableName = boTable.getName();
        List<Column> pkColumns = boTable.getPrimayKey();

        sql.append("delete from ").append(tableName).append(WHERE_CLAUSE);
        Object colValue;
        String jdbcType;
        int paramterIndex = 0;
        // Each key column with a value adds one condition; key columns without a value add none.
        for (Column col : pkColumns) {
            String colName = col.getName();
            String attrCode = col.getAttrCode();
            colValue = subDataMap.get(attrCode);
            if (logger.isDebugEnabled()) {
                logger.debug("del sql create = colName:{},colValue:{}", colName, colValue);
            }
            if (BeanUtils.isEmpty(colValue)) {
                continue;
            }
            if (isMybatisNamedParamter()) {
                jdbcType = "";
                if ("date".equalsIgnoreCase(col.getColumnType())) {
                    jdbcType = QueryOperation.D.jdbcType();
                } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                    jdbcType = QueryOperation.L.jdbcType();
                }
                sql.append(" ").append("and").append(" ").append(colName).append("=").append("#{p").append(paramterIndex++).append(jdbcType).append("}");
            }else {
                sql.append(" ").append("and").append(" ").append(colName).append("=?");
            }

            param = Arrays.copyOf(param,param.length+1);
            param[param.length - 1] = colValue;
        }

        // 没有where参数时不生成删除语句
        if (BeanUtils.isEmpty(param)) {
            return null;
        }

        params.add(param);

        sqlMap.setMain(isMain);
        sqlMap.setMainKey(boTable.getBizId());
        sqlMap.setSql(sql.toString());
        sqlMap.setParams(params);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }


    /**
     * 生成逻辑删除SQL
     *
     * @param boTable
     * @param subDataMap
     * @param isMain
     * @return
     */
    private SqlMapVo createDeleteLogicSqlMapSingle(BoTablePo boTable, Map<String, Object> subDataMap, boolean isMain,Map<String,Object> extAttr) {
        // Marks rows instead of removing them: DELETED_ is set to "Y", plus UPDATE_BY_ from
        // extAttr userId and UPDATE_TIME_ as now when those columns exist. Rows are matched by key
        // or by foreign key.
        if (BeanUtils.isEmpty(subDataMap)) {
            return null;
        }
        // Tables without a DELETED_ column cannot be logically deleted, so this throws.
        if (!boTable.hasColumn("DELETED_")) {
            throw new BaseException(StateEnum.ERROR_FORM_NO_DELETED_FIELDS_LOGICAL_NOT_SUPPORTED.getCode(),
                    StateEnum.ERROR_FORM_NO_DELETED_FIELDS_LOGICAL_NOT_SUPPORTED.getText());
        }
        SqlMapVo sqlMap = new SqlMapVo();
        StringBuilder sql = new StringBuilder();
        List<Object[]> params = new ArrayList<>();
        Object[] param = new Object[]{};
        String tableName = boTable.getName();
        List<Column> pkColumns = boTable.getPrimayKey();
        List<Column> fkColumns = boTable.getForeignKey();

        // Example in positional mode with DELETED_, UPDATE_TIME_ and key ID_: "update T set
        // DELETED_=?,UPDATE_TIME_=? WHERE 1 = 1  and ID_=?" with ["Y", now, key].
        sql.append("update ").append(tableName).append(" set ");
        int paramterIndex = 0;

        if (isMybatisNamedParamter()) {
            sql.append("DELETED_").append("=").append("#{p").append(paramterIndex++).append("}");
        }else{
            sql.append("DELETED_").append("=").append("?");
        }
        param = Arrays.copyOf(param,param.length+1);
        param[param.length - 1] = "Y";

        // Named placeholders are numbered across SET and WHERE together, so each pN keeps the
        // position of its value in the one parameter array.
        if (boTable.hasColumn("UPDATE_BY_")) {
            if (isMybatisNamedParamter()) {
                sql.append(",").append("UPDATE_BY_").append("=").append("#{p").append(paramterIndex++).append("}");
            }else{
                sql.append(",").append("UPDATE_BY_").append("=").append("?");
            }
            param = Arrays.copyOf(param,param.length+1);
            param[param.length - 1] = extAttr.get("userId");
        }

        if (boTable.hasColumn("UPDATE_TIME_")) {
            String jdbcType;
            if (isMybatisNamedParamter()) {
                jdbcType = "";
                jdbcType = QueryOperation.D.jdbcType();
                sql.append(",").append("UPDATE_TIME_").append("=").append("#{p").append(paramterIndex++).append(jdbcType).append("}");
            }else{
                sql.append(",").append("UPDATE_TIME_").append("=").append("?");
            }
            param = Arrays.copyOf(param,param.length+1);
            param[param.length - 1] = new Date();
        }

        // The WHERE part is built after SET so its placeholders follow the SET values in the
        // parameter array.
        sql.append(WHERE_CLAUSE);

        Object colValue = null;
        String jdbcType = null;
        // A submitted row, master or child, is marked by its key; a cascade map holds only the
        // parent's value of the foreign key and marks every row under it.
        if (isMain || BeanUtils.isNotEmpty(subDataMap.get(pkColumns.get(0).getAttrCode()))) {
            for (Column col : pkColumns) {
                String colName = col.getName();
                String attrCode = col.getAttrCode();
                colValue = subDataMap.get(attrCode);
                if (logger.isDebugEnabled()) {
                    logger.debug("del logic sql create = colName:{},colValue:{}", colName, colValue);
                }
                if (BeanUtils.isEmpty(colValue)) {
                    continue;
                }

                if (isMybatisNamedParamter()) {
                    jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=").append("#{p").append(paramterIndex++).append(jdbcType).append("}");
                }else{
                    sql.append(" ").append("and").append(" ").append(colName).append("=").append("?");
                }
                param = Arrays.copyOf(param,param.length+1);
                param[param.length - 1] = colValue;

            }
        } else {
            for (Column col : fkColumns) {
                String colName = col.getName();
                String attrCode = col.getAttrCode();
                colValue = subDataMap.get(attrCode);
                if (logger.isDebugEnabled()) {
                    logger.debug("del logic sql create = colName:{},colValue:{}", colName, colValue);
                }
                if (BeanUtils.isEmpty(colValue)) {
                    continue;
                }
                if (isMybatisNamedParamter()) {
                    jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=").append("#{p").append(paramterIndex++).append(jdbcType).append("}");
                } else {
                    sql.append(" ").append("and").append(" ").append(colName).append("=").append("?");
                }
                param = Arrays.copyOf(param,param.length+1);
                param[param.length - 1] = colValue;
            }
        }

        if (BeanUtils.isEmpty(param)) {
            return null;
        }

        params.add(param);
        sqlMap.setMain(isMain);
        sqlMap.setMainKey(boTable.getBizId());
        sqlMap.setSql(sql.toString());
        sqlMap.setParams(params);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }

    /**
     * Only postgres "number" columns get a format, and the type match here is exact-case. Example:
     * intLen 5 and decimalLen 2 give "99999.99"; intLen 0 and decimalLen 2 give ".99"; both 0 give
     * "", so plain "?" is used.
     */
    private String solvePostgresNumeric(BoTablePo boTable, Column col) {
    	// pgsql数字类型字段生成to_number使用的格式串
        String numericFormat = "";
        String dbtype = getDbType(boTable);
        // The database type is looked up again for every column that is built.
        if("postgres".equals(dbtype) && col.getColumnType().equals("number")){
            // 整数位和小数位都以'9'填充
            StringBuilder length  = new StringBuilder();
            // Integer digits come first; the decimal point is added only when decimal digits
            // exist.
            if((!(col.getIntLen() == 0))){
                for (int i = 0; i < col.getIntLen(); i++) {
                    length.append("9");
                }
            }
            if((!(col.getDecimalLen() == 0))){
                length.append(".");
                for (int i = 0; i < col.getDecimalLen(); i++) {
                    length.append("9");
                }
            }
            numericFormat = length.toString();
        }
        return numericFormat;
    }

    /**
     * Uses the table's data-source alias when set, otherwise the current database; callers compare
     * the result with "mysql" and "postgres".
     */
    private String getDbType(BoTablePo boTable) {
        String dbtype;
        if (StringUtils.isNotEmpty(boTable.getDsAlias())) {
            dbtype = DbUtil.getDBtypeByAliases(boTable.getDsAlias());
        } else {
            dbtype = DbUtil.getCurDBtype();
        }
        return dbtype;
    }

    @Override
    public SqlMapVo genSqlMap(BoTablePo boTable, String bizId, boolean isMaster, Map<String, Object> extend) {
        // Same as the three-argument select, plus optional filter rules taken from extend.
        return createSelectSqlMap(boTable, bizId, isMaster, extend);
    }

    /**
     * 获取SQL
     *
     * @param boTable
     * @param bizId           主键ID，通常可以理解为当前对外提供访问请求的构造值，不一定是真正的主键ID
     * @param isMaster        是否为主表
     * @return
     */
    private SqlMapVo createSelectSqlMap(BoTablePo boTable, String bizId, boolean isMaster, Map<String,Object> extend) {
        // Builds the same select as the three-argument overload, then, when extend holds a
        // "filter" map with an entry for this table's def code, ANDs the translated rule fragment
        // in before ORDER BY.
        SqlMapVo sqlMap = new SqlMapVo();
        Object[] param = new Object[]{};
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        List<BoColumnPo> boColumnList = boTable.getBoColumnList();
        for (BoColumnPo bc : boColumnList) {
            sql.append(" ").append(bc.getName()).append(",");
        }
        // 去掉，
        sql.setLength(sql.length() - 1);
        sql.append(" FROM ").append(boTable.getName()).append(WHERE_CLAUSE);
        String pk = null;
        int paramterIndex = 0;
        if(isMaster){
            List<Column> pkColumns = boTable.getPrimayKey();
            // 此处主键只能有一个值
            for(Column col : pkColumns){
                String colName = col.getName();
                pk = colName;
                if (isMybatisNamedParamter()) {
                    String jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=#{p").append(paramterIndex++).append(jdbcType).append("}");
                }else {
                    sql.append(" ").append("and").append(" ").append(colName).append("=?");
                }

                param = Arrays.copyOf(param,param.length+1);
                //兼容单独动态表单配置数字类型主键的情况
                if((("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())) && StringUtil.isEmpty(bizId)){
                    param[param.length - 1] = 0;
                }else {
                    param[param.length - 1] = bizId;
                }
            }
        }else {
            List<Column> fkColumns = boTable.getForeignKey();
            // 此处外键只能有一个
            for(Column col : fkColumns){
                String colName = col.getName();
                if (isMybatisNamedParamter()) {
                    String jdbcType = "";
                    if ("date".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.D.jdbcType();
                    } else if ("number".equalsIgnoreCase(col.getColumnType())) {
                        jdbcType = QueryOperation.L.jdbcType();
                    }
                    sql.append(" ").append("and").append(" ").append(colName).append("=#{p").append(paramterIndex++).append(jdbcType).append("}");
                }else {
                    sql.append(" ").append("and").append(" ").append(colName).append("=?");
                }

                param = Arrays.copyOf(param,param.length+1);
                //兼容单独动态表单配置数字类型主键的情况
                if ((("int".equalsIgnoreCase(col.getColumnType())) || "number".equalsIgnoreCase(col.getColumnType())) && StringUtil.isEmpty(bizId)){
                    param[param.length - 1] = 0;
                }else {
                    param[param.length - 1] = bizId;
                }
            }
        }

        // 解析extend中的filter，生成filterDBSql
        if (BeanUtils.isNotEmpty(extend) && BeanUtils.isNotEmpty(extend.get("filter"))) {
            Map<String, Object> filter = (Map<String, Object>)MapUtil.get(extend, "filter");
            String code = boTable.getDefCode();
            if (BeanUtils.isNotEmpty(filter.get(code))) {
                Map<String, Object> filteMap = (Map<String, Object>)MapUtil.get(filter, code);

                // 数据规则转换时把页面组件id转成数据库字段名
                BoDefPo boDefPo = (BoDefPo)MapUtil.get(extend, "boDef");
                // The first sub-definition with a matching code is used, and fixFilters rewrites
                // its rule map in place.
                List<BoDefPo> subBoDefList = boDefPo.getSubDefList();
                for (BoDefPo po : subBoDefList) {
                    if (po.getCode().equals(code)) {
                        fixFilters(filteMap, po);
                        break;
                    }
                }

                // filterValues receives the placeholder values keyed by name, and it is read back
                // below as each placeholder is found.
                HashMap<String,Object> filterValues = Maps.newHashMap();
                Map<String, Map<String,Object>> m2 = Maps.newHashMap();
                // The builder turns this table's filter JSON into a WHERE fragment, and
                // placeholder values are then read back from filterValues by name.
                String whereSql = jacksonSqlBuilder.getSqlQueryResult(JacksonUtil.toJsonString(filter.get(code)), filterValues, m2, filterValues);
                // Picks out the placeholders in the built fragment, such as
                // "#{f1,jdbcType=TIMESTAMP}" or "#{f2,jdbcType=VARCHAR}"; each gets its value
                // appended to param. Their names may hold letters, digits and hyphens only.
                String pattern = "(#\\{[0-9a-zA-Z-]+,jdbcType=[A-Z_]+\\})";
                Pattern r = Pattern.compile(pattern);
                Matcher matcher = r.matcher(whereSql);
                // In named mode the fragment keeps its own placeholders and their values are
                // appended to param in the order they occur.
                if (isMybatisNamedParamter()) {
                    while (matcher.find()) {
                        String str = matcher.group();
                        // Strip "#{" (2 characters), then reverse and strip the tail up to the
                        // comma (",jdbcType=X}") to leave the bare name. For example,
                        // "#{f1,jdbcType=TIMESTAMP}" becomes "f1", and that name's value is read
                        // from filterValues.
                        str = StringUtil.substring(str,2);
                        str = StringUtil.reverse(str);
                        str = StringUtil.substring(str,str.indexOf(',') + 1);
                        str = StringUtil.reverse(str);
                        param = Arrays.copyOf(param,param.length+1);
                        param[param.length - 1] = filterValues.get(str);
                    }
                } else {
                    // In positional mode each placeholder is replaced by "?". The matcher keeps
                    // scanning the original fragment while whereSql is rewritten, and replace
                    // swaps every copy of the same text at once, so the number of "?" still equals
                    // the values appended.
                    while (matcher.find()) {
                        String str = matcher.group();
                        String paramName = StringUtil.substring(str,2);
                        paramName = StringUtil.reverse(paramName);
                        paramName = StringUtil.substring(paramName,paramName.indexOf(',') + 1);
                        paramName = StringUtil.reverse(paramName);
                        param = Arrays.copyOf(param,param.length+1);
                        param[param.length - 1] = filterValues.get(paramName);
                        whereSql = whereSql.replace(str, "?");
                    }
                }

                // The filter fragment narrows the key or foreign-key match; it never replaces it.
                sql.append(" AND ").append(whereSql);
            }
        }

        if (StringUtil.isNotEmpty(pk)) {
            if (asc) {
                sql.append(" ORDER BY ").append(pk).append(" ASC ");
            } else {
                sql.append(" ORDER BY ").append(pk).append(" DESC ");
            }
        }
        sqlMap.setSql(sql.toString());
        sqlMap.setParam(param);
        sqlMap.setDsAlias(boTable.getDsAlias());
        return sqlMap;
    }

    // 递归把过滤条件中的field、value由页面组件转换为数据库字段名
    private void fixFilters(Map<String, Object> filteMap, BoDefPo po) {
        // Rules with field_source "formField" get field and id replaced by the attribute's
        // database field name from po. Example: field "name", whose attribute field name is
        // F_NAME, becomes "F_NAME". Every referenced attribute must exist in po.
        if (BeanUtils.isEmpty(filteMap)) {
            return;
        }

        // Rules from other field sources are left as they are, but their nested rules are still
        // visited.
        if (filteMap.containsKey("field") && "formField".equals(MapUtil.getString(filteMap, "field_source"))) {
            String field = MapUtil.getString(filteMap, "field");
            BoAttributePo attrPo = po.getAttr(field);
            filteMap.put("id", attrPo.getFieldName());
            filteMap.put("field", attrPo.getFieldName());

            // 如果source为formField，则必须替换value值
            if ("formField".equals(MapUtil.getString(filteMap, "source"))) {
                // When the compared value also names a form field, it is swapped for that field's
                // database name and the type is set to "string".
                String v = MapUtil.getString(filteMap, "value");
                attrPo = po.getAttr(v);

                filteMap.put("value", attrPo.getFieldName());
                filteMap.put("type", "string");

            }
        }

        // Nested rule groups under "rules" are rewritten recursively with the same definition.
        if (filteMap.containsKey("rules")) {
            List<Map<String, Object>> rules = (List<Map<String, Object>>)MapUtil.get(filteMap, "rules");
            for (Map<String, Object> map : rules) {
                fixFilters(map, po);
            }
        }
    }

}
