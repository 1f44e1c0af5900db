package com.lc.ibps.base.framework.domain;

import com.lc.ibps.base.framework.validation.UniqueValidator;

/**
 * The validating side of a domain's DAO: the unique-property validator run before its writes.
 */
public interface DomainDao<PK, P> {

	UniqueValidator uniquePropertyValidator();

	UniqueValidator getUniquePropertyValidator();

}
