/*
 * Turns JSON text into a BoDefPo through the Jackson BO definition strategy, and offers related
 * helpers. build takes the first JSON element, parses it, checks that the main and all sub
 * definitions share one data source and have VARCHAR primary keys, then records the save type.
 * buildFromDB parses with the strategy's DB variant and does neither check. The other helpers
 * refresh a definition from table metadata, attach version counts, and flatten a definition into
 * tree nodes.
 */
package com.lc.ibps.base.bo.persistence.builder;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldType;
import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.TreeVo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.strategy.BoDefStrategy;
import com.lc.ibps.base.bo.strategy.BoDefStrategyFactory;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务对象定义
 */
public class BoDefBuilder {
	
	private BoDefBuilder(){}
	
	public static BoDefPo build(String boDefs,String saveType) {
		
		// The text must be a JSON array; only its first element is parsed, and an empty array
		// yields null.
		List<Map> boDefAry = JacksonUtil.getDTOList(boDefs, Map.class);
		if (BeanUtils.isEmpty(boDefAry)) {
			return null;
		}
		Map<String, Object> boDefJson = boDefAry.get(0);
		BoDefStrategy boDefStrategy = BoDefStrategyFactory.get(DataFormat.JACKSON);
		BoDefPo po = boDefStrategy.parseBoDef(boDefJson);
		if (BeanUtils.isEmpty(po)) {
			return null;
		}

		// 校验：主子表必须使用同一个数据源
		validateSameDatasource(po);
		// 校验：所有的主键必须是String类型
		validatePrimaryKeyType(po);

		po.setSaveType(saveType);
		
		return po;
	}

	/**
	 * 验证相同数据源.
	 *
	 * @param po BoDefPo
	 */
	private static void validateSameDatasource(BoDefPo po) {
		Set<String> datasourceKeySet=new HashSet<>();
		// 收集
		addDatasourceKey(po, datasourceKeySet);
		// A blank alias counts as the default alias, so a blank main alias with a sub definition
		// naming the default alias gives one key and passes; two different aliases give a size of
		// 2 and throw.
		if (datasourceKeySet.size() > 1) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_NOT_SUPPORTED_MULTI_DATASOURCE.getCode(), StateEnum.ERROR_FORM_BO_NOT_SUPPORTED_MULTI_DATASOURCE.getText());
		}
	}

	/**
	 * 收集主子表的数据源.
	 *
	 * @param po BoDefPo
	 * @param datasourceKeySet 数据源集合
	 */
	private static void addDatasourceKey(BoDefPo po, Set<String> datasourceKeySet) {
		String dsAlias = po.getDsAlias();
		// 为空获取默认数据库
		if (StringUtil.isBlank(dsAlias)) {
			dsAlias = DataSourceUtil.getDefaultDsAlias();
		}
		datasourceKeySet.add(dsAlias);
		List<BoDefPo> subs = po.getSubDefList();
		if (BeanUtils.isNotEmpty(subs)) {
			for (BoDefPo suBoDefPo : subs) {
				addDatasourceKey(suBoDefPo, datasourceKeySet);
			}
		}
	}
	
	/**
	 * 验证主键的类型. 业务对象的主键只能是String类型。
	 *
	 * @param po 业务对象
	 */
	private static void validatePrimaryKeyType(BoDefPo po) {
		BoAttributePo pkAttr = po.getPkAttr();
		String dataType = pkAttr.getDataType();
		// The comparison ignores case, so varchar and VARCHAR both pass; any other type fails and
		// the message is formatted with this definition's name.
		if (!FieldType.VARCHAR.value().equalsIgnoreCase(dataType)) {
			throw new BaseException(StateEnum.ERROR_FORM_BO_PRIMARY_KEY_TYPE.getCode(), String.format(StateEnum.ERROR_FORM_BO_PRIMARY_KEY_TYPE.getText(), po.getName()),po.getName());
		}
		List<BoDefPo> subs = po.getSubDefList();
		if (BeanUtils.isNotEmpty(subs)) {
			for (BoDefPo boDef : subs) {
				validatePrimaryKeyType(boDef);
			}
		}
	}
	
	/**
	 * 通过数据库表字段信息构建BoDef对象
	 *
	 * @param boDefs
	 * @param saveType
	 * @return
	 */
	public static BoDefPo buildFromDB(String boDefs,String saveType) {
		
		List<Map> boDefAry = JacksonUtil.getDTOList(boDefs, Map.class);
		if (BeanUtils.isEmpty(boDefAry)) {
			return null;
		}
		Map<String, Object> boDefJson = boDefAry.get(0);
		BoDefStrategy boDefStrategy = BoDefStrategyFactory.get(DataFormat.JACKSON);
		// Unlike build, the result is not checked for one data source or for key types.
		BoDefPo po = boDefStrategy.parseBoDefFromDB(boDefJson);
		if (BeanUtils.isEmpty(po)) {
			return null;
		}
		
		po.setSaveType(saveType);
		
		return po;
	}
	
	public static void updateFromTable(BoDefPo po,Map<String, Table> tableMap) {
		// A null definition or an empty table map is a no-op, not an error.
		if(BeanUtils.isEmpty(po) || BeanUtils.isEmpty(tableMap))return ;
		BoDefStrategy boDefStrategy = BoDefStrategyFactory.get(DataFormat.JACKSON);
		boDefStrategy.updateFromTable(po, tableMap);
	}
	
	public static List<BoDefPo> buildList(List<BoDefPo> boDefList){
		BoDefRepository boDefRepository = AppUtil.getBean(BoDefRepository.class);
		for (BoDefPo boDef : boDefList) {
			// One repository lookup per definition, keyed by code; the passed list is changed in
			// place and returned.
			boDef.setVersionCount(boDefRepository.getVersionCountCode(boDef.getCode())); 
		}
		return boDefList;
	}
	
	public static List<TreeVo> buildBoTree(BoDefPo po,String parentId) {
		List<TreeVo> list = new ArrayList<>();
		
		if(BeanUtils.isEmpty(po)) return list;
		
		// A parentId of "0" marks the main table; its nodes get types table and field, while sub
		// tables get subTable and subField.
		boolean isMain = "0".equals(parentId);
		TreeVo treeVo = new TreeVo(po.getId(), po.getName(), po.getCode(), parentId, "table", 0, isMain?"table":"subTable", po.getCode(), "ibps-icon ibps-icon-table");
		treeVo.setRelation(po.getRelation());
		list.add(treeVo);
		
		if(BeanUtils.isEmpty(po.getAttrList())) {
			return list;
		}
		
		
		for (BoAttributePo attr : po.getAttrList()) {
			// Each attribute node hangs under the table's id, and its icon class is the fixed
			// prefix plus the attribute's data type.
			list.add(new TreeVo(attr.getId(), attr.getName(), attr.getCode(), po.getId(), attr.getDataType(), attr.getPrecision(), isMain?"field":"subField", po.getCode(), StringUtil.build("ibps-icon ibps-icon-",attr.getDataType()),attr.getFormat()));
		}  
		
		// Sub definitions recurse with this table's id as parent, so they are never treated as
		// main, and their nodes follow this table's attributes in the flat list.
		for (BoDefPo boDef : po.getSubDefList()) { 
			list.addAll(buildBoTree(boDef, po.getId()));
		}
		return list;
	}
	
}
