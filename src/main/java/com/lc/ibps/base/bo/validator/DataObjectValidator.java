/*
 * Checks a data object's instance data against its business object definition and records every
 * problem in the given Errors. The public validate takes the root row and hands it to a recursive
 * walk. The walk checks each attribute, then descends into each sub definition's row or rows,
 * building field paths such as order.items[0].price.
 */
package com.lc.ibps.base.bo.validator;

import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.BeanUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

/**
 * 按业务对象属性定义校验数据：必填、字符长度、数字及日期格式，子对象逐行校验；每条不符都记入 Errors。
 */
@Component
public class DataObjectValidator {

	@SuppressWarnings("unchecked")
	public void validate(DataObjectModel dataObject, Errors errors) {
		BoDefPo boDef = dataObject.getBoDef();
		if (boDef == null) {
			return;
		}
		// The instance map holds the root row under the definition's code.
		Map<String, Object> data = (Map<String, Object>) dataObject.instData2Map().get(boDef.getCode());
		validate(boDef, data, boDef.getCode(), errors);
	}

	@SuppressWarnings("unchecked")
	private void validate(BoDefPo boDef, Map<String, Object> row, String path, Errors errors) {
		BoAttributePo pkAttr = boDef.getPkAttr();
		List<BoAttributePo> commonAttrs = boDef.getCommonAttrList();
		for (BoAttributePo attr : boDef.getAttrList()) {
			String field = path + "." + attr.getCode();
			Object value = row.get(attr.getCode());
			String label = attr.getName() == null ? attr.getCode() : attr.getName();
			// A string of spaces is not empty, so it goes on to the type checks.
			if (BeanUtils.isEmpty(value)) {
				// 主键、外键及公共属性由保存时填充
				boolean filled = attr == pkAttr || commonAttrs.contains(attr) || attr.getCode().equalsIgnoreCase(boDef.getFk())
						|| (attr.getFieldName() != null && attr.getFieldName().equalsIgnoreCase(boDef.getFk()));
				// Only attributes marked isNull N are required. The primary key, the common
				// attributes and the foreign key, matched by code or by field name, are exempt
				// because saving fills them in.
				if ("N".equalsIgnoreCase(attr.getIsNull()) && !filled) {
					errors.rejectValue(field, "dataObject.required", new Object[] { label }, "{0} is required");
				}
				continue;
			}
			validateValue(attr, value, field, label, errors);
		}
		if (boDef.getSubDefList() == null) {
			return;
		}
		for (BoDefPo sub : boDef.getSubDefList()) {
			Object subData = row.get(sub.getCode());
			String subPath = path + "." + sub.getCode();
			// A single child row comes as a map and several come as a list, whose map items carry
			// their index in the path; null and other values are skipped.
			if (subData instanceof Map) {
				validate(sub, (Map<String, Object>) subData, subPath, errors);
			} else if (subData instanceof List) {
				List<Object> list = (List<Object>) subData;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) instanceof Map) {
						validate(sub, (Map<String, Object>) list.get(i), subPath + "[" + i + "]", errors);
					}
				}
			}
		}
	}

	private void validateValue(BoAttributePo attr, Object value, String field, String label, Errors errors) {
		String dataType = attr.getDataType();
		// A missing length means 0, which turns off the length checks.
		int length = attr.getAttrLength() == null ? 0 : attr.getAttrLength();
		if ("varchar".equalsIgnoreCase(dataType)) {
			if (length > 0 && value.toString().length() > length) {
				errors.rejectValue(field, "dataObject.maxLength", new Object[] { label, length }, "{0} is longer than {1} characters");
			}
		} else if ("number".equalsIgnoreCase(dataType)) {
			BigDecimal number;
			try {
				number = new BigDecimal(value.toString().trim());
			} catch (NumberFormatException e) {
				errors.rejectValue(field, "dataObject.number", new Object[] { label }, "{0} is not a number");
				return;
			}
			int precision = attr.getPrecision() == null ? 0 : attr.getPrecision();
			// Length counts all digits and precision counts the decimals. For length 5 and
			// precision 2, 123.45 passes with 3 integer digits, 1234.5 fails with 4, and 1.230
			// passes because trailing zeros are stripped before the scale check.
			int intDigits = number.precision() - number.scale();
			if (length > 0 && (intDigits > length - precision || number.stripTrailingZeros().scale() > precision)) {
				errors.rejectValue(field, "dataObject.numberLength", new Object[] { label, length, precision },
						"{0} does not fit a number of length {1} with {2} decimals");
			}
		} else if ("date".equalsIgnoreCase(dataType) && !(value instanceof Date) && !(value instanceof Number)) {
			try {
				// Date and Number values pass as they are. Text must parse with hutool's
				// DateUtil.parse, and any runtime exception from it is reported as not a date.
				DateUtil.parse(value.toString().trim());
			} catch (RuntimeException e) {
				errors.rejectValue(field, "dataObject.date", new Object[] { label }, "{0} is not a date");
			}
		}
	}
}
