/*
 * Declares how business data is read and turned into DataObjectModel values. A model can come from
 * a definition code and an optional version, from a definition and supplied data, or from a stored
 * record chosen by save mode and business id. The interface also merges data into a model, reads
 * and puts sub models under a key, and creates a sub model for a sub definition.
 */
package com.lc.ibps.base.bo.repository;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;

import java.util.List;
import java.util.Map;

/**
 * 业务数据仓库：读取物理表或业务实例中的数据模型。
 */
public interface BoInstanceRepository {

	BoInstancePo get(String id);

	boolean hasData(String saveMode, String bizId, String code, Integer version);

	DataObjectModel getDataObjectModelByCode(String code);

	DataObjectModel getDataObjectModelByCode(String code, Integer version);

	DataObjectModel getDataObjectModelByCode(String code, Object data);

	DataObjectModel getDataObjectModelByCode(String code, Integer version, Object data);

	DataObjectModel getDataObjectModelFromDefData(BoDefPo boDef, Object data, String attrName);

	void mergeDataObjectModel(DataObjectModel dataObject, Object data);

	/**
	 * The getDataObjectModel overloads for stored records add one argument at a time: version,
	 * then alias. getDataObjectModelWithFilter adds a map instead of the alias, and no shorter
	 * form takes an argument that a longer one lacks.
	 */
	DataObjectModel getDataObjectModel(String saveMode, String bizId, String code);

	DataObjectModel getDataObjectModel(String saveMode, String bizId, String code, Integer version);

	DataObjectModel getDataObjectModel(DataObjectModel model, String key);

	List<DataObjectModel> getDataObjectModels(DataObjectModel model, String key);

	DataObjectModel createSubDataObjectModel(BoDefPo subBoDef, Object data);

	void putDataObjectModel(DataObjectModel model, String key, DataObjectModel item);

	DataObjectModel getDataObjectModelByBoDef(BoDefPo boDef, Object data);

	void executeControlTransfer(DataObjectModel model);

	DataObjectModel getDataObjectModel(String saveMode, String bizId, String code, Integer version, String alias);

	DataObjectModel getDataObjectModelWithFilter(String saveMode, String bizId, String code, Integer version, Map<String, Object> extend);
}
