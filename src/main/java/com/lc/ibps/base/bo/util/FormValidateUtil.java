/*
 * Reads switches from a form's options JSON. Conflict checking is delegated to the form data
 * strategy bean, while server-side validation reads attrs.validate here.
 */
package com.lc.ibps.base.bo.util;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.strategy.FormDataExecutorStrategyFactory;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;

import java.util.Map;

/**
 * 表单校验开关，读取表单配置 attrs。
 */
public class FormValidateUtil {

	/**
	 * attrs.conflict 为 true 时开启版本冲突校验。
	 */
	public static boolean isOpenConflict(String formOptions) {
		return FormDataExecutorStrategyFactory.get().isOpenConflict(formOptions);
	}

	/**
	 * attrs.validate 为 true 时在服务端校验表单数据。
	 */
	public static boolean isOpenFormValidate(DataObjectModel dataObject) {
		String formOptions = dataObject.getFormOptions();
		if (JacksonUtil.isEmpty(formOptions) || !JacksonUtil.isJsonObject(formOptions)) {
			return false;
		}
		// attrs may be a nested object or JSON object text. When it is missing the map is null and
		// the flag reads false; text such as "true" or a non-zero number turns it on.
		Map<String, Object> attrs = ConvertUtil.convertToMap(JacksonUtil.toMap(formOptions).get("attrs"));
		return MapUtil.getBoolean(attrs, "validate", false);
	}
}
