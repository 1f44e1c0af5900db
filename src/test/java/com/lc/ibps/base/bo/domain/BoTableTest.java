/*
 * Integration tests for physical tables. BoDef.genBoTable and deploy create or extend a MySQL
 * table T_<code> for each definition, and BoTable.deleteWithPhysicalTable removes an IBPS_BO_TABLE
 * record together with its table. Column layouts are read from information_schema for the current
 * DATABASE(), and the IBPS_BO_DEF and IBPS_BO_TABLE rows are checked alongside them. Versioning
 * and external ("out") definitions are covered.
 */
package com.lc.ibps.base.bo.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class BoTableTest extends AbstractBoTest {

	@Autowired
	private BoDef boDef;
	@Autowired
	private BoTable boTable;
	@Autowired
	private BoDefRepository boDefRepository;
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * amount has length 12 and precision 2, which the tests expect as decimal(12,2). id has length
	 * 64.
	 */
	private static final String ATTRS = "{\"code\":\"id\",\"fieldName\":\"ID_\",\"dataType\":\"varchar\",\"attrLength\":64},"
			+ "{\"code\":\"amount\",\"fieldName\":\"AMOUNT_\",\"dataType\":\"number\",\"attrLength\":12,\"precision\":2}";

	private BoDefPo save(String code, String type, String id, String saveType, String attrs, String subs) {
		// A given id makes the save address that existing definition, which the version test uses
		// to deploy a new version.
		boDef.save(BoDefBuilder.build("[{\"code\":\"" + code + "\",\"name\":\"N\",\"type\":\"" + type + "\",\"pk\":\"id\""
				+ (id == null ? "" : ",\"id\":\"" + id + "\"") + ",\"attrs\":[" + attrs + "],\"subBoDefs\":[" + subs + "]}]", saveType));
		return boDefRepository.getByCode(code);
	}

	/** COLUMN_NAME -> "COLUMN_TYPE COLUMN_KEY" of the table. */
	private Map<String, String> columns(String table) {
		Map<String, String> map = new HashMap<String, String>();
		jdbc.query("SELECT COLUMN_NAME, COLUMN_TYPE, COLUMN_KEY FROM information_schema.columns WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = ?", rs -> {
					// trim drops the trailing space left by an empty COLUMN_KEY, so "varchar(20) "
					// becomes "varchar(20)".
					map.put(rs.getString(1), (rs.getString(2) + " " + rs.getString(3)).trim());
				}, table);
		return map;
	}

	private List<String> flags(String code) {
		return jdbc.queryForList("SELECT IS_CREATE_TABLE_ FROM IBPS_BO_DEF WHERE CODE_ = ?", String.class, code);
	}

	private Map<String, Object> record(String code) {
		return jdbc.queryForMap("SELECT * FROM IBPS_BO_TABLE WHERE DEF_CODE_ = ?", code);
	}

	@Test
	void genBoTableCreatesTablesAndMarksEveryCode() {
		String code = "tg" + System.nanoTime() % 1000000, sub = code + "i";
		BoDefPo def = save(code, "object", null, "save", ATTRS + ",{\"code\":\"day\",\"fieldName\":\"DAY_\",\"dataType\":\"date\"},"
				+ "{\"code\":\"memo\",\"fieldName\":\"MEMO_\",\"dataType\":\"clob\"}",
				"{\"code\":\"" + sub + "\",\"pk\":\"id\",\"fk\":\"pid\",\"relation\":\"one2many\",\"attrs\":[{\"code\":\"id\",\"fieldName\":\"ID_\","
						+ "\"dataType\":\"varchar\"},{\"code\":\"pid\",\"fieldName\":\"PID_\",\"dataType\":\"varchar\"}]}");
		assertTrue(columns("T_" + code).isEmpty());
		boDef.genBoTable(def);
		// date maps to datetime and clob to longtext. A sub varchar with no attrLength becomes
		// varchar(200).
		assertEquals(Map.of("ID_", "varchar(64) PRI", "AMOUNT_", "decimal(12,2)", "DAY_", "datetime", "MEMO_", "longtext"), columns("T_" + code));
		assertEquals(Map.of("ID_", "varchar(200) PRI", "PID_", "varchar(200)"), columns("T_" + sub));
		assertEquals(List.of("Y"), flags(code));
		assertEquals(List.of("Y"), flags(sub));

		// Deleting the root's record drops only T_<code> and its IBPS_BO_TABLE row. The sub's
		// table stays with both columns.
		boTable.deleteWithPhysicalTable((String) record(code).get("ID_"));
		assertTrue(columns("T_" + code).isEmpty());
		assertTrue(jdbc.queryForList("SELECT ID_ FROM IBPS_BO_TABLE WHERE DEF_CODE_ = ?", code).isEmpty());
		assertEquals(2, columns("T_" + sub).size());
	}

	@Test
	void generatingAgainAddsColumnsKeepsDataAndFollowsVersions() {
		String code = "tv" + System.nanoTime() % 1000000;
		BoDefPo v1 = save(code, "object", null, "save", ATTRS, "");
		BoDefPo v2 = save(code, "object", v1.getId(), "deploy", ATTRS, "");
		boDef.genBoTable(v2);
		// Generating from v2 marks both versions as having a table and records DEF_VERSION_ 2.
		assertEquals(List.of("Y", "Y"), flags(code));
		assertEquals(2, record(code).get("DEF_VERSION_"));
		jdbc.update("INSERT INTO T_" + code + " (ID_, AMOUNT_) VALUES ('a', 1.5)");

		// A further deploy with a NOTE_ attribute adds that column without another genBoTable
		// call, keeps the existing row and moves DEF_VERSION_ to 3.
		save(code, "object", v2.getId(), "deploy", ATTRS + ",{\"code\":\"note\",\"fieldName\":\"NOTE_\",\"dataType\":\"varchar\",\"attrLength\":20}", "");
		assertEquals("varchar(20)", columns("T_" + code).get("NOTE_"));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM T_" + code + " WHERE AMOUNT_ = 1.5", Integer.class));
		assertEquals(3, record(code).get("DEF_VERSION_"));
		boTable.deleteWithPhysicalTable((String) record(code).get("ID_"));
	}

	@Test
	void externalBoIsOnlyRecorded() {
		String code = "tx" + System.nanoTime() % 1000000;
		jdbc.execute("CREATE TABLE " + code + " (ID_ varchar(64) PRIMARY KEY)");
		save(code, "out", null, "save", ATTRS, "");
		// An "out" definition leaves the existing table as it is, creates no T_ table, and records
		// the table under its code with IS_EXTERNAL_ "Y".
		assertEquals(Map.of("ID_", "varchar(64) PRI"), columns(code));
		assertTrue(columns("T_" + code).isEmpty());
		Map<String, Object> record = record(code);
		assertEquals(code, record.get("NAME_"));
		assertEquals("Y", record.get("IS_EXTERNAL_"));

		// Deleting the record keeps the external table, so the test drops it itself.
		boTable.deleteWithPhysicalTable((String) record.get("ID_"));
		assertEquals(1, columns(code).size());
		assertTrue(jdbc.queryForList("SELECT ID_ FROM IBPS_BO_TABLE WHERE DEF_CODE_ = ?", code).isEmpty());
		jdbc.execute("DROP TABLE " + code);
	}

}
