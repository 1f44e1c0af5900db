package com.lc.ibps.base.bo.strategy.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.BoDefImpExpVo;
import com.lc.ibps.base.bo.strategy.BoDefIepStrategy;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import org.springframework.stereotype.Service;

/**
 * Reads import files in XML with Jackson:
 * &lt;bos&gt;&lt;boDefList&gt;&lt;boDef&gt;(BoDefPo properties, attributes in
 * &lt;attrList&gt;&lt;attr&gt;)&lt;/boDef&gt;&lt;/boDefList&gt;&lt;boDefRelList&gt;&lt;boDefRel&gt;(path of
 * codes, fk, fromAttr, relation)&lt;/boDefRel&gt;&lt;/boDefRelList&gt;&lt;/bos&gt;.
 */
@Service
public class XmlBoDefIepStrategy implements BoDefIepStrategy {

	private final XmlMapper xmlMapper = XmlMapper.builder()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build();

	@Override
	public BoDefImpExpVo parse(String text) {
		BoDefImpExpVo vo;
		try {
			vo = xmlMapper.readValue(text, BoDefImpExpVo.class);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
		// Imported definitions are new rows (new versions of their codes).
		if (vo.getBoDefList() != null) {
			for (BoDefPo po : vo.getBoDefList()) {
				po.setId(UniqueIdUtil.getId());
			}
		}
		return vo;
	}

}
