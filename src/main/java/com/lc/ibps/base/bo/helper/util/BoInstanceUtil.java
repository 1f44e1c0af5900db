/*
 * Holds key names for BO handling options (storage, delay, fixed or relative timing, sync policy),
 * and static helpers for BO tables. filterTableColumn prunes a table's columns against a BO
 * definition's attributes, then recurses into each sub definition and its matching sub table.
 * parsePkColumn returns the attribute code of the table's first primary key column.
 */
package com.lc.ibps.base.bo.helper.util;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.bo.constants.BoType;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.table.model.Column;

import java.util.Iterator;
import java.util.List;

/**
 * 用于构建业务BO，如：建表、数据处理等功能
 */
public class BoInstanceUtil {

    //mongodb存储
    public static final String H_MONGODB_STORAGE = "mongodb_storage";
    //延时处理
    public static final String H_DELAYED = "delayed";
    /**
     * A companion key to H_DELAYED, named alongside it as the relative time keys below are named
     * after H_RELATIVE_TIME.
     */
    public static final String H_DELAYED_TIME = "delayed_time";
    //定时.绝对时间
    public static final String H_FIXED_TIME = "fixed_time";
    //定时.相对时间
    public static final String H_RELATIVE_TIME = "relative_time";
    public static final String H_RELATIVE_TIME_DAYS = "relative_time_days";
    public static final String H_RELATIVE_TIME_HOURS = "relative_time_hours";
    public static final String H_RELATIVE_TIME_MINUTES = "relative_time_minutes";
    //数据同步策略
    public static final String H_POLICY = "policy";
    public static final String H_POLICY_ASYNC = "async";
    public static final String H_POLICY_SYNC = "sync";

	/**
	 * 过滤无用的字段
	 * 
	 * @param boTable
	 * @param boDef
	 */
	public static void filterTableColumn(BoTablePo boTable, BoDefPo boDef) {
		// An empty table or definition ends the call quietly; this also stops the recursion when
		// no sub table matches a sub definition's name.
		if(BeanUtils.isEmpty(boTable) || BeanUtils.isEmpty(boDef)) return ;
	
		List<Column> colList = boTable.getColumnList();
		List<BoAttributePo> attrList = boDef.getAttrList();
		
		Column col = null;
		// The explicit iterator lets columns be removed while the list is being walked without a
		// ConcurrentModificationException.
		Iterator<Column> ite = colList.iterator();
		while(ite.hasNext()){
			col = ite.next();
			// A column stays only if some attribute's code equals its attribute code; all others
			// are removed from the table in place.
			if(isExsit(attrList,col)) continue;
			ite.remove();
		}
		
		List<BoDefPo> subDefList = boDef.getSubDefList();
		if(BeanUtils.isNotEmpty(subDefList)){
			BoTablePo subBoTable = null;
			String subTableName = null;
			for (BoDefPo defPo : subDefList) {
				// OUT type definitions use their bare code as the table name; other types get a
				// prefix from business.table.profix, which defaults to T_. For example, code order
				// gives T_order.
				String profix = "";
				if(!BoType.OUT.getValue().equals(defPo.getBoType())){
					//如果是表单或者应用的业务对象
					profix = AppUtil.getProperty("business.table.profix", "T_", true);
				}
				subTableName = StringUtil.build(profix,defPo.getCode());
				subBoTable = boTable.getSubTableByName(subTableName);
				// The sub definition is matched only against the sub table found under the built
				// name, so a wrong prefix leaves that sub table unfiltered.
				filterTableColumn(subBoTable, defPo);
			}
		}
	}

    /**
     * 解析主键列.
     *
     * @param boTable
     * @return
     */
    public static String parsePkColumn(BoTablePo boTable) {
        if (BeanUtils.isEmpty(boTable)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_TABLE_DEFINED_NULL.getCode(), StateEnum.ERROR_FORM_BO_TABLE_DEFINED_NULL.getText());
        }

        List<Column> pks = boTable.getPrimayKey();
        if (BeanUtils.isEmpty(pks)) {
            throw new BaseException(StateEnum.ERROR_FORM_BO_PRIMARY_KEY_ATTRIBUTE_NULL.getCode(), StateEnum.ERROR_FORM_BO_PRIMARY_KEY_ATTRIBUTE_NULL.getText());
        }
        // Only the first primary key column is used, so for a composite key the later columns are
        // ignored.
        return pks.get(0).getAttrCode();
    }

	private static boolean isExsit(List<BoAttributePo> attrList,Column col){
		
		for (BoAttributePo attr : attrList) {
			if(attr.getCode().equals(col.getAttrCode())) return true;
		}
		
		return false;
	}
	

}
