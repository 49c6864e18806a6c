/*
 * Exercises three UpdateHelpers operations: version comparison, choosing the newest update of a
 * supersedes chain and switching off the other packages of an order, and unzipping with a guard on
 * entry names. The chain test builds a real order through UpdateOrderContext over the local
 * repository, so it resets that repository first.
 */
package com.ibm.servicestation.update;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.updateservice.UpdateOrderContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UpdateHelpersTest {

	@Test
	void compareVersionsReadsLettersShortVersionsAndNull() {
		// Segments compare as numbers, so 2 is below 10 even though "2" sorts after "1" as text.
		assertTrue(UpdateHelpers.compareVersions("1.2", "1.10") < 0);
		// Missing trailing segments count as zero.
		assertEquals(0, UpdateHelpers.compareVersions("1.2", "1.2.0.0"));
		assertEquals(0, UpdateHelpers.compareVersions("2.1.a", "2.1.0"));
		// A letter after a segment's digits ranks the version above the plain number.
		assertTrue(UpdateHelpers.compareVersions("2.1.1b", "2.1.1") > 0);
		// A null version yields 0 instead of throwing.
		assertEquals(0, UpdateHelpers.compareVersions(null, "1.0"));
	}

	@Test
	void findLatestUpdateFollowsTheSupersedesChain() throws Exception {
		UpdateRepository.reset();
		// The chain is A superseded by B, B by C; only A and C get a zip, so the order holds two
		// packages.
		UpdateRepository.update("ptf/A", "version=1.0", "supersededBy=B");
		UpdateRepository.update("ptf/B", "version=1.1", "supersededBy=C");
		Files.writeString(UpdateRepository.update("ptf/C", "version=1.2").resolve("c.zip"), "c");
		Files.writeString(UpdateRepository.REPO.resolve("ptf/A/a.zip"), "a");

		UpdateOrderContext uoc = new UpdateOrderContext();
		uoc.setUpdateIds(new String[]{ "ptf/A" });
		uoc.setIncludeMetaData(true);
		uoc.setIncludeUpdateIdExpansionDetail(true);
		uoc.setIncludeSupersedes(true);
		uoc.setSelectSupersedes(SelectSupersedes.allSuperseding);
		uoc.orderUpdates();

		assertEquals("C", UpdateHelpers.findLatestUpdate(uoc.getUpdateIdExpansionDetail()).getUpdateId());
		UpdateHelpers.disableUnwantedFiles(uoc, "C");
		assertFalse(uoc.getUpdatePackage(0).isDownloadEnabled());
		assertTrue(uoc.getUpdatePackage(1).isDownloadEnabled());
		// An empty expansion array gives null rather than failing.
		assertNull(UpdateHelpers.findLatestUpdate(new com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail[0]));
	}

	@Test
	void unzipRefusesAnEntryLeavingItsFolder(@org.junit.jupiter.api.io.TempDir Path tmp) throws IOException {
		Path zip = UpdateRepository.zip(tmp.resolve("evil.zip"), "ok.txt", "ok", "../evil.txt", "evil");
		File target = tmp.resolve("target").toFile();
		// The entry before the bad one is still extracted, as the last assertion shows, while
		// nothing is written outside the target.
		assertThrows(IOException.class, () -> UpdateHelpers.unzip(zip.toFile(), target));
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
		assertEquals("ok", Files.readString(tmp.resolve("target/ok.txt")));
	}
}
