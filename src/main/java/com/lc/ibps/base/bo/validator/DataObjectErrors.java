/*
 * Collects a data object's validation errors in two lists, global and per field, under the fixed
 * object name dataObject. Readers get copies of the lists, and toString turns each error into text
 * through the MessageSourceAccessor given at construction.
 */
package com.lc.ibps.base.bo.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.validation.AbstractErrors;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * 数据对象校验错误，消息由 MessageSource 解析（无对应消息时用默认消息）。
 */
public class DataObjectErrors extends AbstractErrors {
	private static final long serialVersionUID = 1L;

	private final transient MessageSourceAccessor messages;
	private final List<ObjectError> globalErrors = new ArrayList<ObjectError>();
	private final List<FieldError> fieldErrors = new ArrayList<FieldError>();

	public DataObjectErrors(MessageSourceAccessor messages) {
		this.messages = messages;
	}

	@Override
	public String getObjectName() {
		return "dataObject";
	}

	@Override
	public void reject(String errorCode, Object[] errorArgs, String defaultMessage) {
		globalErrors.add(new ObjectError(getObjectName(), new String[] { errorCode }, errorArgs, defaultMessage));
	}

	@Override
	public void rejectValue(String field, String errorCode, Object[] errorArgs, String defaultMessage) {
		// fixedField puts any nested path set on this Errors in front of the field name. The
		// rejected value is recorded as null, and the error is not a binding failure.
		fieldErrors.add(new FieldError(getObjectName(), fixedField(field), null, false, new String[] { errorCode }, errorArgs, defaultMessage));
	}

	@Override
	public void addAllErrors(Errors errors) {
		globalErrors.addAll(errors.getGlobalErrors());
		fieldErrors.addAll(errors.getFieldErrors());
	}

	@Override
	public List<ObjectError> getGlobalErrors() {
		return new ArrayList<ObjectError>(globalErrors);
	}

	@Override
	public List<FieldError> getFieldErrors() {
		return new ArrayList<FieldError>(fieldErrors);
	}

	@Override
	public Object getFieldValue(String field) {
		FieldError error = getFieldError(field);
		// Returns the rejected value of the first error on the field. For errors added through
		// rejectValue here that value is null; only errors copied in by addAllErrors can carry
		// one.
		return error == null ? null : error.getRejectedValue();
	}

	/**
	 * 全部错误消息，以 "; " 分隔。
	 */
	@Override
	public String toString() {
		StringJoiner joiner = new StringJoiner("; ");
		for (ObjectError error : getAllErrors()) {
			// Global errors come before field errors in the joined text.
			joiner.add(messages.getMessage(error));
		}
		return joiner.toString();
	}
}
