/*
 * Maps definitions and their relations to and from XML through Jackson's XML annotations. The root
 * element is bos, and each list is written inside its own wrapper element, with one element per
 * entry.
 */
package com.lc.ibps.base.bo.persistence.vo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;

import java.util.ArrayList;
import java.util.List;

/**
 * Definitions and their relations (paths of dot-joined codes) of an import or export file:
 * &lt;bos&gt;&lt;boDefList&gt;&lt;boDef&gt;...&lt;/boDefList&gt;&lt;boDefRelList&gt;&lt;boDefRel&gt;...&lt;/boDefRelList&gt;&lt;/bos&gt;.
 */
@JacksonXmlRootElement(localName = "bos")
public class BoDefImpExpVo {

	/**
	 * Starts as an empty list, so a file without a boDefList element still leaves a list to
	 * iterate rather than null.
	 */
	@JacksonXmlElementWrapper(localName = "boDefList")
	@JacksonXmlProperty(localName = "boDef")
	private List<BoDefPo> boDefList = new ArrayList<BoDefPo>();

	/**
	 * Each entry is written as a boDefRel element inside boDefRelList. The empty starting list
	 * spares callers a null check here too.
	 */
	@JacksonXmlElementWrapper(localName = "boDefRelList")
	@JacksonXmlProperty(localName = "boDefRel")
	private List<BoDefRelPo> boDefRelList = new ArrayList<BoDefRelPo>();

	public List<BoDefPo> getBoDefList() {
		return boDefList;
	}

	/**
	 * Replaces the list itself rather than its contents, so passing null here makes the getter
	 * return null.
	 */
	public void setBoDefList(List<BoDefPo> boDefList) {
		this.boDefList = boDefList;
	}

	public List<BoDefRelPo> getBoDefRelList() {
		return boDefRelList;
	}

	public void setBoDefRelList(List<BoDefRelPo> boDefRelList) {
		this.boDefRelList = boDefRelList;
	}

}
