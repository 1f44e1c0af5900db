package com.lc.ibps.base.framework.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the parameter map of a named statement: b().a("ids", ids).a("typeId", typeId).p().
 */
public class ParamBuilder {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public ParamBuilder a(String key, Object value) {
		params.put(key, value);
		return this;
	}

	public Map<String, Object> p() {
		return params;
	}

}
