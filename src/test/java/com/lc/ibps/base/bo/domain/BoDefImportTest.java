/*
 * Imports a sample BO definition file from a temporary folder through BoDef, then checks the
 * stored definitions through the repositories and the job service bean. Each test rewrites the
 * sample's codes with a fresh prefix, so definitions left by earlier tests in the same database do
 * not collide. The tests cover an import run twice, an import with a category, a folder holding
 * only a non-XML file, and a failed import followed by a uniqueness check.
 */
package com.lc.ibps.base.bo.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.AbstractBoTest;
import com.lc.ibps.base.bo.persistence.builder.BoDefBuilder;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.stubs.JobServiceStub;

class BoDefImportTest extends AbstractBoTest {

	@Autowired
	private BoDef boDef;
	@Autowired
	private BoDefRepository boDefRepository;
	@Autowired
	private BoTableRepository boTableRepository;
	@Autowired
	private JobServiceStub jobService;

	@TempDir
	private Path dir;

	@Test
	void importAddsMainVersionsWithRelationsExternalTablesAndJobs() throws IOException {
		// An upper-case .XML name is used here, and the import still reads the file.
		String p = writeSample("bos.XML");
		boDef.importBo(dir.toString());
		// Importing the same file a second time adds version 2 instead of failing.
		boDef.importBo(dir.toString());

		BoDefPo order = boDefRepository.getByCode(p + "Order");
		assertEquals(2, order.getVersion());
		assertEquals(2, boDefRepository.findByCode(p + "Order").size());
		// Of the two stored versions, exactly one is marked main.
		assertEquals(1, boDefRepository.findByCode(p + "Order").stream().filter(d -> "Y".equals(d.getIsMain())).count());
		assertEquals("N", order.getIsCreateTable());
		BoDefPo item = order.getSubDefList().get(0);
		assertEquals(p + "Item", item.getCode());
		assertEquals(2, item.getVersion());
		assertEquals("one2many", item.getRelation());
		assertEquals("orderId", item.getFk());
		// The sample's Out definition maps to a table marked external.
		assertEquals("Y", boTableRepository.getByDefCodeWithOutColumn(p + "Out").getIsExternal());
		// The job is named Bo_Job_ plus the definition code and sits in group form.
		assertNotNull(jobService.getJob("Bo_Job_" + p + "Order", "form"));
	}

	@Test
	void typedImportSetsTheCategoryAndKeepsTheTableFlagOfTheMainVersion() throws IOException {
		String p = writeSample("bos.xml");
		boDef.importBo(dir.toString(), "cat1");
		BoDefPo order = boDefRepository.getByCode(p + "Order");
		assertEquals("cat1", order.getTypeId());
		assertEquals("N", order.getIsCreateTable());
		// The typed import registers no job, unlike the untyped import in the test above.
		assertNull(jobService.getJob("Bo_Job_" + p + "Order", "form"));

		// Creating the tables first means the next import has to carry the Y table flag over to
		// the new main version and to its sub-definition.
		boDef.genBoTable(order);
		boDef.importBo(dir.toString(), null);
		order = boDefRepository.getByCode(p + "Order");
		assertEquals(2, order.getVersion());
		// Importing with a null category clears the type id on the new version.
		assertNull(order.getTypeId());
		assertEquals("Y", order.getIsCreateTable());
		assertEquals("Y", order.getSubDefList().get(0).getIsCreateTable());
		// Deletes all versions of both the order and its item, so these definitions with their
		// tables do not stay behind.
		boDef.deleteByIds(BoDef.DELETE_ALL_VERSION, true, order.getId(), order.getSubDefList().get(0).getId());
	}

	@Test
	void aFileThatIsNotXmlStopsTheImport() throws IOException {
		// The folder holds only a .txt file, and both import forms reject it with the data-format
		// state.
		Files.writeString(dir.resolve("bos.txt"), "<bos/>");
		BaseException e = assertThrows(BaseException.class, () -> boDef.importBo(dir.toString()));
		assertEquals(StateEnum.ERROR_FORM_BO_DATA_FORMAT.getCode(), e.getState());
		e = assertThrows(BaseException.class, () -> boDef.importBo(dir.toString(), "cat1"));
		assertEquals(StateEnum.ERROR_FORM_BO_DATA_FORMAT.getCode(), e.getState());
	}

	@Test
	void aFailedImportStillChecksUniquenessAfterwards() throws IOException {
		String p = writeSample("bos.xml");
		boDef.importBo(dir.toString());
		Path file = dir.resolve("sub").resolve("bos.xml");
		// Putting a space into the code no makes the second import throw.
		Files.writeString(file, Files.readString(file).replace("<code>no</code>", "<code>n o</code>"));
		assertThrows(BaseException.class, () -> boDef.importBo(dir.toString()));
		// A new definition reusing the imported Order code is still refused as already existing,
		// so the failed import left uniqueness checking switched on.
		BoDefPo again = BoDefBuilder.build("[{\"code\":\"" + p + "Order\",\"attrs\":[{\"code\":\"id\",\"dataType\":\"varchar\"}]}]", "save");
		assertEquals(StateEnum.ERROR_FORM_BO_ALREADY_EXIST.getCode(), assertThrows(BaseException.class, () -> boDef.save(again)).getState());
	}

	/**
	 * The sample file, its codes made unique, in a subfolder of the import folder; returns the code prefix.
	 */
	private String writeSample(String fileName) throws IOException {
		// The prefix is the last six digits of the nanosecond clock, for example i123456.
		String p = "i" + System.nanoTime() % 1000000;
		String xml = new String(getClass().getResourceAsStream("/bo-import.xml").readAllBytes(), StandardCharsets.UTF_8);
		// Every occurrence of imp in the sample becomes the prefix, and the file is written into a
		// sub folder, so the import has to search subfolders to find it.
		Files.writeString(Files.createDirectories(dir.resolve("sub")).resolve(fileName), xml.replace("imp", p));
		return p;
	}

}
