/*
 * Carries the outcome of a data save: save mode, operation and action text, the result id, the
 * definition and data model involved, named extra values and a stored exception. All of it is set
 * and read through plain accessors.
 */
package com.lc.ibps.base.bo.model;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 业务数据保存结果。
 */
public class BoResultVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String saveMode;
	private String op;
	private String action;
	private String resultId;
	private BoDefPo boDef;
	private DataObjectModel dataObject;
	/**
	 * Keeps insertion order. addVariable overwrites an existing name, and getVariable returns null
	 * for an unknown name.
	 */
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();
	/**
	 * Null unless setE stored an exception.
	 */
	private Exception e;

	public String getSaveMode() {
		return saveMode;
	}

	public void setSaveMode(String saveMode) {
		this.saveMode = saveMode;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public BoDefPo getBoDef() {
		return boDef;
	}

	public void setBoDef(BoDefPo boDef) {
		this.boDef = boDef;
	}

	public DataObjectModel getDataObject() {
		return dataObject;
	}

	public void setDataObject(DataObjectModel dataObject) {
		this.dataObject = dataObject;
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}
}
