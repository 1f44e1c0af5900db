/*
 * Integration tests that drive BoDef against a real database and check, through JdbcTemplate, the
 * rows it writes in IBPS_BO_DEF, IBPS_BO_ATTR, IBPS_BO_ATTR_COLUMN, IBPS_BO_DEF_REL and
 * IBPS_BO_TABLE, and the calls it makes to the job and form stubs. Definitions are built from JSON
 * by BoDefBuilder in the save helper. Tests then reload them through BoDefRepository and save them
 * again with a save type of "save" to update in place or "deploy" to create a new version. Every
 * test makes its codes from System.nanoTime, so repeated runs do not trip the duplicate-code
 * check. Failures are checked by the StateEnum code carried in the thrown BaseException.
 */
package com.lc.ibps.base.bo.domain;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoDefRelPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.stubs.BoFormServiceStub;
import com.lc.ibps.stubs.JobServiceStub;

class BoDefTest extends AbstractBoTest {

	/**
	 * Sync-job options: the test expects save to register a job named Bo_Job_<code> in group
	 * "form" from these options. The %s is the fixed_time value, which ends up as the job's
	 * timeInterval.
	 */
	private static final String JOB = "{\"mongodb_storage\":\"Y\",\"delayed\":\"Y\",\"delayed_time\":\"fixed_time\",\"fixed_time\":\"%s\"}";

	@Autowired
	private BoDef boDef;
	@Autowired
	private BoDefRepository repo;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private JobServiceStub jobs;
	@Autowired
	private BoFormServiceStub forms;

	/**
	 * Keeps at most eight digits of nanoTime. For example, prefix "bd" with nanoTime 123456789012
	 * gives "bd56789012".
	 */
	private static String code(String prefix) {
		return prefix + System.nanoTime() % 100000000;
	}

	/** A definition with attributes id and amount and, when sub is given, one sub (fk pid). */
	private BoDefPo save(String code, String type, String sub, String options) {
		// When sub is null, the empty string leaves out the subBoDefs key. Otherwise the text
		// starts with a comma so it can follow the attrs array, and it adds one one-to-many sub
		// whose pid attribute is the foreign key.
		String subJson = sub == null ? "" : """
				,"subBoDefs":[{"code":"%s","name":"S","fk":"pid","relation":"one2many","attrs":[
				{"code":"id","fieldName":"id_","dataType":"varchar"},{"code":"pid","fieldName":"pid_","dataType":"varchar"}]}]
				""".formatted(sub);
		// Options are inserted as raw JSON, so null becomes the empty object "{}". The name is "N"
		// plus the code, which the copy test later matches with its numeric suffix.
		BoDefPo po = BoDefBuilder.build("""
				[{"code":"%s","name":"N%s","type":"%s","pk":"id","options":%s,"attrs":[
				{"code":"id","name":"Id","fieldName":"id_","dataType":"varchar","attrLength":64},
				{"code":"amount","name":"Amount","fieldName":"amount_","dataType":"number"}]%s}]
				""".formatted(code, code, type, options == null ? "{}" : options, subJson), "save");
		// Callers read the ids back from po and its subs after this call, so save fills them in on
		// the object passed in.
		boDef.save(po);
		return po;
	}

	/**
	 * Reloads the full stored tree, including attributes and subs, because save works on the whole
	 * definition. In the first test, "deploy" yields a new id and version while "save" keeps the
	 * id.
	 */
	private BoDefPo resave(BoDefPo po, String saveType) {
		BoDefPo full = repo.getByDefId(po.getId());
		full.setSaveType(saveType);
		boDef.save(full);
		return full;
	}

	/**
	 * Minimal varchar attribute whose field name is the code plus an underscore, e.g. "note" gives
	 * "note_".
	 */
	private static BoAttributePo attr(String code) {
		BoAttributePo attr = new BoAttributePo();
		attr.setCode(code);
		attr.setFieldName(code + "_");
		attr.setDataType("varchar");
		return attr;
	}

	private Map<String, Object> row(String id) {
		return jdbc.queryForMap("SELECT * FROM IBPS_BO_DEF WHERE ID_ = ?", id);
	}

	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	private boolean tableExists(String name) {
		return count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", name) > 0;
	}

	/**
	 * Passes only if the call throws BaseException and its state equals the code of the expected
	 * StateEnum.
	 */
	private static void fails(StateEnum state, Executable call) {
		assertEquals(state.getCode(), assertThrows(BaseException.class, call).getState());
	}

	@Test
	void saveCreatesThenUpdatesThenDeploysVersions() {
		String code = code("bd"), sub = code("bs");
		BoDefPo po = save(code, "object", sub, null);
		Map<String, Object> r = row(po.getId());
		assertEquals(1, r.get("VERSION_"));
		assertEquals("Y", r.get("IS_MAIN_"));
		assertEquals("exist", r.get("STATE_"));
		assertEquals(po.getId(), po.getPath());
		// Field names come back upper-cased ("id_" is stored as ID_), and SN_ numbers the
		// attributes from 1 in the order they were declared.
		assertEquals(List.of("id:ID_:1", "amount:AMOUNT_:2"), jdbc.queryForList(
				"SELECT CONCAT(CODE_, ':', FIELD_NAME_, ':', SN_) FROM IBPS_BO_ATTR WHERE DEF_ID_ = ? ORDER BY SN_", String.class, po.getId()));
		assertEquals(2, count("SELECT COUNT(*) FROM IBPS_BO_ATTR_COLUMN WHERE DEF_ID_ = ?", po.getId()));
		String subId = po.getSubDefList().get(0).getId();
		assertEquals(sub, row(subId).get("CODE_"));
		Map<String, Object> rel = jdbc.queryForMap("SELECT * FROM IBPS_BO_DEF_REL WHERE PARENT_ID_ = ?", po.getId());
		// A relation's path is the parent id and the sub id joined by a dot. The root's own path
		// is just its id.
		assertEquals(po.getId() + "." + subId, rel.get("PATH_"));
		assertEquals("pid", rel.get("FK_"));

		// Saving with saveType "save" keeps the id. The added attribute raises the count to 3, and
		// the relation row is not duplicated.
		BoDefPo full = repo.getByDefId(po.getId());
		full.getAttrList().add(attr("note"));
		full.setName("renamed");
		full.setSaveType("save");
		boDef.save(full);
		assertEquals("renamed", row(po.getId()).get("NAME_"));
		assertEquals(3, count("SELECT COUNT(*) FROM IBPS_BO_ATTR WHERE DEF_ID_ = ?", po.getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM IBPS_BO_DEF_REL WHERE PARENT_ID_ = ?", po.getId()));

		// Deploy gives both the root and its sub new ids at version 2. IS_MAIN_ moves from the old
		// rows to the new ones, and the relation path is rebuilt from the new ids.
		BoDefPo v2 = resave(po, "deploy");
		assertNotEquals(po.getId(), v2.getId());
		assertEquals(2, row(v2.getId()).get("VERSION_"));
		assertEquals("Y", row(v2.getId()).get("IS_MAIN_"));
		assertEquals("N", row(po.getId()).get("IS_MAIN_"));
		String subV2 = v2.getSubDefList().get(0).getId();
		assertNotEquals(subId, subV2);
		assertEquals(2, row(subV2).get("VERSION_"));
		assertEquals("Y", row(subV2).get("IS_MAIN_"));
		assertEquals("N", row(subId).get("IS_MAIN_"));
		assertEquals(v2.getId() + "." + subV2, jdbc.queryForObject("SELECT PATH_ FROM IBPS_BO_DEF_REL WHERE PARENT_ID_ = ?", String.class, v2.getId()));
		assertEquals(subV2, repo.getByDefId(v2.getId()).getSubDefList().get(0).getId());
	}

	@Test
	void nestedNewSubsKeepTheWholePath() {
		// Template for a sub that uses id as its fk. Formatting it into itself four times gives
		// the nesting c, then ca, then cb, then cc, with an empty innermost subBoDefs array.
		String c = code("bp"), sub = "{\"code\":\"%s\",\"fk\":\"id\",\"attrs\":[{\"code\":\"id\",\"dataType\":\"varchar\"}],\"subBoDefs\":[%s]}";
		BoDefPo po = BoDefBuilder.build("[" + sub.formatted(c, sub.formatted(c + "a", sub.formatted(c + "b", sub.formatted(c + "c", "")))) + "]", "save");
		boDef.save(po);
		BoDefPo a = po.getSubDefList().get(0), b = a.getSubDefList().get(0), cc = b.getSubDefList().get(0);
		// Each path is the dot-joined ids from the root down, so root R, a A and b B give "R.A.B".
		// The relation row for cc stores that path plus its own id.
		assertEquals(String.join(".", po.getId(), a.getId(), b.getId()), b.getPath());
		assertEquals(b.getPath() + "." + cc.getId(), jdbc.queryForObject("SELECT PATH_ FROM IBPS_BO_DEF_REL WHERE SUB_ID_ = ?", String.class, cc.getId()));
	}

	@Test
	void saveRejectsBadNamesDuplicatesMissingFkAndCycles() {
		// A space in an attribute code and a space in a field name are each rejected with their
		// own state.
		fails(StateEnum.ERROR_FORM_BO_PROPERTY_NAME_SPACES, () -> saveWithAttr("a b", "ab_"));
		fails(StateEnum.ERROR_FORM_BO_FIELD_NAME_SPACES, () -> saveWithAttr("ab", "a b"));

		String code = code("bd");
		BoDefPo v1 = save(code, "object", null, null);
		BoDefPo v2 = repo.getByDefId(v1.getId());
		// v1 is deployed as v2 without the amount attribute. Adding amount back to v2 and saving
		// is then expected to fail with ERROR_FORM_BO_FIELD_EXIST.
		v2.getAttrList().removeIf(a -> "amount".equals(a.getCode()));
		v2.setSaveType("deploy");
		boDef.save(v2);
		BoDefPo again = repo.getByDefId(v2.getId());
		again.getAttrList().add(attr("amount"));
		again.setSaveType("save");
		fails(StateEnum.ERROR_FORM_BO_FIELD_EXIST, () -> boDef.save(again));
		// Saving a new definition under a code that already exists is rejected.
		fails(StateEnum.ERROR_FORM_BO_ALREADY_EXIST, () -> save(code, "object", null, null));

		String fkCode = code("bd"), fkSub = code("bs");
		String fkJson = "[{\"code\":\"" + fkCode + "\",\"attrs\":[{\"code\":\"id\",\"dataType\":\"varchar\"}],"
				+ "\"subBoDefs\":[{\"code\":\"" + fkSub + "\",\"fk\":\"%s\",\"attrs\":[{\"code\":\"id\",\"dataType\":\"varchar\"}]}]}]";
		// A sub with an empty fk is rejected, and the count that follows shows that neither the
		// root row nor the sub row remains. The same JSON with fk "id" then saves both rows.
		fails(StateEnum.ERROR_FORM_BO_CHILD_BUSINESS_FOREIGN_KEY, () -> boDef.save(BoDefBuilder.build(fkJson.formatted(""), "save")));
		assertEquals(0, count("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_ IN (?, ?)", fkCode, fkSub));
		boDef.save(BoDefBuilder.build(fkJson.formatted("id"), "save"));
		assertEquals(2, count("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_ IN (?, ?)", fkCode, fkSub));
		String self = code("bd");
		// A sub that carries its parent's own code is reported as a circular reference.
		fails(StateEnum.ERROR_FORM_BO_DEFINITION_CIRCULAR_REFERENCE, () -> save(self, "object", self, null));
	}

	/**
	 * One definition with an id attribute plus one attribute whose code and field name the caller
	 * chooses. Used to reach the space checks.
	 */
	private void saveWithAttr(String attrCode, String fieldName) {
		boDef.save(BoDefBuilder.build("[{\"code\":\"" + code("bd") + "\",\"attrs\":[{\"code\":\"id\",\"dataType\":\"varchar\"},"
				+ "{\"code\":\"" + attrCode + "\",\"fieldName\":\"" + fieldName + "\",\"dataType\":\"varchar\"}]}]", "save"));
	}

	@Test
	void outTypeIsNotCopyableAndCleanDeleteKeepsItsTable() {
		String code = code("bx");
		// An "out" definition points at an existing table named by its code, so the test creates
		// that table itself and drops it at the end.
		jdbc.execute("CREATE TABLE " + code + " (ID_ varchar(64) PRIMARY KEY, AMOUNT_ decimal(18,0))");
		BoDefPo po = save(code, "out", null, null);
		fails(StateEnum.ERROR_FORM_BO_EXTERNAL_DATA_SOURCE_COPY, () -> boDef.copy(new String[] { po.getId() }, false, "u"));
		// Deleting all versions with the clean flag set removes the definition rows but leaves the
		// external table in place.
		boDef.deleteByIds(BoDef.DELETE_ALL_VERSION, true, po.getId());
		assertTrue(tableExists(code));
		assertEquals(0, count("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_ = ?", code));
		jdbc.execute("DROP TABLE " + code);
	}

	@Test
	void saveSchedulesOrRemovesSyncJobByOptions() {
		String code = code("bj");
		BoDefPo po = save(code, "object", null, JOB.formatted("0 0 2 * * ?"));
		// After each save, the object passed in is the last entry the form stub received.
		assertSame(po, forms.getUpdated().get(forms.getUpdated().size() - 1));
		var job = jobs.getJob("Bo_Job_" + code, "form");
		// The job's service URL carries the BO code and version 1. Its timeInterval equals the
		// fixed_time from the options.
		assertTrue(job.getJobDataMap().get("service-url").toString().endsWith("?boCode=" + code + "&boVersion=1"));
		assertEquals("0 0 2 * * ?", ((Map<?, ?>) job.getJobDataMap().get("dataMap")).get("timeInterval"));

		// Each case pairs the options with whether the job should exist afterwards. An empty
		// fixed_time keeps the job. Turning mongodb_storage off, turning delayed off, or using
		// relative_time removes it.
		String[][] cases = { { JOB.formatted(""), "kept" }, { "{\"mongodb_storage\":\"N\"}", null },
				{ "{\"mongodb_storage\":\"Y\",\"delayed\":\"N\"}", null },
				{ "{\"mongodb_storage\":\"Y\",\"delayed\":\"Y\",\"delayed_time\":\"relative_time\"}", null } };
		for (String[] c : cases) {
			// Saving first with a fixed time makes sure a job exists before each case, so the null
			// cases show a removal rather than a job that was never there.
			po.setOptions(JOB.formatted("1"));
			boDef.save(po);
			po.setOptions(c[0]);
			boDef.save(po);
			assertSame(po, forms.getUpdated().get(forms.getUpdated().size() - 1));
			assertEquals(c[1] != null, jobs.getJob("Bo_Job_" + code, "form") != null, c[0]);
		}
	}

	@Test
	void setMainVersionSwapsMainsWithSubsAndSyncsTableVersion() {
		String code = code("bm");
		BoDefPo v1 = save(code, "object", code("bs"), null);
		// The table is generated for v1, and deploying v2 moves DEF_VERSION_ in IBPS_BO_TABLE to
		// 2.
		boDef.genBoTable(repo.getByDefId(v1.getId()));
		BoDefPo v2 = resave(v1, "deploy");
		assertEquals(2, jdbc.queryForObject("SELECT DEF_VERSION_ FROM IBPS_BO_TABLE WHERE DEF_CODE_ = ?", Integer.class, code));

		// Making v1 main again swaps IS_MAIN_ on both the roots and their subs, and sets the
		// table's DEF_VERSION_ back to 1.
		boDef.setMainVersion(v1.getId(), null);
		assertEquals("Y", row(v1.getId()).get("IS_MAIN_"));
		assertEquals("N", row(v2.getId()).get("IS_MAIN_"));
		assertEquals("Y", row(v1.getSubDefList().get(0).getId()).get("IS_MAIN_"));
		assertEquals("N", row(v2.getSubDefList().get(0).getId()).get("IS_MAIN_"));
		assertEquals(1, jdbc.queryForObject("SELECT DEF_VERSION_ FROM IBPS_BO_TABLE WHERE DEF_CODE_ = ?", Integer.class, code));
	}

	@Test
	void deleteSingleVersionThenAllWithClean() {
		String code = code("bc");
		BoDefPo v1 = save(code, "object", code("bs"), JOB.formatted("1"));
		BoDefPo v2 = resave(v1, "deploy");
		// Deleting only the current version without clean removes v1's row, its attributes and its
		// relations, and also removes the sync job. v2 stays.
		boDef.deleteByIds(BoDef.DELETE_CURR_VERSION, false, v1.getId());
		assertEquals(List.of(v2.getId()), jdbc.queryForList("SELECT ID_ FROM IBPS_BO_DEF WHERE CODE_ = ?", String.class, code));
		assertEquals(0, count("SELECT COUNT(*) FROM IBPS_BO_ATTR WHERE DEF_ID_ = ?", v1.getId()));
		assertEquals(0, count("SELECT COUNT(*) FROM IBPS_BO_DEF_REL WHERE PARENT_ID_ = ?", v1.getId()));
		assertNull(jobs.getJob("Bo_Job_" + code, "form"));

		boDef.genBoTable(repo.getByDefId(v2.getId()));
		// Saving v2 again with its stored options brings the job back.
		resave(v2, "save");
		assertNotNull(jobs.getJob("Bo_Job_" + code, "form"));
		// Deleting all versions with clean removes every definition row for the code, drops
		// T_<code> and removes the job.
		boDef.deleteByIds(BoDef.DELETE_ALL_VERSION, true, v2.getId());
		assertEquals(0, count("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_ = ?", code));
		assertFalse(tableExists("T_" + code));
		assertNull(jobs.getJob("Bo_Job_" + code, "form"));
	}

	@Test
	void updateDefineTypeAndCopy() {
		String code = code("bt");
		BoDefPo po = save(code, "object", null, null);
		boDef.updateDefineType("type1", List.of(po.getId()));
		assertEquals("type1", row(po.getId()).get("TYPE_ID_"));

		boDef.copy(new String[] { po.getId() }, false, "u1");
		// In Java "\\_" becomes the SQL escape \_, so the underscore matches literally and %
		// matches the numeric suffix the copy appends.
		Map<String, Object> copy = jdbc.queryForMap("SELECT * FROM IBPS_BO_DEF WHERE CODE_ LIKE ?", code + "\\_%");
		// A copy gets the source code and name plus "_" and digits, restarts at version 1, has no
		// table yet, records the given user and carries both attributes.
		assertTrue(copy.get("CODE_").toString().matches(code + "_\\d+"));
		assertTrue(copy.get("NAME_").toString().matches("N" + code + "_\\d+"));
		assertEquals(1, copy.get("VERSION_"));
		assertEquals("N", copy.get("IS_CREATE_TABLE_"));
		assertEquals("u1", copy.get("CREATE_BY_"));
		assertEquals(2, count("SELECT COUNT(*) FROM IBPS_BO_ATTR WHERE DEF_ID_ = ?", copy.get("ID_")));

		String other = code("bt");
		// This copy takes an explicit code and name, so a second copy to the same code is rejected
		// as a duplicate.
		boDef.copy(po.getId(), other, "Other", false, "u2");
		assertEquals("Other", repo.getByCode(other).getName());
		fails(StateEnum.ERROR_FORM_BO_ALREADY_EXIST, () -> boDef.copy(po.getId(), other, "x", false, "u2"));
	}

	@Test
	void keepRelationRegeneratesRootTables() {
		String code = code("bk"), sub = code("bs");
		BoDefPo po = save(code, "object", sub, null);
		// Given only a sub id, keepRelation creates the tables for both the root and the sub.
		boDef.keepRelation(new String[] { po.getSubDefList().get(0).getId() });
		assertTrue(tableExists("T_" + code));
		assertTrue(tableExists("T_" + sub));

		BoDefRelPo ab = rel("1", "a.b"), abc = rel("2", "a.b.c"), x = rel("3", "x");
		// Removing duplicates drops "a.b" because "a.b.c" extends it, and keeps "x", which no
		// other path starts with.
		assertEquals(List.of(abc, x), boDef.removeDuplicate(List.of(ab, abc, x)));
	}

	/**
	 * Relation with only an id and a path, which is all removeDuplicate is given here.
	 */
	private static BoDefRelPo rel(String id, String path) {
		BoDefRelPo rel = new BoDefRelPo();
		rel.setId(id);
		rel.setPath(path);
		return rel;
	}

	@Test
	void updateFieldsAppendsAttributesAndFillsDsName() {
		String code = code("bf"), sub = code("bs");
		BoDefPo po = save(code, "object", sub, null);
		// updateFields locates the definition by code and version, then appends the listed
		// attributes to the root and to the sub named in subBoDefs.
		boDef.updateFields(Map.of("code", code, "version", 1,
				"attrs", List.of(Map.of("code", "note", "fieldName", "note_", "dataType", "varchar")),
				"subBoDefs", List.of(Map.of("code", sub, "attrs", List.of(Map.of("code", "qty", "fieldName", "qty_", "dataType", "number"))))));
		BoDefPo stored = repo.getByDefId(po.getId());
		// New attributes go after the existing ones: index 2 follows id and amount on the root,
		// and follows id and pid on the sub. Both get dsName "default".
		assertEquals("note", stored.getAttrList().get(2).getCode());
		assertEquals("qty", stored.getSubDef(sub).getAttrList().get(2).getCode());
		assertEquals("default", stored.getDsName());
		assertEquals("default", stored.getSubDef(sub).getDsName());

		// With no version in the map, the call still finds the definition by code and appends memo
		// at index 3.
		boDef.updateFields(Map.of("code", code, "attrs", List.of(Map.of("code", "memo", "fieldName", "memo_", "dataType", "varchar"))));
		assertEquals("memo", repo.getByDefId(po.getId()).getAttrList().get(3).getCode());
	}

}
