/*
 * Checks BoInstanceRepositoryImpl as it reads stored records and builds data-object models from
 * JSON. The per-class lifecycle lets the non-static @BeforeAll create one BO through
 * BoInstanceTest.createBo. That BO has sub codes "_i" and "_a" and saves one table record with two
 * items and an object sub, which all tests share through id. Data strings go through
 * BoInstanceTest.json with this BO's code. One test switches tenancy and the repository's
 * "jdbctemplate" flag and restores both in finally.
 */
package com.lc.ibps.base.bo.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.domain.BoInstance;
import com.lc.ibps.base.bo.domain.BoInstanceTest;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BoInstanceRepositoryImplTest extends AbstractBoTest {

	@Autowired
	BoInstanceRepositoryImpl repository;
	@Autowired
	BoInstance boInstance;
	@Autowired
	BoDef boDef;
	@Autowired
	DefaultBoInstanceService service;
	@Autowired
	ConfigurableEnvironment environment;

	BoDefPo def;
	String code, I, A, id;

	@BeforeAll
	void setUp() {
		code = "br" + System.nanoTime() % 1000000;
		I = code + "_i";
		A = code + "_a";
		def = BoInstanceTest.createBo(boDef, code, "varchar", BoInstanceTest.AUDIT);
		DataObjectModel model = repository.getDataObjectModelByBoDef(def, json("{'no':'R1','I':[{'qty':1},{'qty':2}],'A':{'city':'X'}}"));
		// The key of the saved record is reused by every test.
		id = boInstance.saveDataObjectModel("table", model).getResultId();
	}

	String json(String data) {
		return BoInstanceTest.json(code, data);
	}

	@Test
	void readsModelWithSubsAndChecksData() {
		// Four read paths must give the same content: with a version, without one, with an
		// explicit data source alias, and through the service.
		for (DataObjectModel model : List.of(repository.getDataObjectModel("table", id, code, 1), repository.getDataObjectModel("table", id, code),
				repository.getDataObjectModel("table", id, code, 1, "dataSource_Default"), service.getDataObject("table", id, code, 1))) {
			assertEquals("R1", model.getString("no"));
			assertEquals("X", ((Map<?, ?>) model.get(A)).get("city"));
			assertEquals(2, ((List<?>) model.get(I)).size());
			assertEquals(1, model.getVersion());
		}
		assertEquals(id, repository.getDataObjectModel("table", id, code, 1).getId());
		// This BO is saved without a generated table.
		BoDefPo noTable = BoDefBuilder.build(("[{'code':'" + code + "n','name':'N','pk':'id','attrs':[{'code':'id','fieldName':'ID_','dataType':'varchar','defValue':'d'}]}]").replace('\'', '"'), "save");
		boDef.save(noTable);
		// An empty storage mode, a blank id, an unknown code and a BO without a table each return
		// null.
		assertNull(repository.getDataObjectModel("", id, code, 1));
		assertNull(repository.getDataObjectModel("table", " ", code, 1));
		assertNull(repository.getDataObjectModel("table", id, code + "x", 1));
		assertNull(repository.getDataObjectModel("table", id, code + "n", 1));

		assertTrue(repository.hasData("table", id, code, 1));
		assertFalse(repository.hasData("table", "nope", code, 1));
		// "instance" mode does not see the record saved in "table" mode.
		assertFalse(repository.hasData("instance", id, code, 1));
		// In instance mode a missing record gives an empty model without an id, not null.
		DataObjectModel missing = repository.getDataObjectModel("instance", "nope", code + "n", 1);
		assertTrue(missing.isEmpty());
		assertNull(missing.getId());
		DataObjectModel model = repository.getDataObjectModelByBoDef(def, "{}");
		// Once saved in instance mode, the record is found by that mode.
		boInstance.saveDataObjectModel("instance", model);
		assertTrue(repository.hasData("instance", model.getId(), code, 1));
	}

	@Test
	void buildsModelsByCodeAndSubModels() {
		// Without data or a version the model is empty; with version 1 it carries the definition
		// id.
		assertTrue(repository.getDataObjectModelByCode(code).isEmpty());
		assertEquals(def.getId(), repository.getDataObjectModelByCode(code, 1).getDefId());
		assertEquals("C", repository.getDataObjectModelByCode(code, json("{'no':'C'}")).getString("no"));
		assertEquals("C", repository.getDataObjectModelByCode(code, 1, json("{'no':'C'}")).getString("no"));
		// An unknown code returns null, but an unknown version of a known code throws
		// OBJECT_NOT_FOUND.
		assertNull(repository.getDataObjectModelByCode(code + "x", "{}"));
		assertEquals(StateEnum.ERROR_FORM_BO_OBJECT_NOT_FOUND.getCode(), assertThrows(BaseException.class, () -> repository.getDataObjectModelByCode(code, 99, "{}")).getState());
		// The data is read from under the "form" key.
		DataObjectModel model = repository.getDataObjectModelFromDefData(def, json("{'form':{'no':'F'}}"), "form");
		assertEquals("F", model.getString("no"));
		// Merging adds "amount" and keeps "no".
		repository.mergeDataObjectModel(model, json("{'amount':3}"));
		assertEquals(List.of("F", 3), List.of(model.get("no"), model.get("amount")));

		// The empty middle item does not show up: the second item model holds qty 2, and the
		// appended item lands at index 2.
		model = repository.getDataObjectModelByBoDef(def, json("{'I':[{'qty':1},{},{'qty':2}],'A':{'city':'X'}}"));
		List<DataObjectModel> items = repository.getDataObjectModels(model, I);
		assertEquals(List.of(I, "1", "2"), List.of(items.get(0).getBoDef().getCode(), items.get(0).getString("qty"), items.get(1).getString("qty")));
		assertEquals("X", repository.getDataObjectModel(model, A).getString("city"));
		assertNull(repository.getDataObjectModel(model, "nope"));
		repository.putDataObjectModel(model, I, repository.createSubDataObjectModel(def.getSubDef(I), Map.of("qty", 9)));
		assertEquals(9, model.get(I + "[2].qty"));
		// A sub held as a JSON string, or as a single map instead of a list, is still read as a
		// list of item models.
		model.set(I, JacksonUtil.toJsonString(List.of(Map.of("qty", 5))));
		assertEquals("5", repository.getDataObjectModels(model, I).get(0).getString("qty"));
		model.set(I, Map.of("qty", 6));
		assertEquals("6", repository.getDataObjectModels(model, I).get(0).getString("qty"));
	}

	@Test
	void readsWithSubFilter() {
		// Only items with qty greater than 1 pass, so one item (qty 2) remains, while the object
		// sub A is untouched.
		Map<String, Object> rules = Map.of("condition", "AND", "rules", List.of(new HashMap<>(
				Map.of("field", "qty", "field_source", "formField", "operator", "greater", "value", 1, "type", "integer"))));
		// The extension map carries the filter keyed by sub code, together with the definition.
		Map<String, Object> extend = new HashMap<>(Map.of("filter", Map.of(I, rules), "boDef", def));
		DataObjectModel model = repository.getDataObjectModelWithFilter("table", id, code, 1, extend);
		assertEquals(1, ((List<?>) model.get(I)).size());
		assertEquals("2", model.getString(I + "[0].qty"));
		assertEquals("X", model.getString(A + ".city"));
	}

	@Test
	void jdbcReadsFallBackToTheIdWhenTheLinkValueIsNull() {
		String c = code + "l";
		// The sub links through "no" rather than the key, and the saved record has no "no", so the
		// link value is null.
		BoDefPo linked = BoDefBuilder.build(("[{'code':'" + c + "','name':'L','pk':'id','attrs':" + BoInstanceTest.attrs("id:ID_,no:NO_") + ",'subBoDefs':[{'code':'" + c
				+ "_s','name':'S','pk':'id','fk':'pid','fromAttr':'no','relation':'one2many','attrs':" + BoInstanceTest.attrs("id:ID_,pid:PID_") + "}]}]").replace('\'', '"'), "save");
		boDef.save(linked);
		boDef.genBoTable(linked);
		String lid = boInstance.saveDataObjectModel("table", repository.getDataObjectModelByBoDef(linked, "{}")).getResultId();
		// Tenancy and the repository's jdbctemplate flag are switched on so these reads take the
		// JDBC path; both are reset in finally.
		environment.getPropertySources().addFirst(new MapPropertySource("tenancy", Map.of("com.lc.ibps.tenant.enabled", "true")));
		ReflectionTestUtils.setField(repository, "jdbctemplate", true);
		try {
			// Both the plain read and the filtered read still return the record by its id.
			assertEquals(lid, repository.getDataObjectModel("table", lid, c, 1).getString("id"));
			assertEquals(lid, repository.getDataObjectModelWithFilter("table", lid, c, 1, new HashMap<>(Map.of("boDef", linked))).getString("id"));
		} finally {
			ReflectionTestUtils.setField(repository, "jdbctemplate", false);
			environment.getPropertySources().remove("tenancy");
		}
	}
}
