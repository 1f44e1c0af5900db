/*
 * Prepares submitted form data before it is saved, guided by the form's JSON options. It fills
 * empty auto-number and business-number fields and reformats date fields, walking the "fields"
 * list and descending into sub-tables and layout containers. execute hands the model to
 * formatFormDataByMap, which dispatches on each field's type. Layout containers recurse through
 * layoutFormatFormDataByMap; sub-tables go through subFormatFormDataByMap, which finds their rows
 * in the model's data and writes the changed rows back under a composed key. Each generator
 * identity used is appended to one shared list, and the first non-blank business number generated
 * for a top-level field is returned with it as the pair's left value.
 */
package com.lc.ibps.base.bo.strategy.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.bo.constants.FieldType;
import com.lc.ibps.api.bo.constants.FieldTypeNonInput;
import com.lc.ibps.base.bo.helper.DataFormatHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.strategy.AbstractFormDataExecutorStrategy;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * 表单数据执行策略（Map）
 *
 */
@Service
public class JacksonFormDataExecutorStrategy extends AbstractFormDataExecutorStrategy{

	/**
	 * 是否开启冲突校验
	 * @param formOptions
	 * @return
	 */
	@Override
	public boolean isOpenConflict(String formOptions) {
		// Empty options, options that are not a JSON object, and a missing or empty "attrs" entry
		// all yield false; only after these checks is attrs.conflict read.
		if(JacksonUtil.isEmpty(formOptions)){
			return false;
		}

		if(JacksonUtil.isJsonObject(formOptions) == false){
			return false;
		}

		Map<String, Object> formOptionsMap = JacksonUtil.toMap(formOptions);
		Object attrs = formOptionsMap.get("attrs");
		if(BeanUtils.isEmpty(attrs)){
			return false;
		}

		Map<String, Object> attrsMap = ConvertUtil.convertToMap(attrs);
		// Returns the default false when "conflict" is absent from attrs.
		Boolean conflict = MapUtil.getBoolean(attrsMap,"conflict", false);
		return conflict;
	}

	/**
	 * 是否开启ES同步
	 * @param formOptions
	 * @return
	 */
	@Override
	public boolean isOpenEsSyncOnline(String formOptions) {
		// Uses the same guards as isOpenConflict, but reads the "es_sync_online_enable" switch
		// instead.
		if(JacksonUtil.isEmpty(formOptions)){
			return false;
		}

		if(JacksonUtil.isJsonObject(formOptions) == false){
			return false;
		}

		Map<String, Object> formOptionsMap = JacksonUtil.toMap(formOptions);
		Object attrs = formOptionsMap.get("attrs");
		if(BeanUtils.isEmpty(attrs)){
			return false;
		}

		Map<String, Object> attrsMap = ConvertUtil.convertToMap(attrs);
		return MapUtil.getBoolean(attrsMap,"es_sync_online_enable", false);
	}

	@Override
	public Pair<String, List<String>> execute(DataObjectModel dataObject) {
		return formatFormDataByMap(dataObject);
	}

	/**
	 * 根据表单配置格式化数据（Map）
	 * @param dataObject
	 * @return
	 */
	private Pair<String, List<String>> formatFormDataByMap(DataObjectModel dataObject) {
		String options = dataObject.getFormOptions();
		List<String> list = new ArrayList<>();
		// Absent or non-object options are not an error; the result is an empty string and an
		// empty list.
		if(!JacksonUtil.isEmpty(options) && JacksonUtil.isJsonObject(options)){
			// The business object's code prefixes every data key, so a missing definition stops
			// processing with an exception instead of building keys from null.
			if(BeanUtils.isEmpty(dataObject.getBoDef())){
				throw new BaseException(StateEnum.ERROR_FORM_BO_DATA_LOST.getCode(), StateEnum.ERROR_FORM_BO_DATA_LOST.getText(),new Object[]{});
			}
			Map<String, Object> formOptonsMap = JacksonUtil.toMap(options);
			List<Map> fields = ConvertUtil.convertToMapList(formOptonsMap.get("fields"));
			if(BeanUtils.isEmpty(fields)){
				// No fields means nothing to format, so an empty version and the still-empty list
				// are returned.
				return Pair.of("", list);
			}
			// Holds the business number that becomes the pair's left value; it stays "" if no
			// top-level business-number field generates one.
			String prpversion = "";
			String code = dataObject.getBoDef().getCode();
			for(Map<String,Object> field : fields) {
				String name = (String) field.get("name");
				String fieldType = (String) field.get("field_type");
				Object fieldOptionsObj = field.get("field_options");
				Map<String, Object> fieldOptions = ConvertUtil.convertToMap(fieldOptionsObj);
				// A field without field_options is skipped entirely, containers included, so its
				// children are never visited.
				if(BeanUtils.isEmpty(fieldOptions)){
					continue;
				}
				// Builds the data path for the field, e.g. code "order" and name "sn" give
				// "order.sn", used with dataObject.get and set.
				String key = StringUtil.build(code,".",name);
				if(FieldType.AUTO_NUMBER.key().equalsIgnoreCase(fieldType)
						|| FieldType.BUSINESS_NUMBER.key().equalsIgnoreCase(fieldType)
						|| FieldType.DATE_PICKER.key().equalsIgnoreCase(fieldType)
						|| FieldType.CURRENT_DATE.key().equalsIgnoreCase(fieldType)
						|| FieldType.CURRENT_TIME.key().equalsIgnoreCase(fieldType)){
					String prpversionStr = formatFormDataByMap(dataObject, fieldType, fieldOptions, key, list);
					// The first generated number wins; later business-number fields are still
					// filled in the data but do not replace it.
					if(StringUtil.isBlank(prpversion) && StringUtil.isNotBlank(prpversionStr)) {
						prpversion = prpversionStr;
					}
				} else if(FieldType.TABLE.key().equalsIgnoreCase(fieldType)
						|| FieldType.BIG_TABLE.key().equalsIgnoreCase(fieldType)){
					// A null parentKey marks a table that sits directly in the top-level data;
					// otherwise its rows are looked up under that parent entry.
					String parentKey = MapUtil.getString(fieldOptions, "parentKey");
					subFormatFormDataByMap(dataObject, fieldOptions, code, parentKey, name, list);
				}  else if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)){
					// Passing null as parentKey makes the container's fields keyed under the main
					// code, just like top-level fields.
					layoutFormatFormDataByMap(dataObject, fieldOptions, code, null, list);
				}
			}
			return Pair.of(prpversion, list);
		}
		return Pair.of("", list);
	}

	/**
	 * 根据表单配置格式化数据（Map）
	 * @param dataObject
	 * @return
	 */
	private String formatFormDataByMap(DataObjectModel dataObject, String fieldType, Map<String, Object> fieldOptions, String key, List<String> list) {
		String prpversion = "";
		// Only the business-number branch produces a string; the auto-number and date branches
		// leave the result as "".
		if(FieldType.AUTO_NUMBER.key().equalsIgnoreCase(fieldType)) {
			setAutoNumberByMap(dataObject, fieldOptions, key, list);
		} else if(FieldType.BUSINESS_NUMBER.key().equalsIgnoreCase(fieldType)) {
			prpversion = setBusinessNumberByMap(dataObject, fieldOptions, key, list);
		} else if(FieldType.DATE_PICKER.key().equalsIgnoreCase(fieldType) || FieldType.CURRENT_DATE.key().equalsIgnoreCase(fieldType) || FieldType.CURRENT_TIME.key().equalsIgnoreCase(fieldType)) {
			setDataPackerByMap(dataObject, fieldOptions, key);
		}
		return prpversion;
	}

	/**
	 * 设置日期
	 * @param dataObject
	 * @param fieldOptions
	 * @param key
	 */
	private void setDataPackerByMap(DataObjectModel dataObject, Map<String, Object> fieldOptions, String key){
		this.formatDateByKeyMap(dataObject, fieldOptions, key);
	}

	/**
	 * 根据field获取日期并格式化返回
	 * @param dataObject
	 * @param fieldOptions
	 * @param key
	 */
	private void formatDateByKeyMap(DataObjectModel dataObject, Map<String, Object> fieldOptions, String key){
		// An empty value is left as it is; nothing is formatted or written.
		Object value = dataObject.get(key);
		if(BeanUtils.isEmpty(value)){
			return;
		}

		String datefmtType = (String) fieldOptions.get("datefmt_type");
		value = DataFormatHelper.formatDate(fieldOptions, value);
		// The formatted value is stored back only for the "custom" and "time" format types; for
		// other types the model keeps its original value.
		if("custom".equalsIgnoreCase(datefmtType) || "time".equalsIgnoreCase(datefmtType)) {
			dataObject.set(key, value);
		}
	}

	/**
	 * 自动编号生成设置
	 * @param dataObject
	 * @param fieldOptions
	 * @param key
	 * @param list
	 */
	private void setAutoNumberByMap(DataObjectModel dataObject, Map<String, Object> fieldOptions, String key, List<String> list){
		// A field whose options carry init=true is never filled here, whatever its current value.
		boolean init = MapUtil.getBoolean(fieldOptions, "init", false);
		if(init){
			return;
		}
		Object value = dataObject.get(key);
		// An existing value is kept, so auto-numbers are generated only for empty fields.
		if(BeanUtils.isNotEmpty(value)){
			return;
		}
		String identity = (String) fieldOptions.get("identity");
		// The identity is recorded in the shared list before genAutoNumber runs, which the caller
		// receives as the pair's right value.
		list.add(identity);
		// No form data is passed to the generator here, unlike the business-number case.
		value = genAutoNumber(identity, null);
		dataObject.set(key, value);
	}

	/**
	 * 业务编号生成设置
	 * @param dataObject
	 * @param fieldOptions
	 * @param key
	 * @param list
	 */
	private String setBusinessNumberByMap(DataObjectModel dataObject, Map<String, Object> fieldOptions, String key, List<String> list){
		boolean init = MapUtil.getBoolean(fieldOptions, "init", false);
		// 新增模式下已初始化的不再生成
		if(init && "add".equalsIgnoreCase(dataObject.getOperationMode())){
			return "";
		}
		boolean always = MapUtil.getBoolean(fieldOptions, "always", false);
		Object value = dataObject.get(key);
		// 未开启重复生成且已有值时不重新生成
		if(false == always && BeanUtils.isNotEmpty(value)){
			return "";
		}
		String identity = (String) fieldOptions.get("identity");
		list.add(identity);
		// The whole form data is handed to the generator, and the generated string is both stored
		// and returned.
		String valueStr = genAutoNumber(identity, dataObject.getData());
		value = valueStr;
		dataObject.set(key, value);
		return valueStr;
	}

	/**
	 * 根据表单配置格式化数据（LayoutMap）
	 * @param dataObject
	 */
	private void layoutFormatFormDataByMap(DataObjectModel dataObject, Map<String, Object> options, String code, String parentKey, List<String> list) {
		// columns is read without a null check, so layout options must carry a "columns" list;
		// each column holds its own "fields" list.
		List<Map<String, Object>> columns = (List<Map<String, Object>>) options.get("columns");
		String subCode = MapUtil.getString(options, "subCode");
		Map<String, Object> data = (Map<String, Object>) MapUtil.get(options, "data");

		for (int i = 0; i < columns.size(); i++) {
			Map<String, Object> column = columns.get(i);
			List<Map<String, Object>> fields = (List<Map<String, Object>>) column.get("fields");
			if (BeanUtils.isEmpty(fields)) {
				continue;
			}
			for (int j = 0; j < fields.size(); j++) {
				Map<String, Object> field = fields.get(j);
				String name = (String) field.get("name");
				String fieldType = (String) field.get("field_type");
				String key = "";
				// A non-blank parentKey different from code means the fields belong to a nested
				// sub-table, so subCode is the prefix; otherwise code is, e.g. "order.remark".
				if (StringUtil.isNotBlank(code) && StringUtil.isNotBlank(parentKey) && !code.equals(parentKey)) {
					key = StringUtil.build(subCode, ".", name);
				} else {
					key = StringUtil.build(code, ".", name);
				}
				Map<String, Object> fieldOptions = (Map<String, Object>) field.get("field_options");
				// The field options map is changed in place so date formatting downstream can see
				// subCode and data.
				fieldOptions.put("subCode", subCode);
				fieldOptions.put("data", data);
				if (FieldType.AUTO_NUMBER.key().equalsIgnoreCase(fieldType)
						|| FieldType.BUSINESS_NUMBER.key().equalsIgnoreCase(fieldType)
						|| FieldType.DATE_PICKER.key().equalsIgnoreCase(fieldType)
						|| FieldType.CURRENT_DATE.key().equalsIgnoreCase(fieldType)
						|| FieldType.CURRENT_TIME.key().equalsIgnoreCase(fieldType)) {
					// The returned business number is discarded, so numbers generated inside
					// layouts never become the pair's left value.
					formatFormDataByMap(dataObject, fieldType, fieldOptions, key, list);
				} else if(FieldType.TABLE.key().equalsIgnoreCase(fieldType)
						|| FieldType.BIG_TABLE.key().equalsIgnoreCase(fieldType)){
					parentKey = MapUtil.getString(fieldOptions, "parentKey");
					subFormatFormDataByMap(dataObject, fieldOptions, code, parentKey, name, list);
				}  else if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType)
						|| FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)){
					layoutFormatFormDataByMap(dataObject, fieldOptions, code, parentKey, list);
				}
			}
		}
	}

	/**
	 * 定位子表数据（单条或按父表行展开）并格式化
	 */
	private void subFormatFormDataByMap(DataObjectModel dataObject, Map<String, Object> sub, String code, String parentKey, String name, List<String> list) {
		List<Map<String, Object>> columns = (List<Map<String, Object>>) sub.get("columns");
		
		// Data is re-read from the model on each call, so values written by earlier fields are
		// visible here.
		Map<String, Object> data = JacksonUtil.toMap(dataObject.getData());
		boolean isSub = Objects.isNull(parentKey);
		Object tmpData = null;
		if(!isSub){
			tmpData = data.get(parentKey);
		}
		// With no parent, the table's rows are under its own name in the top-level data; a missing
		// name means nothing to do.
		if(isSub && data.containsKey(name)) {
			// Example: code "order" and table "items" give the write-back key "order.items".
			String subCode = StringUtil.build(code, ".", name);
			subFormatFormDataByMap(dataObject, code, parentKey, name, list, columns, subCode, data);
		} else if(!isSub && !Objects.isNull(tmpData) ) {
			// The parent value may be a single object or a list; each conversion that yields
			// non-null is processed, an object under "order.p.items" and list rows under
			// "order.p[0].items", "order.p[1].items" and so on.
			Map<String, Object> subdataObj = ConvertUtil.convertToMap(tmpData);
			if(!Objects.isNull(subdataObj)){
				String subCode = StringUtil.build(code, ".", parentKey, ".", name);
				subFormatFormDataByMap(dataObject, code, parentKey, name, list, columns, subCode, subdataObj);
			}
			
			List<Map> subdatas = ConvertUtil.convertToMapList(tmpData);
			if(!Objects.isNull(subdatas)){
				for(int i = 0, sz = subdatas.size(); i < sz; i++) {
					
					String subCode = StringUtil.build(code, ".", parentKey, "[", i, "]", ".", name);
					
					Map subdata = subdatas.get(i);
					subFormatFormDataByMap(dataObject, code, parentKey, name, list, columns, subCode, subdata);
				}
			}
		}
	}
	
	/**
	 * 执行子表格式化表单的数据
	 * @param dataObject
	 * @param code
	 * @param parentKey
	 * @param name
	 * @param list
	 * @param columns
	 * @param subCode
	 * @param data
	 */
	private void subFormatFormDataByMap(DataObjectModel dataObject, String code, String parentKey, String name,
			List<String> list, List<Map<String, Object>> columns, String subCode, Map<String, Object> data) {
		// The table value may be a list of rows or a single row; both conversions are attempted
		// and the list is preferred below.
		Object subObj = data.get(name);
		
		List<Map> subdatas = ConvertUtil.convertToMapList(subObj);
		Map<String, Object> subdataObj = ConvertUtil.convertToMap(subObj);
		for (Map<String, Object> column : columns) {
			String subName = (String) column.get("name");
			String subFieldType = (String) column.get("field_type");
			Object subFieldOptionsObj = column.get("field_options");
			Map<String, Object> subFieldOptions = ConvertUtil.convertToMap(subFieldOptionsObj);
			// Columns with no field_options are skipped, matching the top-level handling.
			if (BeanUtils.isEmpty(subFieldOptions)) {
				continue;
			}
			// subCode and the enclosing data are put into the column options before formatting
			// runs.
			subFieldOptions.put("subCode", subCode);
			subFieldOptions.put("data", data);
			// Date columns are formatted row by row, then the whole table is written back under
			// subCode.
			if (FieldType.DATE_PICKER.key().equalsIgnoreCase(subFieldType) || FieldType.CURRENT_DATE.key().equalsIgnoreCase(subFieldType)
					|| FieldType.CURRENT_TIME.key().equalsIgnoreCase(subFieldType)) {
				if(subdatas != null) {
					for(Map<String, Object> subdata : subdatas) {
						mapFormatData(subdata,subFieldOptions,subName);
					}
				} else if(subdataObj != null) {
					mapFormatData(subdataObj,subFieldOptions,subName);
				}
				updateDataObjectByMap(dataObject, subCode, subdatas, subdataObj);
			} else if(FieldType.AUTO_NUMBER.key().equalsIgnoreCase(subFieldType)){
				if(subdatas != null) {
					for(Map<String, Object> subdata : subdatas) {
						mapFormatDataForAutoNumber(subdata,subFieldOptions,subName,list);
					}
				} else if(subdataObj != null) {
					mapFormatDataForAutoNumber(subdataObj,subFieldOptions,subName,list);
				}
				updateDataObjectByMap(dataObject, subCode, subdatas, subdataObj);
			} else if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(subFieldType)
					|| FieldTypeNonInput.TABS.key().equalsIgnoreCase(subFieldType)
					|| FieldTypeNonInput.STEPS.key().equalsIgnoreCase(subFieldType)
					|| FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(subFieldType)
					|| FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(subFieldType)
					|| FieldTypeNonInput.CARD.key().equalsIgnoreCase(subFieldType)){
				// Layouts inside a table are walked with the main code and the table's parentKey,
				// so the key choice there follows the rules in layoutFormatFormDataByMap.
				layoutFormatFormDataByMap(dataObject, subFieldOptions, code, parentKey, list);
			}
		}
	}
	
	private void updateDataObjectByMap(DataObjectModel dataObject, String subCode, List<Map> subdatas, Map<String, Object> subdataObj) {
		// A list result takes precedence; the single-object form is stored only when no list was
		// found.
		if(subdatas != null) {
			dataObject.set(subCode, subdatas);
		} else if(subdataObj != null) {
			dataObject.set(subCode, subdataObj);
		}
	}
	
	/**
	 * Row-level counterpart of formatDateByKeyMap: an empty cell is skipped and only "custom" or
	 * "time" formats are written back into the row.
	 */
	private void mapFormatData(Map<String, Object> subData, Map<String, Object> subFieldOptions, String subName) {
		Object value = subData.get(subName);
		if(BeanUtils.isEmpty(value)){
			return;
		}
		
		
		String datefmtType = (String) subFieldOptions.get("datefmt_type");
		value = DataFormatHelper.formatDate(subFieldOptions, value);
		if("custom".equalsIgnoreCase(datefmtType) || "time".equalsIgnoreCase(datefmtType)) {
			subData.put(subName, value);
		}
	}
	
	/**
	 * 自动编号生成设置
	 * @param subData
	 * @param subFieldOptions
	 * @param subName
	 * @param list
	 */
	private void mapFormatDataForAutoNumber(Map<String, Object> subData, Map<String, Object> subFieldOptions, String subName, List<String> list){
		// Row-level counterpart of setAutoNumberByMap: init=true or an existing cell value
		// prevents generation.
		boolean init = MapUtil.getBoolean(subFieldOptions, "init", false);
		if(init){
			return;
		}
		// The cell is read as a String, so a non-string value in an auto-number column would fail
		// the cast.
		String value = (String) subData.get(subName);
		if(BeanUtils.isNotEmpty(value)){
			return;
		}
		String identity = (String) subFieldOptions.get("identity");
		list.add(identity);
		value = genAutoNumber(identity, null);
		subData.put(subName, value);
	}


}
