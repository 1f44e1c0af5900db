/*
 * Checks a PO before a write by passing {"data": po} to the existence function set for inserts or
 * the one set for updates. If the function's first value is true, the PO's unique property values
 * are read through bean access and joined with commas. They then go into a BaseException with the
 * already-exists state. The configuration and both functions come in through setters, and the skip
 * flag applies per thread.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.UniqueValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.util.Pair;

/**
 * Runs the configured existence function with {"data": po}; a true first value means the unique
 * properties are already used and the write is refused.
 */
public class UniquePropertyValidator implements UniqueValidator {

	private UniquePropertyValidation validation;
	private Object repository;
	/**
	 * Each function receives the map built in validate and answers, in the pair's first value,
	 * whether another row already uses the unique values. The second value is not read here.
	 */
	private Function<Object, Pair<Boolean, Object>> existInDBExecutionForInsert;
	private Function<Object, Pair<Boolean, Object>> existInDBExecutionForUpdate;
	/**
	 * Held per thread, so skipping on one thread leaves every other thread checking. It stays set
	 * on that thread until removeSkipValidation.
	 */
	private final ThreadLocal<Boolean> skipValidation = new ThreadLocal<Boolean>();

	@Override
	public void setValidation(UniquePropertyValidation validation) {
		this.validation = validation;
	}

	@Override
	public void setRepository(Object repository) {
		this.repository = repository;
	}

	public void setExistInDBExecutionForInsert(Function<Object, Pair<Boolean, Object>> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert = existInDBExecutionForInsert;
	}

	public void setExistInDBExecutionForUpdate(Function<Object, Pair<Boolean, Object>> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate = existInDBExecutionForUpdate;
	}

	@Override
	public void setSkipValidation() {
		skipValidation.set(Boolean.TRUE);
	}

	@Override
	public void removeSkipValidation() {
		skipValidation.remove();
	}

	@Override
	public void validate(Object po, boolean insert) {
		// The function is chosen before the early return, so a missing function for this kind of
		// write also skips the check.
		Function<Object, Pair<Boolean, Object>> execution = insert ? existInDBExecutionForInsert : existInDBExecutionForUpdate;
		// A null PO, no configuration, no function or a set skip flag each make the check pass
		// without querying.
		if (po == null || validation == null || execution == null || Boolean.TRUE.equals(skipValidation.get())) {
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("data", po);
		Pair<Boolean, Object> result = execution.apply(map);
		// A null pair, or a first value of false or null, lets the write go ahead.
		if (result != null && Boolean.TRUE.equals(result.getFirst())) {
			String value = getPropertyValues(po);
			// The joined values are formatted into the message text and also passed as the
			// exception's extra argument.
			throw new BaseException(StateEnum.ERROR_FORM_BO_ALREADY_EXIST.getCode(),
					String.format(StateEnum.ERROR_FORM_BO_ALREADY_EXIST.getText(), value), value);
		}
	}

	private String getPropertyValues(Object po) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(po);
		StringJoiner joiner = new StringJoiner(",");
		for (Column column : validation.getColumns()) {
			// Each column name is read as a bean property. For example, columns code and name
			// holding A1 and x give "A1,x", and a null value appears as "null".
			joiner.add(String.valueOf(wrapper.getPropertyValue(column.getName())));
		}
		return joiner.toString();
	}

}
