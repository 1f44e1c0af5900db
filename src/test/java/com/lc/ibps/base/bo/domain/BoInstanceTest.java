/*
 * Integration tests for BoInstance saving and removing data objects in the "table", "instance" and
 * "all" modes. setUp creates one shared BO, with a one-to-many sub <code>_i, a one-to-one sub
 * <code>_a and audit columns, and generates its tables. Helpers build a DataObjectModel from
 * single-quoted JSON in which the keys 'I' and 'A' name the two subs, then stamp it with fixed
 * audit values. Results are checked directly on the T_ tables through JdbcTemplate and through
 * BoInstanceRepository. Auto numbers come from IdentifierServiceStub.
 */
package com.lc.ibps.base.bo.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoInstancePo;
import com.lc.ibps.base.bo.repository.BoInstanceRepository;
import com.lc.ibps.base.bo.repository.impl.BoInstanceRepositoryImpl;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.stubs.IdentifierServiceStub;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class BoInstanceTest extends AbstractBoTest {

	/**
	 * Attribute specs in the "code:FIELD[:type]" form read by attrs. The text starts with a comma
	 * so it can be appended after the key fields. A BO made without it, as in the auto-increment
	 * test, has no DELETED_ column.
	 */
	public static final String AUDIT = ",createBy:CREATE_BY_,createTime:CREATE_TIME_:date,updateBy:UPDATE_BY_,updateTime:UPDATE_TIME_:date"
			+ ",ip:IP_,tenantId:TENANT_ID_,dataStatus:DATA_STATUS_,deleted:DELETED_,version:VERSION_:number";

	@Autowired
	BoInstance boInstance;
	@Autowired
	BoDef boDef;
	@Autowired
	BoInstanceRepository repository;
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	IdentifierServiceStub identifiers;

	BoDefPo def;
	String code, I, A;

	@BeforeAll
	void setUp() {
		// Keeps at most six digits of nanoTime.
		code = "bi" + System.nanoTime() % 1000000;
		def = createBo(boDef, code, "varchar", AUDIT);
		I = code + "_i";
		A = code + "_a";
	}

	/** A BO "code" (key of keyType) with a one-to-many sub "code_i" and a one-to-one sub "code_a", saved with tables. */
	public static BoDefPo createBo(BoDef boDef, String code, String keyType, String audit) {
		// The root's id attribute takes keyType. The root also has no, amount and day attributes
		// plus the given audit specs, and two subs linked through pid.
		String json = "[{'type':'object','code':'" + code + "','name':'O','pk':'id','attrs':" + attrs("id:ID_:" + keyType + ",no:NO_,amount:AMOUNT_:number,day:DAY_:date" + audit)
				+ ",'subBoDefs':[" + sub(code + "_i", "one2many", ",qty:QTY_:number") + "," + sub(code + "_a", "one2one", ",city:CITY_") + "]}]";
		json = json.replace('\'', '"');
		// varchar keys go through build, while any other key type goes through buildFromDB. For
		// the "number" case, the auto-increment test expects the database to generate the key.
		BoDefPo po = "varchar".equals(keyType) ? BoDefBuilder.build(json, "save") : BoDefBuilder.buildFromDB(json, "save");
		boDef.save(po);
		// Tables must exist before any data save. errorPaths shows that saving before genBoTable
		// fails with ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED.
		boDef.genBoTable(po);
		return po;
	}

	static String sub(String code, String relation, String attrs) {
		// Every sub has an id and a pid, with pid as its fk. The extra specs, which start with a
		// comma, are appended after them.
		return "{'type':'object','code':'" + code + "','name':'S','pk':'id','fk':'pid','relation':'" + relation + "','attrs':" + attrs("id:ID_,pid:PID_" + attrs) + "}";
	}

	/**
	 * Turns specs such as "no:NO_" into the single-quoted JSON object
	 * {'code':'no','name':'no','fieldName':'NO_','dataType':'varchar'}. When the third part is
	 * missing, the type is varchar.
	 */
	public static String attrs(String specs) {
		StringBuilder sb = new StringBuilder("[");
		for (String spec : specs.split(",")) {
			String[] p = spec.split(":");
			// A length over 1 means something already follows "[", so a comma separator is needed.
			sb.append(sb.length() > 1 ? "," : "").append("{'code':'").append(p[0]).append("','name':'").append(p[0]).append("','fieldName':'")
					.append(p[1]).append("','dataType':'").append(p.length > 2 ? p[2] : "varchar").append("'}");
		}
		return sb.append("]").toString();
	}

	/** The data with 'I' and 'A' named as the subs of the BO code. */
	public static String json(String code, String data) {
		// The quoted 'I' and 'A' keys are swapped for the sub codes before the single quotes
		// become double quotes, because the search patterns themselves use single quotes.
		return data.replace("'I'", "'" + code + "_i'").replace("'A'", "'" + code + "_a'").replace('\'', '"');
	}

	DataObjectModel model(String data) {
		return audit(repository.getDataObjectModelByBoDef(def, json(code, data)));
	}

	DataObjectModel audit(DataObjectModel model) {
		model.setTenantId("t1");
		model.setCurUserId("u1");
		model.setOptIp("1.2.3.4");
		model.setDataStatus("draft");
		return model;
	}

	/**
	 * Returns null instead of throwing when no row matches, so tests can assert that a row is
	 * gone.
	 */
	Map<String, Object> row(String table, String id) {
		List<Map<String, Object>> rows = jdbc.queryForList("select * from T_" + table + " where ID_ = ?", id);
		return rows.isEmpty() ? null : rows.get(0);
	}

	List<Object> column(String sql, Object id) {
		// Every "T_" in the SQL becomes "T_" plus the code, so "T__i" with code bi123 becomes
		// T_bi123_i.
		return jdbc.queryForList(sql.replace("T_", "T_" + code), Object.class, id);
	}

	String save(String data) {
		return boInstance.saveDataObjectModel("table", model(data)).getResultId();
	}

	List<Integer> qty(String id) {
		// Sorted by QTY_ and converted to int, so lists compare independently of row order and
		// numeric type.
		return column("select QTY_ from T__i where PID_ = ? order by QTY_", id).stream().map(q -> ((Number) q).intValue()).toList();
	}

	static void fails(StateEnum state, Executable executable) {
		assertEquals(state.getCode(), assertThrows(BaseException.class, executable).getState());
	}

	@Test
	void saveToTablesAddsThenUpdatesWithSubSigns() {
		BoResultVo result = boInstance.saveDataObjectModel("table", model("{'no':'A1','I':[{'qty':1},{'qty':2}],'A':{'city':'X'}}"));
		assertEquals("add", result.getOp());
		String id = result.getResultId();
		Map<String, Object> row = row(code, id);
		// A new row takes its audit values from the model, starts with DELETED_ "N" and VERSION_
		// 1, and gets a creation time.
		assertEquals(List.of("A1", "u1", "1.2.3.4", "t1", "draft", "N", 1), List.of(row.get("NO_"), row.get("CREATE_BY_"), row.get("IP_"),
				row.get("TENANT_ID_"), row.get("DATA_STATUS_"), row.get("DELETED_"), ((Number) row.get("VERSION_")).intValue()));
		assertNotNull(row.get("CREATE_TIME_"));
		assertEquals(List.of(1, 2), qty(id));
		assertEquals(List.of("X"), column("select CITY_ from T__a where PID_ = ?", id));

		DataObjectModel model = audit(repository.getDataObjectModel("table", id, code, def.getVersion()));
		model.set("no", "A2");
		// On reload, sign "upd" updates item 0 to qty 7 and "del" removes item 1. Item 2 has no
		// sign and is inserted with qty 3, so the sorted result is 3, 7.
		model.set(I + "[0]._subDataSaveSign", "upd");
		model.set(I + "[0].qty", 7);
		model.set(I + "[1]._subDataSaveSign", "del");
		model.set(I + "[2].qty", 3);
		// The one-to-one sub with an empty sign is still updated in place, giving city Y. The main
		// row's VERSION_ becomes 2.
		model.set(A + "._subDataSaveSign", "");
		model.set(A + ".city", "Y");
		result = boInstance.saveDataObjectModel("table", model);
		assertEquals("upd", result.getOp());
		row = row(code, id);
		assertEquals(List.of("A2", "u1", 2), List.of(row.get("NO_"), row.get("UPDATE_BY_"), ((Number) row.get("VERSION_")).intValue()));
		assertEquals(List.of(3, 7), qty(id));
		assertEquals(List.of("Y"), column("select CITY_ from T__a where PID_ = ?", id));

		DataObjectModel m1 = model("{'no':'V1'}"), m2 = model("{'no':'V2'}");
		// Several models can be saved in one call, and each receives its own generated id under
		// "id".
		boInstance.saveDataObjectModel("table", m1, m2);
		assertEquals("V2", row(code, m2.getString("id")).get("NO_"));
		assertEquals("V1", row(code, m1.getString("id")).get("NO_"));

		// A model built from "{}" still inserts a main row.
		String empty = boInstance.saveDataObjectModel("table", repository.getDataObjectModelByCode(code, "{}")).getResultId();
		assertNotNull(row(code, empty));
	}

	@Test
	void saveWithAutoIncrementKeyLinksChildrenToGeneratedKey() {
		String intCode = "bn" + System.nanoTime() % 1000000;
		BoDefPo intDef = createBo(boDef, intCode, "number", "");
		DataObjectModel model = repository.getDataObjectModelByBoDef(intDef, json(intCode, "{'no':'N1','I':[{'qty':4}],'A':{'city':'Z'}}"));
		// After the insert, the generated key is written back to the model's "id", and both subs'
		// PID_ hold that same key.
		assertEquals("add", boInstance.saveDataObjectModel("table", model).getOp());
		String id = model.getString("id");
		assertEquals("N1", row(intCode, id).get("NO_"));
		assertEquals(List.of(id), jdbc.queryForList("select PID_ from T_" + intCode + "_i", String.class));
		assertEquals(List.of(id), jdbc.queryForList("select PID_ from T_" + intCode + "_a", String.class));
		// This BO was made without audit specs, so it has no deleted field, and logical removal is
		// rejected.
		fails(StateEnum.ERROR_FORM_NO_DELETED_FIELDS_LOGICAL_NOT_SUPPORTED, () -> boInstance.removeDataObjectByLogic("table", intCode, 1, new String[] { id }, false));
		// A main record with no sub data also saves with a generated key.
		DataObjectModel lone = repository.getDataObjectModelByBoDef(intDef, json(intCode, "{'no':'N2'}"));
		assertEquals("add", boInstance.saveDataObjectModel("table", lone).getOp());
		assertEquals("N2", row(intCode, lone.getString("id")).get("NO_"));
	}

	/** A BO "c" whose one-to-many sub "c_i" has a one-to-many sub "c_g", both with DELETED_; saved with one record of two items, each with one row in c_g. */
	String saveNested(String c) {
		// Two-level nesting: the one-to-many sub c_i has its own one-to-many sub c_g, and both
		// carry DELETED_.
		String g = "{'type':'object','code':'" + c + "_g','name':'G','pk':'id','fk':'pid','relation':'one2many','attrs':" + attrs("id:ID_,pid:PID_,deleted:DELETED_") + "}";
		BoDefPo nested = BoDefBuilder.build(("[{'type':'object','code':'" + c + "','name':'O','pk':'id','attrs':" + attrs("id:ID_,no:NO_") + ",'subBoDefs':[{'type':'object','code':'" + c
				+ "_i','name':'S','pk':'id','fk':'pid','relation':'one2many','attrs':" + attrs("id:ID_,pid:PID_,deleted:DELETED_") + ",'subBoDefs':[" + g + "]}]}]").replace('\'', '"'), "save");
		boDef.save(nested);
		boDef.genBoTable(nested);
		return boInstance.saveDataObjectModel("table", repository.getDataObjectModelByCode(c, nested(c, "{'no':'L','I':[{'G':[{'deleted':'N'}]},{'G':[{'deleted':'N'}]}]}"))).getResultId();
	}

	static String nested(String c, String data) {
		// Applied after json has switched to double quotes, so it matches "G" in its double-quoted
		// form.
		return json(c, data).replace("\"G\"", "\"" + c + "_g\"");
	}

	int count(String sql) {
		return jdbc.queryForObject(sql, Integer.class);
	}

	@Test
	void logicDeleteOfOneItemMarksOnlyThatItemAndItsRows() {
		String c = "bg" + System.nanoTime() % 1000000;
		String id = saveNested(c);
		String item = jdbc.queryForList("select ID_ from T_" + c + "_i", String.class).get(0);
		// Only the first item is sent, with sign del_logic.
		boInstance.saveDataObjectModel("table", repository.getDataObjectModelByCode(c, nested(c, "{'id':'" + id + "','I':[{'id':'" + item + "','pid':'" + id + "','_subDataSaveSign':'del_logic'}]}")));
		// That item and its one c_g row are marked deleted. The other item and its row stay
		// unmarked.
		assertEquals(List.of(1, 1), List.of(count("select count(*) from T_" + c + "_i where DELETED_ = 'Y'"), count("select count(*) from T_" + c + "_g where DELETED_ = 'Y'")));
		// The join confirms that the marked c_g row belongs to the marked item.
		assertEquals(1, count("select count(*) from T_" + c + "_g g join T_" + c + "_i i on g.PID_ = i.ID_ where g.DELETED_ = i.DELETED_ and i.DELETED_ = 'Y'"));
	}

	@Test
	void skipExecutorSaveReplacesItemsAndTheirRows() {
		String c = "bk" + System.nanoTime() % 1000000;
		String id = saveNested(c);
		// The save runs with the thread property skipFormDataExecutor set. The finally block
		// clears it so later work on the same thread is unaffected.
		ThreadContextUtil.setProperty("skipFormDataExecutor", true);
		try {
			boInstance.saveDataObjectModel("table", repository.getDataObjectModelByCode(c, nested(c, "{'id':'" + id + "','no':'K','I':[{'G':[]}]}")));
		} finally {
			ThreadContextUtil.setProperty("skipFormDataExecutor", null);
		}
		// Afterwards the tables hold only the one new item with no c_g rows, so the old items and
		// their child rows were replaced, not merged.
		assertEquals(List.of(1, 0), List.of(count("select count(*) from T_" + c + "_i"), count("select count(*) from T_" + c + "_g")));
	}

	@Test
	void createSqlDoesNotRunItAndExecuteRunsItAndEvictsOnRemove() {
		identifiers.register("bi-no", "NO-");
		DataObjectModel model = model("{'amount':1}");
		model.setFormOptions("{'fields':[{'name':'no','field_type':'autoNumber','field_options':{'identity':'bi-no'}}]}".replace('\'', '"'));
		Pair<List<String>, Pair<SqlMapVo, Map<String, List<Object[]>>>> pair = boInstance.createSaveBoData2TableSql("table", model);
		assertEquals(List.of("bi-no"), pair.getFirst());
		String id = pair.getSecond().getFirst().getMainKey();
		assertTrue(pair.getSecond().getSecond().keySet().iterator().next().startsWith("insert into T_" + code + "("));
		assertNull(row(code, id));

		// Running the prepared statements inserts the row, with NO_ taken from the stub's first
		// number for the prefix "NO-".
		boInstance.execute("save", model, pair.getSecond().getSecond(), null);
		assertEquals("NO-1", row(code, id).get("NO_"));
		assertEquals("NO-1", repository.getDataObjectModel("table", id, code, 1).getString("no"));
		// A direct update to NO_ is not seen on the next read, so the repository serves a stored
		// copy of the model. execute with "remove" and the id evicts it, and the following read
		// returns "B".
		jdbc.update("update T_" + code + " set NO_ = 'B' where ID_ = ?", id);
		assertEquals("NO-1", repository.getDataObjectModel("table", id, code, 1).getString("no"));
		boInstance.execute("remove", model, Map.of(), Map.of("ids", new String[] { id }));
		assertEquals("B", repository.getDataObjectModel("table", id, code, 1).getString("no"));

		// A statement naming a column that does not exist makes both execute and executeUpload
		// throw.
		Map<String, List<Object[]>> bad = Map.of("update T_" + code + " set NOPE_ = 1", List.<Object[]>of(new Object[0]));
		assertThrows(RuntimeException.class, () -> boInstance.execute("remove", model, bad, null));
		assertThrows(RuntimeException.class, () -> boInstance.executeUpload(List.of(model), bad));
	}

	@Test
	void failedSaveGivesReservedNumbersBack() {
		identifiers.register("bi-fail", "F");
		// A 300-character city is expected to make the save throw.
		DataObjectModel model = model("{'A':{'city':'" + "x".repeat(300) + "'}}");
		model.setFormOptions("{'fields':[{'name':'no','field_type':'autoNumber','field_options':{'identity':'bi-fail'}}]}".replace('\'', '"'));
		assertThrows(RuntimeException.class, () -> boInstance.saveDataObjectModel("table", model));
		// The model keeps the reserved number F1, but the stub's counter for bi-fail goes back to
		// 0, so the number was given back.
		assertEquals("F1", model.getString("no"));
		assertEquals(0, identifiers.current("bi-fail"));
	}

	@Test
	void saveAsInstance() {
		DataObjectModel model = model("{'no':'I1'}");
		BoResultVo result = boInstance.saveDataObjectModel("instance", model);
		// In instance mode, the first save reports "add" and stores a BoInstancePo with the BO's
		// defId and the creator.
		assertEquals("add", result.getAction());
		String id = result.getResultId();
		BoInstancePo stored = repository.get(id);
		assertEquals(List.of(def.getId(), "u1"), List.of(stored.getDefId(), stored.getCreateBy()));

		model.setCurUserId("u2");
		model.set("no", "I2");
		assertEquals("upd", boInstance.saveDataObjectModel("instance", model).getAction());
		BoInstancePo updated = repository.get(id);
		// A second save reports "upd", keeps the creator and creation time, sets the updater to u2
		// and stores the new data.
		assertEquals(List.of("u1", stored.getCreateTime(), "u2"), List.of(updated.getCreateBy(), updated.getCreateTime(), updated.getUpdateBy()));
		assertTrue(updated.getData().contains("I2"));

		DataObjectModel unknown = model("{'no':'I3'}");
		unknown.setId("unknown" + System.nanoTime());
		// An id that is preset but unknown to the repository is saved as an add.
		assertEquals("add", boInstance.saveDataObjectModel("instance", unknown).getAction());
		assertEquals("u1", repository.get(unknown.getId()).getCreateBy());

		DataObjectModel all = model("{'no':'I4'}");
		all.setId("all" + System.nanoTime());
		// Mode "all" writes both the table row and the instance record, with a preset id or with a
		// generated one.
		assertEquals("all", boInstance.saveDataObjectModel("all", all).getSaveMode());
		assertEquals("I4", row(code, all.getId()).get("NO_"));
		assertNotNull(repository.get(all.getId()));
		String allId = boInstance.saveDataObjectModel("all", model("{'no':'I5'}")).getResultId();
		assertEquals("I5", row(code, allId).get("NO_"));
		assertNotNull(repository.get(allId));

		BoDefPo unsaved = BoDefBuilder.build(("[{'code':'x','name':'x','pk':'id','attrs':" + attrs("id:ID_") + "}]").replace('\'', '"'), "save");
		// A definition that was built but never saved is rejected before any data is written.
		fails(StateEnum.ERROR_FORM_BO_BEFORE_SAVING_DATAOBJECT_PUBLISH_BODEF, () -> boInstance.saveDataObjectModel("instance", repository.getDataObjectModelByBoDef(unsaved, "{}")));
	}

	@Test
	void removeDeletesRowsWithChildrenAndLogicMarksDeleted() {
		String[] ids = { save("{'no':'D1','I':[{'qty':1}],'A':{'city':'X'}}"), save("{'no':'D2','I':[{'qty':1}]}") };
		// Called directly, the repository builds three delete statements for these two ids, all on
		// the BO's tables, without running them.
		Map<String, List<Object[]>> sqls = ((BoInstanceRepositoryImpl) repository).createRemoveDataObjectSql("table", code, 1, ids);
		assertEquals(3, sqls.size(), sqls.keySet().toString());
		assertTrue(sqls.keySet().stream().allMatch(sql -> sql.toLowerCase().startsWith("delete from t_" + code.toLowerCase())), sqls.keySet().toString());
		assertNotNull(row(code, ids[0]));
		// Loading the model here happens before removal, and the later reads then see it gone:
		// removeDataObject leaves no data, an empty model and no main or sub rows.
		assertEquals("D1", repository.getDataObjectModel("table", ids[0], code, 1).getString("no"));

		boInstance.removeDataObject("table", code, 1, ids);
		assertFalse(repository.hasData("table", ids[0], code, 1));
		assertTrue(repository.getDataObjectModel("table", ids[0], code, 1).isEmpty());
		assertNull(row(code, ids[0]));
		assertNull(row(code, ids[1]));
		assertEquals(List.of(), column("select ID_ from T__i where PID_ = ?", ids[0]));
		assertEquals(List.of(), column("select ID_ from T__a where PID_ = ?", ids[0]));

		DataObjectModel model = model("{'no':'D3'}");
		model.setId("rm" + System.nanoTime());
		boInstance.saveDataObjectModel("all", model);
		// Instance-mode removal deletes only the instance record and leaves the table row. "all"
		// removes both.
		boInstance.removeDataObject("instance", code, 1, new String[] { model.getId() });
		assertNull(repository.get(model.getId()));
		assertNotNull(row(code, model.getId()));
		boInstance.saveDataObjectModel("instance", model);
		boInstance.removeDataObject("all", code, 1, new String[] { model.getId() });
		assertNull(repository.get(model.getId()));
		assertNull(row(code, model.getId()));

		String id = save("{'no':'L1'}");
		assertEquals("N", repository.getDataObjectModel("table", id, code, 1).getString("deleted"));
		// Logical removal records the context user as UPDATE_BY_. cleanAll afterwards clears it
		// for later tests.
		ContextUtil.setCurrentUserId("u9");
		boInstance.removeDataObjectByLogic("table", code, 1, new String[] { id }, false);
		ContextUtil.cleanAll();
		assertEquals("Y", repository.getDataObjectModel("table", id, code, 1).getString("deleted"));
		Map<String, Object> row = row(code, id);
		assertEquals(List.of("Y", "u9"), List.of(row.get("DELETED_"), row.get("UPDATE_BY_")));
	}

	@Test
	void errorPaths() {
		String badCode = "bx" + System.nanoTime() % 1000000;
		BoDefPo bad = BoDefBuilder.build(("[{'code':'" + badCode + "','name':'B','pk':'id','attrs':" + attrs("id:ID_") + ",'subBoDefs':["
				+ sub(badCode + "_s", "many2many", "") + "]}]").replace('\'', '"'), "save");
		boDef.save(bad);
		// A save before the tables are generated is rejected. After genBoTable, data for the
		// many2many sub is rejected.
		fails(StateEnum.ERROR_FORM_BO_PHYSICAL_TABLE_GENERATED, () -> boInstance.saveDataObjectModel("table", repository.getDataObjectModelByBoDef(bad, "{}")));
		boDef.genBoTable(bad);
		String data = "{'" + badCode + "_s':[{'id':'1'}]}";
		fails(StateEnum.ERROR_FORM_RELATIONSHIP_NOT_SUPPORTED, () -> boInstance.saveDataObjectModel("table", repository.getDataObjectModelByBoDef(bad, data.replace('\'', '"'))));

		// An object for the one-to-many sub and an array for the one-to-one sub are each rejected
		// with their own state.
		fails(StateEnum.ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOONE_ONETOMANY, () -> save("{'I':{'qty':1}}"));
		fails(StateEnum.ERROR_SQL_CHILD_TABLE_RELATIONSHIP_ONETOMANY_ONETOONE, () -> save("{'A':[{'city':'X'}]}"));
	}
}
