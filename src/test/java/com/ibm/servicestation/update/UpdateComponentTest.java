/*
 * Checks that UpdateComponent reads the component description from the components.zip of the
 * component update in the local repository. The repository is emptied first, so the first read
 * finds no component update and returns null. An update entry is then written under ptf/ with the
 * component-update id, SScomponents.xml is zipped into it, and a fresh UpdateComponent reads back
 * the parsed tree.
 */
package com.ibm.servicestation.update;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.update.detail.ComponentDetail;
import com.ibm.servicestation.update.detail.FileComponentDetail;
import com.ibm.servicestation.update.detail.SSComponentDetail;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateComponentTest {

	/**
	 * Two components in document order: DB2 with two file elements, the second holding two cmd
	 * elements, and README with one group of two enhancements, so the test can check that order
	 * survives parsing.
	 */
	static final String SSCOMPONENTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<SScomponents><date>2026-06-01T12:00:00</date><vrm>2.11.1</vrm><licenseVRM>2.11.0</licenseVRM>\n"
			+ "<component><name>DB2</name><version>11.5.8.0</version><updateId>DB2-UPD</updateId>\n"
			+ "<appliesToVersionPrefix>11.5</appliesToVersionPrefix><installSuccessString>done</installSuccessString>\n"
			+ "<file><id>db2_zip</id><name>db2.zip</name></file>\n"
			+ "<file><id>db2_install_cmd</id><cmd>sh ./a.sh</cmd><cmd>echo done</cmd></file></component>\n"
			+ "<component><name>README</name><group><heading>Release 2.11.1</heading><date>June 01, 2026</date>\n"
			+ "<enhancement>DB2 11.5.8.0</enhancement><enhancement>Fixes</enhancement></group></component>\n"
			+ "</SScomponents>\n";

	@Test
	void componentInformationIsReadFromTheComponentUpdate() throws Exception {
		// UpdateRepository works on fixed paths shared by every test, so reset must run first or
		// an earlier test's updates would be found here.
		UpdateRepository.reset();
		assertNull(new UpdateComponent().getComponentInformation(), "no component update");

		// update returns the entry's folder, so the zip lands beside its update.properties.
		UpdateRepository.zip(UpdateRepository.update("ptf/" + UpdateHelpers.COMPONENT_UPDATE, "version=2.11.1")
				.resolve("components.zip"), "SScomponents.xml", SSCOMPONENTS);
		SSComponentDetail sscd = new UpdateComponent().getComponentInformation();

		assertEquals("2026-06-01T12:00:00", sscd.getDate());
		assertEquals("2.11.1", sscd.getVRM());
		assertEquals("2.11.0", sscd.getLicenseVRM());
		ComponentDetail db2 = sscd.getComponents().get(0);
		assertEquals("DB2", db2.getName());
		assertEquals("11.5.8.0", db2.getVersion());
		assertEquals("DB2-UPD", db2.getUpdateId());
		assertEquals("11.5", db2.getAppliesToVersionPrefix());
		assertEquals("done", db2.getInstallSuccessString());
		List<FileComponentDetail> files = db2.getFiles();
		assertEquals("db2.zip", files.get(0).getName());
		assertEquals(FileComponentDetail.DB2_InstallCmd, files.get(1).getId());
		// Repeated cmd elements are gathered into one list in the order they appear.
		assertEquals(List.of("sh ./a.sh", "echo done"), files.get(1).getCmdList());
		ComponentDetail readme = sscd.getComponents().get(1);
		assertEquals("Release 2.11.1", readme.getReadmeGroups().get(0).getHeading());
		assertEquals(List.of("DB2 11.5.8.0", "Fixes"), readme.getReadmeGroups().get(0).getEnhancements());
	}
}
