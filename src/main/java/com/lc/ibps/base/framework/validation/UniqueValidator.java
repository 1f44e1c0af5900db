package com.lc.ibps.base.framework.validation;

import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;

/**
 * Checks, before a PO is written, that its unique properties are not used by another row.
 */
public interface UniqueValidator {

	void setValidation(UniquePropertyValidation validation);

	void setRepository(Object repository);

	/**
	 * Skips the check on this thread until {@link #removeSkipValidation()}.
	 */
	void setSkipValidation();

	void removeSkipValidation();

	/**
	 * Throws when a unique property of the PO is already used; insert tells create from update.
	 */
	void validate(Object po, boolean insert);

}
