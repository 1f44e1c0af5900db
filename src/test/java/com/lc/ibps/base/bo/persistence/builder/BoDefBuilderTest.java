/*
 * Checks BoDefBuilder: it parses JSON into a BoDefPo with its attributes and subs, rejects some
 * definitions, merges table columns back into attributes, counts saved versions, and lays a
 * definition out as a tree. The json helper fills one template, so each test varies only the code,
 * the key type and the two data source aliases.
 */
package com.lc.ibps.base.bo.persistence.builder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.persistence.vo.TreeVo;
import com.lc.ibps.base.core.exception.BaseException;

class BoDefBuilderTest extends AbstractBoTest {

	@Autowired
	private BoDef boDef;

	/** A main BO (key type pkType, alias mainDs) with one sub (alias subDs). */
	private static String json(String code, String pkType, String mainDs, String subDs) {
		// The placeholders are filled in order: main code, main alias, key data type, sub code
		// prefix and sub alias.
		return """
				[{"code":"%s","name":"Main","type":"object","dsAlias":"%s","pk":"id","attrs":[
				 {"code":"id","name":"Id","fieldName":"ID_","dataType":"%s","attrLength":64},
				 {"code":"amount","name":"Amount","fieldName":"AMOUNT_","dataType":"number","attrLength":12,"precision":2}],
				 "subBoDefs":[{"code":"%s_s","name":"Sub","dsAlias":"%s","pk":"id","fk":"pid","fromAttr":"id","relation":"one2many",
				 "attrs":[{"code":"id","fieldName":"ID_","dataType":"varchar"},{"code":"pid","fieldName":"PID_","dataType":"varchar"}]}]}]
				""".formatted(code, mainDs, pkType, code, subDs);
	}

	@Test
	void buildParsesMainAndSubs() {
		// An empty main alias beside a "dataSource_Default" sub alias is accepted and not treated
		// as mixed.
		BoDefPo po = BoDefBuilder.build(json("b1", "varchar", "", "dataSource_Default"), "deploy");
		assertEquals("b1", po.getCode());
		assertEquals("object", po.getBoType());
		assertEquals("deploy", po.getSaveType());
		BoAttributePo amount = po.getAttrList().get(1);
		assertEquals("AMOUNT_", amount.getFieldName());
		assertEquals(12, amount.getAttrLength());
		assertEquals(2, amount.getPrecision());
		assertEquals("id", po.getPkAttr().getCode());
		BoDefPo sub = po.getSubDefList().get(0);
		assertEquals("b1_s", sub.getCode());
		assertEquals("pid", sub.getFk());
		assertEquals("id", sub.getFromAttr());
		assertEquals("one2many", sub.getRelation());
	}

	@Test
	void buildRejectsEmptyInputMixedDataSourcesAndNonVarcharKeys() {
		// Empty input and a definition without a code both give null rather than an exception.
		assertNull(BoDefBuilder.build("", "save"));
		assertNull(BoDefBuilder.build("[{\"name\":\"no code\"}]", "save"));
		// An empty main alias and an "other" sub alias count as mixed data sources.
		BaseException e = assertThrows(BaseException.class, () -> BoDefBuilder.build(json("b2", "varchar", "", "other"), "save"));
		assertEquals(StateEnum.ERROR_FORM_BO_NOT_SUPPORTED_MULTI_DATASOURCE.getCode(), e.getState());
		// A number key is refused, and the message names the BO "Main".
		e = assertThrows(BaseException.class, () -> BoDefBuilder.build(json("b3", "number", "", ""), "save"));
		assertEquals(StateEnum.ERROR_FORM_BO_PRIMARY_KEY_TYPE.getCode(), e.getState());
		assertTrue(e.getMessage().contains("Main"));
		// buildFromDB accepts the definition that build refuses for both reasons.
		assertEquals("save", BoDefBuilder.buildFromDB(json("b4", "number", "", "other"), "save").getSaveType());
	}

	@Test
	void updateFromTableAddsAndRetypesColumns() {
		BoDefPo po = BoDefBuilder.build(json("b5", "varchar", "", ""), "save");
		BoTablePo table = new BoTablePo();
		table.setName("T_b5");
		// AMOUNT_ exists and is retyped; PRICE_ is new and is appended as a third attribute.
		table.getColumnList().addAll(List.of(column("AMOUNT_", "varchar", 30, 0), column("PRICE_", "decimal", 10, 3)));
		BoDefBuilder.updateFromTable(po, Map.of("T_b5", table));
		assertEquals("varchar", po.getAttrList().get(1).getDataType());
		assertEquals(30, po.getAttrList().get(1).getAttrLength());
		BoAttributePo price = po.getAttrList().get(2);
		assertEquals("PRICE_", price.getFieldName());
		assertEquals("number", price.getDataType());
		// decimal(10,3) becomes a number of length 13 (10 integer digits plus 3 decimals) with
		// precision 3.
		assertEquals(13, price.getAttrLength());
		assertEquals(3, price.getPrecision());
	}

	private static BoColumnPo column(String name, String type, int intLen, int decimalLen) {
		BoColumnPo column = new BoColumnPo();
		column.setName(name);
		column.setColumnType(type);
		column.setIntLen(intLen);
		column.setDecimalLen(decimalLen);
		return column;
	}

	@Test
	void buildListCountsVersionsAndBuildBoTreeNestsSubs() {
		String code = "bl" + System.nanoTime() % 100000000;
		BoDefPo po = BoDefBuilder.build(json(code, "varchar", "", ""), "save");
		boDef.save(po);
		po.setSaveType("deploy");
		// Saving again as "deploy" gives the code a second version, so buildList counts 2.
		boDef.save(po);
		assertEquals(2, BoDefBuilder.buildList(List.of(po)).get(0).getVersionCount());

		List<TreeVo> tree = BoDefBuilder.buildBoTree(po, "0");
		// The six nodes are: the main table, its 2 fields, the sub table and its 2 fields, in that
		// order. Fields point at their table's id, and the sub table points at the main one.
		assertEquals(6, tree.size());
		assertEquals("0", tree.get(0).getParentId());
		assertEquals("table", tree.get(0).getNodeType());
		assertEquals("field", tree.get(1).getNodeType());
		assertEquals(po.getId(), tree.get(2).getParentId());
		TreeVo sub = tree.get(3);
		assertEquals("subTable", sub.getNodeType());
		assertEquals(po.getId(), sub.getParentId());
		assertEquals("one2many", sub.getRelation());
		assertEquals(sub.getId(), tree.get(5).getParentId());
		assertEquals("subField", tree.get(5).getNodeType());
	}

}
