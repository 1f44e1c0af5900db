/*
 * Checks BoInstanceUtil against tables that BoTableRepository converts from BO definitions.
 * filterTableColumn must trim the main table and both sub tables down to the columns that a second
 * definition declares. parsePkColumn must return the key column, or fail with a specific state
 * when the table or its key is missing.
 */
package com.lc.ibps.base.bo.helper.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.table.model.Column;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BoInstanceUtilTest extends AbstractBoTest {

	@Autowired
	private BoTableRepository boTableRepository;

	/** A BO "f" with the attributes, an object sub "fo" and an external sub "fx", each with the sub attributes. */
	private BoDefPo def(String attrs, String subAttrs) {
		// Both subs are one-to-one and join on "id" for both key and foreign key.
		String sub = ",\"pk\":\"id\",\"fk\":\"id\",\"relation\":\"one2one\",\"attrs\":[" + subAttrs + "]}";
		// "fo" is an ordinary object sub, while "fx" is marked "out" so it converts to a table
		// named differently.
		return BoDefBuilder.build("[{\"code\":\"f\",\"pk\":\"id\",\"attrs\":[" + attrs + "],\"subBoDefs\":[{\"code\":\"fo\"" + sub
				+ ",{\"code\":\"fx\",\"type\":\"out\"" + sub + "]}]", "save");
	}

	private List<String> names(BoTablePo table) {
		List<String> names = new ArrayList<String>();
		for (Column column : table.getColumnList()) {
			names.add(column.getName());
		}
		return names;
	}

	@Test
	void filterTableColumnKeepsOnlyTheDefinitionsAttributes() {
		String id = "{\"code\":\"id\",\"dataType\":\"varchar\"}", a = ",{\"code\":\"a\"}", b = ",{\"code\":\"b\"}";
		// The source table has id, a and b on the main table and on both subs.
		BoTablePo table = boTableRepository.convertBoTable(def(id + a + b, id + a + b));
		// Filter against a definition that keeps id and b on the main table but id and a on the
		// subs, so each level is filtered by its own attribute list.
		BoInstanceUtil.filterTableColumn(table, def(id + b, id + a));
		assertEquals(List.of("id", "b"), names(table));
		// The object sub's table is looked up as "T_fo", but the "out" sub keeps its bare code
		// "fx".
		assertEquals(List.of("id", "a"), names(table.getSubTableByName("T_fo")));
		assertEquals(List.of("id", "a"), names(table.getSubTableByName("fx")));
		assertEquals("id", BoInstanceUtil.parsePkColumn(table));
	}

	@Test
	void parsePkColumnNeedsATableWithAKey() {
		// A null table gives the TABLE_DEFINED_NULL state; an empty table with no key column gives
		// PRIMARY_KEY_ATTRIBUTE_NULL.
		assertEquals(StateEnum.ERROR_FORM_BO_TABLE_DEFINED_NULL.getCode(), assertThrows(BaseException.class, () -> BoInstanceUtil.parsePkColumn(null)).getState());
		assertEquals(StateEnum.ERROR_FORM_BO_PRIMARY_KEY_ATTRIBUTE_NULL.getCode(), assertThrows(BaseException.class, () -> BoInstanceUtil.parsePkColumn(new BoTablePo())).getState());
	}

}
