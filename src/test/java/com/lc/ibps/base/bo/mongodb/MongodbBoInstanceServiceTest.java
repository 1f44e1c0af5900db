/*
 * Integration tests for MongodbBoInstanceService that write to and read from MongoDB through
 * MongoTemplate. Each test defines a fresh BO with the "mongodb_storage" option and saves models
 * through the service. It then reads the raw documents from the two collections named by
 * getMongodbCollectionNamePair. The first collection holds each record with its JSON in "_data".
 * The second holds snapshots keyed "<operation>|<id>" that carry a "_timestamp". Together the
 * tests cover save and update under a version check, validation, batch and upload saves, physical
 * and logical removal, reads, paged sync under a tenant, updateField from a table row, and
 * dropping the collection on delete.
 */
package com.lc.ibps.base.bo.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.domain.BoDef;
import com.lc.ibps.base.bo.domain.BoInstance;
import com.lc.ibps.base.bo.exception.DataObjectException;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.stubs.IdentifierServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.util.ReflectionTestUtils;

class MongodbBoInstanceServiceTest extends AbstractBoTest {

	@Autowired
	private MongodbBoInstanceService service;
	@Autowired
	private BoDef boDef;
	@Autowired
	private BoInstance boInstance;
	@Autowired
	private BoDefRepository boDefRepository;
	@Autowired
	private BoInstanceRepository boInstanceRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private IdentifierServiceStub identifierService;
	@Autowired
	private ConfigurableEnvironment environment;

	/**
	 * A BO kept in MongoDB: key "id", "version", the audit attributes (code = field name), a required "no"
	 * and a one-to-many sub "&lt;code&gt;i" with the same attributes and a number "qty".
	 */
	private BoDefPo define(boolean table) {
		// A time-based suffix gives each call its own BO code and collections, e.g. nanoTime
		// 123456789 gives "mg456789".
		String code = "mg" + System.nanoTime() % 1000000;
		StringBuilder attrs = new StringBuilder("{'code':'id','fieldName':'ID_','dataType':'varchar','attrLength':64},"
				+ "{'code':'version','fieldName':'VERSION_','dataType':'number','attrLength':10}");
		// Audit attribute codes equal their field names, so the stored JSON keys can be checked
		// under names like "CREATE_BY_".
		for (String field : List.of("IP_", "TENANT_ID_", "DATA_STATUS_", "DELETED_", "CREATE_BY_", "CREATE_TIME_", "UPDATE_BY_", "UPDATE_TIME_")) {
			attrs.append(",{'code':'").append(field).append("','fieldName':'").append(field).append("','dataType':'varchar'}");
		}
		// "no" is required (isNull N), and the sub's code is the main code plus "i", joined by
		// "pid" with a numeric "qty".
		String json = "[{'code':'" + code + "','name':'O','pk':'id','options':{'mongodb_storage':'Y'},'attrs':[" + attrs
				+ ",{'code':'no','name':'No','fieldName':'NO_','dataType':'varchar','isNull':'N'}],'subBoDefs':[{'code':'" + code
				+ "i','name':'I','pk':'id','fk':'pid','relation':'one2many','attrs':[" + attrs
				+ ",{'code':'pid','fieldName':'PID_','dataType':'varchar'},{'code':'qty','name':'Qty','fieldName':'QTY_','dataType':'number','attrLength':5}]}]}]";
		BoDefPo po = BoDefBuilder.build(json.replace('\'', '"'), "save");
		boDef.save(po);
		// A database table is generated only for tests that also save through the table path.
		if (table) {
			boDef.genBoTable(po);
		}
		// Reload the saved definition by code so it carries its stored id and version.
		return boDefRepository.getByCode(code, null);
	}

	private DataObjectModel model(BoDefPo def, String data) {
		// These audit values (u1, ip1, t1, s1) are the ones the tests later expect in the stored
		// documents.
		DataObjectModel model = boInstanceRepository.getDataObjectModelByCode(def.getCode(), def.getVersion(), data.replace('\'', '"'));
		model.setCurUserId("u1");
		model.setOptIp("ip1");
		model.setTenantId("t1");
		model.setDataStatus("s1");
		model.setOperationMode("add");
		return model;
	}

	private Map<String, Object> stored(BoDefPo def, String id) {
		// The record's "_data" string is parsed to a map; returns null when no document has that
		// id.
		Map<?, ?> doc = mongoTemplate.findById(id, Map.class, service.getMongodbCollectionNamePair(def).getFirst());
		return doc == null ? null : JacksonUtil.toMap((String) doc.get("_data"));
	}

	private boolean hasBase(BoDefPo def, String baseId) {
		// True only when the snapshot document exists and has a timestamp.
		Map<?, ?> doc = mongoTemplate.findById(baseId, Map.class, service.getMongodbCollectionNamePair(def).getSecond());
		return doc != null && doc.get("_timestamp") != null;
	}

	private static void assertState(StateEnum state, Executable executable) {
		// Expects a BaseException whose state code matches the given enum.
		assertEquals(state.getCode(), assertThrows(BaseException.class, executable).getState());
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveFillsIdsAuditAndNumbersThenUpdatesUnderVersionCheck() {
		BoDefPo def = define(false);
		String sub = def.getCode() + "i";
		// Register the BO code with the identifier stub so that the autoNumber field gets "N1" on
		// first save.
		identifierService.register(def.getCode(), "N");
		// Three items: a new one, an existing "keep" with upd markers, and one signed "del". After
		// saving only the first two remain, without their markers.
		DataObjectModel model = model(def, "{'" + sub + "':[{'qty':1},{'id':'keep','qty':2,'$index':1,'_subDataSaveSign':'upd'},"
				+ "{'qty':3,'_subDataSaveSign':'del'}]}");
		// Form options mark "no" as an autoNumber field numbered by the identity registered above.
		model.setFormOptions(("{'fields':[{'name':'no','field_type':'autoNumber','field_options':{'identity':'" + def.getCode() + "'}}]}")
				.replace('\'', '"'));
		BoResultVo result = service.save(model);

		String id = result.getResultId();
		Map<String, Object> data = stored(def, id);
		List<Map<String, Object>> items = (List<Map<String, Object>>) data.get(sub);
		assertEquals("add", result.getOp());
		// The id is generated, "no" is numbered, and IP, tenant, status and creator come from the
		// model, while DELETED_ starts as "N".
		assertEquals(List.of(id, "N1", "ip1", "t1", "s1", "N", "u1"), Arrays.asList(data.get("id"), data.get("no"), data.get("IP_"),
				data.get("TENANT_ID_"), data.get("DATA_STATUS_"), data.get("DELETED_"), data.get("CREATE_BY_")));
		assertNotNull(data.get("CREATE_TIME_"));
		// No updater is set on an add.
		assertNull(data.get("UPDATE_BY_"));
		assertEquals(2, items.size());
		assertEquals(List.of("keep", "u1"), List.of(items.get(1).get("id"), items.get(1).get("CREATE_BY_")));
		assertFalse(items.get(1).containsKey("$index") || items.get(1).containsKey("_subDataSaveSign"));
		Map<String, Object> diff = (Map<String, Object>) result.getVariable("diffData");
		// diffData lists only newly generated ids, the main "id" and the first item's id path;
		// "keep" already had one.
		assertEquals(Map.of("id", id, def.getCode() + "." + sub + "[0].id", items.get(0).get("id")), diff);
		// Adding writes an "add|" snapshot.
		assertTrue(hasBase(def, "add|" + id));

		DataObjectModel again = service.getDataObject(id, def.getCode(), def.getVersion());
		again.setCurUserId("u2");
		again.setOperationMode("update");
		// The "conflict" attribute turns on the version check; after this update the stored
		// version reads 1.
		again.setFormOptions("{\"attrs\":{\"conflict\":true}}");
		assertEquals("upd", service.save(again).getOp());
		data = stored(def, id);
		// The creator stays u1 and the updater becomes u2, while the number is not regenerated.
		assertEquals(Arrays.asList(1, "N1", "u1", "u2"), Arrays.asList(data.get("version"), data.get("no"), data.get("CREATE_BY_"), data.get("UPDATE_BY_")));
		assertNotNull(data.get("UPDATE_TIME_"));
		assertTrue(hasBase(def, "update|" + id));

		DataObjectModel stale = service.getDataObject(id, def.getCode(), def.getVersion());
		stale.setFormOptions(again.getFormOptions());
		// A page version of 5 does not match the stored 1, so the save is refused and the stored
		// version stays 1.
		stale.setPageVersion(5);
		assertState(StateEnum.ERROR_VERSION_CHANGED_DATA_HAS_BEEN_MODIFIED, () -> service.save(stale));
		assertEquals(1, stored(def, id).get("version"));

		// With no operation mode and no form options, saving a stored record still counts as an
		// update.
		DataObjectModel noMode = service.getDataObject(id, def.getCode(), def.getVersion());
		noMode.setCurUserId("u3");
		assertEquals("upd", service.save(noMode).getOp());
		assertEquals("u3", stored(def, id).get("UPDATE_BY_"));
	}

	@Test
	void saveRejectsANullModelAndReportsEveryBrokenRule() {
		// A null model is refused before any definition is looked up.
		assertState(StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL, () -> service.save((DataObjectModel) null));
		BoDefPo def = define(false);
		DataObjectModel model = model(def, "{'" + def.getCode() + "i':[{'qty':'abc'}]}");
		// With "validate" on, every broken rule is collected and the messages are joined by "; ",
		// and no id is assigned.
		model.setFormOptions("{\"attrs\":{\"validate\":true}}");
		String message = assertThrows(DataObjectException.class, () -> service.save(model)).getMessage();
		assertEquals("No is required; Qty is not a number", message);
		assertNull(model.getId());
	}

	@Test
	void saveBatchAndUploadSaveEveryModel() {
		BoDefPo def = define(false);
		DataObjectModel a = model(def, "{'no':'a'}");
		DataObjectModel b = model(def, "{'no':'b'}");
		// Saving an array stores each model and sets its id.
		service.save(new DataObjectModel[] { a, b });
		DataObjectModel c = model(def, "{'no':'c'}");
		// saveUpload returns null; the count of 4 below shows that "d" was stored as well.
		assertNull(service.saveUpload(List.of(c, model(def, "{'no':'d'}"))));
		assertEquals(List.of("a", "b", "c"), List.of(stored(def, a.getId()).get("no"), stored(def, b.getId()).get("no"), stored(def, c.getId()).get("no")));
		assertEquals(4, mongoTemplate.count(new Query(), service.getMongodbCollectionNamePair(def).getFirst()));

		// An empty array and a list holding a null element are both refused with the
		// DATA_OBJECT_NULL state.
		assertState(StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL, () -> service.save(new DataObjectModel[0]));
		assertState(StateEnum.ERROR_FORM_BO_DATA_OBJECT_NULL, () -> service.saveUpload(Arrays.asList(model(def, "{'no':'e'}"), null)));
	}

	@Test
	void removeDeletesRecordsAndLogicalRemoveFlagsThem() {
		BoDefPo def = define(false);
		DataObjectModel a = model(def, "{'no':'a'}");
		DataObjectModel b = model(def, "{'no':'b'}");
		DataObjectModel c = model(def, "{'no':'c'}");
		// b has no IP, so the logical remove below fills it from the context, whereas c keeps
		// "ip1".
		b.setOptIp(null);
		service.save(new DataObjectModel[] { a, b, c });

		// A physical remove deletes the record and its "add|" snapshot.
		assertNull(service.removeDataObject(def.getCode(), def.getVersion(), new String[] { a.getId() }));
		assertNull(stored(def, a.getId()));
		assertFalse(hasBase(def, "add|" + a.getId()));

		// Logical removal takes the updater and IP from the request context.
		ContextUtil.setCurrentUserId("u9");
		ContextUtil.setCurrentUserIp("ip9");
		try {
			// The unknown id "missing" is skipped without an error, and no record or snapshot is
			// created for it.
			assertNull(service.removeDataObjectByLogic(def.getCode(), def.getVersion(), new String[] { b.getId(), "missing", c.getId() }, false));
			// An unknown BO code also returns null.
			assertNull(service.removeDataObjectByLogic("no" + def.getCode(), 1, new String[] { c.getId() }, false));
		} finally {
			// Clear the context so the user and IP do not leak into later tests.
			ContextUtil.cleanAll();
		}
		Map<String, Object> bData = stored(def, b.getId());
		// b is flagged deleted with updater u9 and the context IP, while its creator is kept.
		assertEquals(List.of("Y", "u9", "ip9", "u1"), List.of(bData.get("DELETED_"), bData.get("UPDATE_BY_"), bData.get("IP_"), bData.get("CREATE_BY_")));
		assertNotNull(bData.get("UPDATE_TIME_"));
		assertEquals("ip1", stored(def, c.getId()).get("IP_"));
		// A logical remove writes an "update|" snapshot.
		assertTrue(hasBase(def, "update|" + c.getId()));
		assertNull(stored(def, "missing"));
		assertFalse(hasBase(def, "update|missing"));
	}

	@Test
	void getDataObjectReturnsTheStoredModelOrItsError() {
		BoDefPo def = define(false);
		String code = def.getCode();
		Integer version = def.getVersion();
		// A version supplied in the data is kept and read back as 3.
		DataObjectModel model = model(def, "{'no':'a','version':3}");
		service.save(model);
		DataObjectModel read = service.getDataObject(model.getId(), code, version);
		assertEquals(List.of(model.getId(), 3, "a"), List.of(read.getId(), read.getVersion(), read.get("no")));

		// An empty id, a null code, a null version and a missing record each give their own state.
		assertState(StateEnum.ERROR_FORM_BO_ID, () -> service.getDataObject("", code, version));
		assertState(StateEnum.ERROR_FORM_BO_CODE_NULL, () -> service.getDataObject("x", null, version));
		assertState(StateEnum.ERROR_FORM_BO_VERSION_NULL, () -> service.getDataObject("x", code, null));
		assertState(StateEnum.ERROR_DATA_EMPTY, () -> service.getDataObject("missing", code, version));
	}

	@Test
	void syncHandsRecordsPageByPageWithTheTenantBound() {
		BoDefPo def = define(false);
		for (String no : List.of("a", "b", "c")) {
			service.save(model(def, "{'no':'" + no + "'}"));
		}
		List<String> pages = new ArrayList<>();
		Set<Object> nos = new TreeSet<>();
		// The property source is added first so it wins: tenancy is on and tenant t7 maps to data
		// source alias "ds7".
		environment.getPropertySources().addFirst(new MapPropertySource("tenancy",
				Map.of("com.lc.ibps.tenant.enabled", "true", "com.lc.ibps.tenant.default.t7.ds-alias", "ds7")));
		// A limit of 2 splits the three records into pages of 2 and 1.
		ReflectionTestUtils.setField(service, "boDataSyncLimit", 2);
		try {
			service.sync(def.getCode(), def.getVersion(), "t7", models -> {
				// For each page, record its size, the models' tenant, the bound tenant and the
				// bound data source.
				pages.add(models.size() + ":" + models.get(0).getTenantId() + ":" + TenantContext.getCurrentTenantId() + ":" + DbContextHolder.getDataSource());
				models.forEach(m -> nos.add(m.get("no")));
				return null;
			});
		} finally {
			environment.getPropertySources().remove("tenancy");
			// Set the limit back to 1000, the value other tests see.
			ReflectionTestUtils.setField(service, "boDataSyncLimit", 1000);
		}
		assertEquals(List.of("2:t7:t7:ds7", "1:t7:t7:ds7"), pages);
		assertEquals(Set.of("a", "b", "c"), nos);
		// Both the tenant and the data source bindings are cleared after sync.
		assertNull(TenantContext.getCurrentTenantId());
		assertNull(DbContextHolder.getDataSource());
	}

	@Test
	void updateFieldSavesTheTableRecordWithTheFieldsIntoMongodb() {
		// This test needs the database table too; the finally block deletes the BO.
		BoDefPo def = define(true);
		try {
			// Save a row through the table path, which returns its key.
			DataObjectModel row = boInstanceRepository.getDataObjectModelByCode(def.getCode(), def.getVersion(), "{\"no\":\"a\",\"IP_\":\"ip1\"}");
			String pk = boInstance.saveDataObjectModel("table", row).getResultId();
			// The row is read from the table, merged with no=b and written to MongoDB under the
			// same key; its other fields such as IP_ are kept.
			BoResultVo result = service.updateField(def, pk, Map.of("no", "b"));
			assertEquals(pk, result.getResultId());
			Map<String, Object> data = stored(def, pk);
			assertEquals(List.of(pk, "b", "ip1"), List.of(data.get("id"), data.get("no"), data.get("IP_")));
			assertNotNull(result.getVariable("dataObject"));
		} finally {
			boDef.deleteByIds("all", true, def.getId());
		}
	}

	@Test
	void deleteAllWithCleanDropsTheCollection() {
		BoDefPo def = define(true);
		service.save(model(def, "{'no':'a'}"));
		String collection = service.getMongodbCollectionNamePair(def).getFirst();
		assertTrue(mongoTemplate.collectionExists(collection));
		// Deleting with the "all" scope and the true flag also drops the record collection.
		boDef.deleteByIds("all", true, def.getId());
		assertFalse(mongoTemplate.collectionExists(collection));
	}

}
