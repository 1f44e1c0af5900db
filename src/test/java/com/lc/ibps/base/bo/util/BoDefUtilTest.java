/*
 * Checks BoDefUtil.parseBoAttr, which turns an attribute map into a BoAttributePo: null gives
 * null, defaults fill absent values, and data type names are folded into a few kinds.
 */
package com.lc.ibps.base.bo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;

class BoDefUtilTest extends AbstractBoTest {

	@Test
	void parseBoAttrFoldsTypesAndFillsDefaults() {
		assertNull(BoDefUtil.parseBoAttr(null));
		BoAttributePo varchar = BoDefUtil.parseBoAttr(Map.of("code", "a", "fieldName", "A_", "dataType", "varchar"));
		assertEquals("a", varchar.getCode());
		assertEquals("A_", varchar.getFieldName());
		assertEquals(200, varchar.getAttrLength());
		assertEquals("Y", varchar.getIsNull());
		assertEquals("N", varchar.getIsIndex());
		// A number gets length 18 when none is given, and a negative precision becomes 0. Given
		// isNull and isIndex are kept over the Y and N defaults.
		BoAttributePo number = BoDefUtil.parseBoAttr(Map.of("dataType", "number", "precision", -2, "isNull", "N", "isIndex", "Y"));
		assertEquals(18, number.getAttrLength());
		assertEquals(0, number.getPrecision());
		assertEquals("N", number.getIsNull());
		assertEquals("Y", number.getIsIndex());
		// date, time, datetime and timestamp all map to date; int and numeric map to number.
		for (String type : new String[] { "date", "time", "datetime", "timestamp" }) {
			assertEquals("date", BoDefUtil.parseBoAttr(Map.of("dataType", type)).getDataType());
		}
		for (String type : new String[] { "int", "numeric" }) {
			assertEquals("number", BoDefUtil.parseBoAttr(Map.of("dataType", type)).getDataType());
		}
	}

}
