/*
 * Checks the form data strategy from FormDataExecutorStrategyFactory. format fills a
 * DataObjectModel with data and form fields, runs execute, which rewrites the model's data, and
 * returns a pair. Numbers come from IdentifierServiceStub. Each registered alias counts from 1
 * behind its prefix, so an expected value shows how many numbers that alias gave before it.
 */
package com.lc.ibps.base.bo.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.strategy.FormDataExecutorStrategy;
import com.lc.ibps.base.bo.strategy.FormDataExecutorStrategyFactory;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.stubs.IdentifierServiceStub;

class JacksonFormDataExecutorStrategyTest extends AbstractBoTest {

	@Autowired
	IdentifierServiceStub identifiers;

	static String field(String name, String type, String options) {
		return "{'name':'" + name + "','field_type':'" + type + "','field_options':{" + options + "}}";
	}

	Pair<String, List<String>> format(DataObjectModel model, String data, String... fields) {
		BoDefPo def = new BoDefPo();
		def.setCode("fd");
		model.setBoDef(def);
		// Every single quote becomes a double quote, including any inside values, so the test data
		// holds none.
		model.setData(data.replace('\'', '"'));
		model.setFormOptions(("{'fields':[" + String.join(",", fields) + "]}").replace('\'', '"'));
		return FormDataExecutorStrategyFactory.get().execute(model);
	}

	@Test
	void numbersFollowTheirRules() {
		identifiers.register("fa", "A");
		identifiers.register("fb", "B");
		DataObjectModel model = new DataObjectModel();
		model.setOperationMode("add");
		// In add mode: auto is empty and gets A1; kept keeps K; fields with init stay unset; b2
		// keeps old, but b3, marked always, is renumbered; a number field inside grid columns is
		// numbered too.
		Pair<String, List<String>> result = format(model, "{'kept':'K','b2':'old','b3':'old'}", field("auto", "autoNumber", "'identity':'fa'"),
				field("kept", "autoNumber", "'identity':'fa'"), field("init", "autoNumber", "'identity':'fa','init':true"),
				field("b1", "businessNumber", "'identity':'fb','init':true"), field("b2", "businessNumber", "'identity':'fb'"),
				field("b3", "businessNumber", "'identity':'fb','always':true"), field("b4", "businessNumber", "'identity':'fb'"),
				field("g", "grid", "'columns':[{'fields':[" + field("inGrid", "autoNumber", "'identity':'fa'") + "]}]"));
		assertEquals("B1", result.getFirst());
		// The second list has one alias per number drawn, in drawing order: auto, b3, b4, inGrid.
		// The first value is B1, the number b3 got.
		assertEquals(List.of("fa", "fb", "fb", "fa"), result.getSecond());
		assertEquals(List.of("A1", "K", "old", "B1", "B2", "A2"), List.of(model.get("auto"), model.get("kept"), model.get("b2"), model.get("b3"),
				model.get("b4"), model.get("inGrid")));
		assertEquals(null, model.get("init"));
		assertEquals(null, model.get("b1"));
	}

	@Test
	void datesAndSubTableColumnsAreFormatted() {
		String columns = "'columns':[" + field("at", "datePicker", "'datefmt_type':'time'") + "," + field("sn", "autoNumber", "'identity':'fs'") + "]";
		identifiers.register("fs", "S");
		DataObjectModel model = new DataObjectModel();
		String t = "'2024-01-02 03:04:05'";
		// The column rules of a table field apply to each row of a list and also to a single
		// object. With parentKey lines, items is found inside each lines row.
		format(model, "{'d1':" + t + ",'d2':" + t + ",'d3':" + t + ",'rows':[{'at':" + t + "},{'sn':'x'}],'one':{'at':" + t + "},'lines':[{'items':[{}]}]}",
				field("d1", "datePicker", "'datefmt_type':'custom','datefmt':'yyyy/MM/dd'"), field("d2", "currentTime", "'datefmt_type':'time'"),
				field("d3", "currentDate", "'datefmt_type':'date'"), field("rows", "table", columns), field("one", "table", columns),
				field("items", "table", "'parentKey':'lines'," + columns));
		// A custom datefmt rewrites the value in that pattern. The time type keeps only the time
		// part. The date type leaves this full value as given.
		assertEquals(List.of("2024/01/02", "03:04:05", "2024-01-02 03:04:05"), List.of(model.get("d1"), model.get("d2"), model.get("d3")));
		// Only empty sn cells are numbered: S1, S2, S3 in the order rows, one, lines, while x
		// stays.
		assertEquals(List.of("03:04:05", "S1", "x", "03:04:05", "S2", "S3"), List.of(model.get("rows[0].at"), model.get("rows[0].sn"),
				model.get("rows[1].sn"), model.get("one.at"), model.get("one.sn"), model.get("lines[0].items[0].sn")));
	}

	@Test
	void readsFormOptions() {
		FormDataExecutorStrategy strategy = FormDataExecutorStrategyFactory.get();
		assertTrue(strategy.isOpenConflict("{\"attrs\":{\"conflict\":true}}"));
		assertFalse(strategy.isOpenConflict("{\"attrs\":{}}"));
		// A top-level array or an empty string gives false instead of failing.
		assertFalse(strategy.isOpenConflict("[1]"));
		assertTrue(strategy.isOpenEsSyncOnline("{\"attrs\":{\"es_sync_online_enable\":true}}"));
		assertFalse(strategy.isOpenEsSyncOnline(""));
	}
}
