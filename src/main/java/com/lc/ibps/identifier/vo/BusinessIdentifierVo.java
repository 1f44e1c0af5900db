/*
 * An immutable request handed to IIdentifierService to fetch or return a serial number for a rule
 * alias.
 */
package com.lc.ibps.identifier.vo;

/**
 * 流水号请求：规则别名及表单数据（JSON）。
 */
public class BusinessIdentifierVo {

	private final String alias;
	/**
	 * The form data as a JSON string; it is not parsed here.
	 */
	private final String data;

	public BusinessIdentifierVo(String alias, String data) {
		this.alias = alias;
		this.data = data;
	}

	public String getAlias() {
		return alias;
	}

	public String getData() {
		return data;
	}
}
