/*
 * Checks how BoTableRepository describes the tables of a business object definition. The test
 * saves version 1 and generates its tables. It then deploys a second version under the same id
 * with one more attribute. Table descriptions fetched by code, by version, without columns and for
 * the cache are compared down to columns, keys and sub-table relations.
 */
package com.lc.ibps.base.bo.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.core.util.optional.Pair;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BoTableRepositoryImplTest extends AbstractBoTest {

	@Autowired
	private BoDef boDef;
	@Autowired
	private BoDefRepository boDefRepository;
	@Autowired
	private BoTableRepository boTableRepository;

	/**
	 * Builds a main object with attributes id and no (number, length 12, precision 2) plus the
	 * text in more, which must begin with a comma. Sub code+m is one2many with fk given by
	 * attribute code. Sub code+o is one2one with fk given by field name and fromAttr no. A
	 * non-null id saves onto that existing definition.
	 */
	private BoDefPo save(String code, String id, String saveType, String more) {
		String attrs = "[{\"code\":\"id\",\"fieldName\":\"ID_\",\"dataType\":\"varchar\",\"attrLength\":64},{\"code\":\"pid\","
				+ "\"fieldName\":\"PID_\",\"dataType\":\"varchar\"}]";
		boDef.save(BoDefBuilder.build("[{\"code\":\"" + code + "\",\"name\":\"Main\",\"pk\":\"id\"" + (id == null ? "" : ",\"id\":\"" + id + "\"")
				+ ",\"attrs\":[{\"code\":\"id\",\"fieldName\":\"ID_\",\"dataType\":\"varchar\"},{\"code\":\"no\",\"fieldName\":\"NO_\","
				+ "\"dataType\":\"number\",\"attrLength\":12,\"precision\":2}" + more + "],\"subBoDefs\":[{\"code\":\"" + code + "m\",\"pk\":\"id\","
				+ "\"fk\":\"pid\",\"relation\":\"one2many\",\"attrs\":" + attrs + "},{\"code\":\"" + code + "o\",\"pk\":\"id\",\"fk\":\"PID_\","
				+ "\"fromAttr\":\"no\",\"relation\":\"one2one\",\"attrs\":" + attrs + "}]}]", saveType));
		return boDefRepository.getByCode(code);
	}

	@Test
	void describesGeneratedTablesByCodeAndVersion() {
		// The time-based suffix gives each run its own code and table name.
		String code = "td" + System.nanoTime() % 1000000;
		BoDefPo v1 = save(code, null, "save", "");
		// Before genBoTable nothing is found by code, while convertBoTable already derives the
		// name T_ plus code from the definition alone.
		assertNull(boTableRepository.getByDefCode(code, null));
		assertNull(boTableRepository.getByDefCodeWithOutColumn(code));
		assertEquals("T_" + code, boTableRepository.convertBoTable(v1).getName());
		boDef.genBoTable(v1);
		save(code, v1.getId(), "deploy", ",{\"code\":\"note\",\"fieldName\":\"NOTE_\",\"dataType\":\"clob\"}");

		BoTablePo table = boTableRepository.getByDefCode(code, null);
		// A null version gives the deployed second version, so defVersion is 2.
		assertEquals(List.of("T_" + code, "Main", code, "N", 2), List.of(table.getName(), table.getComment(), table.getDefCode(),
				table.getIsExternal(), table.getDefVersion()));
		// note_ matches the field NOTE_, so column names compare without case; getSubTableByName
		// below does the same with t_.
		assertTrue(table.hasColumn("note_") && table.hasSub());
		Pair<String, String> pair = table.getMongodbCollectionNamePair();
		assertEquals(List.of("T_" + code, "T_" + code + "_base"), List.of(pair.getFirst(), pair.getSecond()));
		assertFalse(boTableRepository.getByDefCode(code, 1).hasColumn("NOTE_"));
		assertNull(boTableRepository.getByDefCode(code, 9));
		assertTrue(boTableRepository.getByDefCodeForCache(code, null).hasColumn("NOTE_"));
		BoTablePo record = boTableRepository.getByDefCodeWithOutColumn(code);
		assertEquals(List.of(table.getId(), "T_" + code), List.of(record.getId(), record.getName()));
		assertTrue(record.getColumnList().isEmpty());

		assertEquals("ID_", table.getPrimayKey().get(0).getName());
		BoColumnPo no = table.getBoColumnList().get(1);
		// intLen 10 is attrLength 12 minus precision 2. The id column has no attrLength, so it
		// gets 200; it is the primary key.
		assertEquals(List.of("NO_", "no", "number", "N", 10, 2), List.of(no.getName(), no.getAttrCode(), no.getColumnType(), no.getIsPk(),
				no.getIntLen(), no.getDecimalLen()));
		assertEquals(List.of("varchar", "Y", 200), List.of(table.getBoColumnList().get(0).getColumnType(),
				table.getBoColumnList().get(0).getIsPk(), table.getBoColumnList().get(0).getIntLen()));

		BoTablePo many = table.getSubTableByName("t_" + code + "m"), one = table.getSubTableByName("T_" + code + "o");
		assertEquals(List.of(code + "m", "one2many", "PID_", "PID_"), List.of(many.getDefCode(), many.getRelation(), many.getFkColumn(),
				many.getForeignKey().get(0).getName()));
		// Only the one2one sub has fromAttr, so only it has a related column, NO_. The fk pid,
		// given by attribute code, resolves to PID_ like the one given by field name.
		assertNull(many.getFkRelColumn());
		assertEquals(List.of("one2one", "PID_", "NO_"), List.of(one.getRelation(), one.getFkColumn(), one.getFkRelColumn().getName()));
		assertTrue(many.getSubTableList().isEmpty() && !many.hasSub());
	}

}
