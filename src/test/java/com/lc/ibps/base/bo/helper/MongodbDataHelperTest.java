/*
 * Checks how MongodbDataHelper prepares data-object JSON before it is stored: it strips marker
 * fields, fills audit attributes, applies the sub-row delete and new-id lists, and runs tasks
 * through MultiTaskUtil. Each model is built from single-quoted JSON that is turned into real
 * JSON, over a BO "o" with a one-to-many sub "it". Some tests switch private flags on the shared
 * autowired helper by reflection. They always put the old value back in a finally block, so later
 * tests see the helper unchanged.
 */
package com.lc.ibps.base.bo.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.helper.executor.MultiTaskUtil;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.test.util.ReflectionTestUtils;

class MongodbDataHelperTest extends AbstractBoTest {

	@Autowired
	private MongodbDataHelper helper;

	/**
	 * A model of BO "o" (key id, audit attributes ip, by, at) with a one-to-many sub "it" of the same attributes.
	 */
	private DataObjectModel model(String data) {
		// The audit attributes have short codes (ip, by, at) that differ from their field names,
		// so the fill step must map field names back to codes.
		String attrs = "{'code':'id','dataType':'varchar'},{'code':'ip','fieldName':'IP_'},{'code':'by','fieldName':'CREATE_BY_'},"
				+ "{'code':'at','fieldName':'CREATE_TIME_'}";
		DataObjectModel model = new DataObjectModel();
		// Swapping quotes after concatenation lets the definition be written without escaping;
		// "save" is passed through as the definition's save type.
		model.setBoDef(BoDefBuilder.build(("[{'code':'o','pk':'id','attrs':[" + attrs + "],'subBoDefs':[{'code':'it','pk':'id',"
				+ "'relation':'one2many','attrs':[" + attrs + "]}]}]").replace('\'', '"'), "save"));
		model.setData(data.replace('\'', '"'));
		return model;
	}

	@Test
	void everyExecutorTypeGivesTheSameData() {
		// Keep the configured executor type so the finally block can restore it.
		Object type = ReflectionTestUtils.getField(helper, "executorType");
		List<String> results = new ArrayList<>();
		try {
			for (int i = 0; i < 3; i++) {
				// Run the same pipeline with executor types 0, 1 and 2; the results must not
				// depend on which one is used.
				ReflectionTestUtils.setField(helper, "executorType", i);
				// Row 2 carries "$index" and "_subDataSaveSign" markers that must not be stored,
				// and row 3 already has its own ip "x".
				DataObjectModel model = model("{'id':'1','at':'t','_subDataSaveSign':'upd','it':[{'id':'2','at':'t','$index':0,"
						+ "'_subDataSaveSign':'upd'},{'id':'3','at':'t','ip':'x'}]}");
				helper.removeUnpersistenceAttrData(model);
				// The public map supplies the ip under "ip" and the creator under "userId", which
				// lands in attribute "by".
				helper.fillPublicAttrData(model, Map.of("ip", "i", "userId", "u"));
				results.add(model.getData());
			}
		} finally {
			ReflectionTestUtils.setField(helper, "executorType", type);
		}
		// All three runs must produce the same string as the first run.
		assertEquals(List.of(results.get(0), results.get(0), results.get(0)), results);
		// In the expected result the markers are gone and preset values survive: "at" stays "t"
		// and row 3 keeps ip "x". Only absent fields are filled, so ip becomes "i" and by becomes
		// "u"; the main record's filled keys are appended after "it".
		assertEquals("{'id':'1','at':'t','it':[{'id':'2','at':'t','ip':'i','by':'u'},{'id':'3','at':'t','ip':'x','by':'u'}],'ip':'i','by':'u'}"
				.replace('\'', '"'), results.get(0));
	}

	@Test
	void aFailingTaskFailsTheWholeStepWithTheJoinedMessages() {
		DataObjectModel model = model("{'id':'1','it':[{'id':'2'},{'id':'3'}]}");
		// With a null public map every fill task fails, and the step throws one exception with the
		// ERROR_BPMN state.
		NotRequiredI18nException e = assertThrows(NotRequiredI18nException.class, () -> helper.fillPublicAttrData(model, null));
		assertEquals(StateEnum.ERROR_BPMN.getCode(), e.getState());
		// Three comma-separated messages are expected, as many as the main record plus its two
		// items.
		assertEquals(3, e.getMessage().split(",").length, e.getMessage());
	}

	@Test
	void withoutRecursionTheParamListsDriveRemovalsAndNewIds() {
		// Remember the recursion flag, then turn it off so that only the del$SubParams and
		// new$SubParams lists drive the changes.
		Object recursion = ReflectionTestUtils.getField(helper, "subDataExecuteRecursionEnabled");
		ReflectionTestUtils.setField(helper, "subDataExecuteRecursionEnabled", false);
		try {
			// "o.it[0]" is removed and "o.it[1].id" gets a generated id. The id lands on n:2, so
			// the path refers to the row's position before the removal. The del-signed row stays
			// because its sign is not acted on here, and both param keys are dropped from the
			// data.
			DataObjectModel model = model("{'del$SubParams':'o.it[0]','new$SubParams':'o.it[1].id',"
					+ "'it':[{'n':1},{'n':2},{'n':3,'_subDataSaveSign':'del'}]}");
			// The returned map holds one entry per generated id, keyed by its path.
			Map<String, Object> ids = helper.executeSubPk(model);
			assertEquals(("{'it':[{'n':2,'id':'" + ids.get("o.it[1].id") + "'},{'n':3,'_subDataSaveSign':'del'}]}").replace('\'', '"'),
					model.getData());
			assertEquals(1, ids.size());
			// A delete list alone removes the row and adds no id.
			model = model("{'del$SubParams':'o.it[0]','it':[{'n':1},{'n':2}]}");
			helper.executeSubPk(model);
			assertEquals("{'it':[{'n':2}]}".replace('\'', '"'), model.getData());
			// A new-id list alone fills the id at that path, and the same id is returned under
			// that path.
			model = model("{'new$SubParams':'o.it[0].id','it':[{'n':1}]}");
			assertEquals(("{'it':[{'n':1,'id':'" + helper.executeSubPk(model).get("o.it[0].id") + "'}]}").replace('\'', '"'), model.getData());
		} finally {
			ReflectionTestUtils.setField(helper, "subDataExecuteRecursionEnabled", recursion);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void multiTaskUtilRunsTheTasksOnTheSharedPool() {
		// Records the worker thread's name so the test can check which pool ran the task.
		AtomicReference<String> thread = new AtomicReference<>();
		Callable<?> ok = () -> {
			thread.set(Thread.currentThread().getName());
			return null;
		};
		Callable<?> failing = () -> {
			throw new IllegalStateException("b failed");
		};
		// Tasks are named pairs submitted under the key "k"; one succeeds and one throws.
		MultiTaskExecutor executor = MultiTaskUtil.execute("k", Pair.of("a", ok), Pair.of("b", failing));
		Map<String, Exception> results = executor.getResults();
		// Results are keyed by task name in submission order: null for a task that succeeded, the
		// thrown exception for one that failed.
		assertEquals(List.of("a", "b"), List.copyOf(results.keySet()));
		assertNull(results.get("a"));
		assertEquals("b failed", results.get("b").getMessage());
		// The worker thread name must start with "ibps-shared", showing the tasks ran on the
		// shared pool.
		assertTrue(thread.get().startsWith("ibps-shared"), thread.get());
		// Calling it with no tasks returns null instead of an executor.
		assertNull(MultiTaskUtil.execute("k"));
	}

}
