/*
 * Checks the update search through the Appliance launcher against an update repository laid out
 * with UpdateRepository. Each test wipes the appliance folders, resets the repository with
 * eccBase.properties settings, writes installed version files and ptf entries, then runs launcher
 * calls and matches whole output lines. updates reduces each "update:" line to "id, version v", so
 * the full list of offers is compared in order. sscomponents writes the component bundle whose
 * SScomponents.xml names per-component updates and the README group that the "readme" call prints.
 * The background tests also read the audit log after the run.
 */
package com.ibm.servicestation.appliance;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.update.UpdateRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/**
 * Checking for updates through the launcher: getUpdate ("check"), getUpdateContent ("readme") and
 * the background check that getHealth queues ("health", "wake").
 */
class CheckTest {

	/**
	 * Ends with a slash because file names are appended to it.
	 */
	static final String STATE = "/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.update.lwi/";
	static final String AUDIT_LOG = "/opt/ibm/servicestation/workspace/audit/audit.log";
	/**
	 * Id of the ptf entry whose package is SScomponents.xml.
	 */
	static final String COMPONENTS = "1.2.1.0-STG-SSTN-COMP";

	@Test
	void checkOffersEachNewerComponentAndReadmeOfTheBundle() throws Exception {
		appliance();
		components();
		update("1.0.5.0-STG-SSTN-APP", "app.zip", "version=2.11.1");
		update("TADDM-UPD", "taddm_zip.zip", "version=7.3.0.6");
		update("WLP-BASE", "webprofile_zip.zip", "version=22.0.0.2");
		update("WLP-REPO", "webrepo_zip.zip", "version=22.0.0.2");
		update("SMCLI-UPD", "smcli_tar.zip", "version=99.0");
		update("XCLI-UPD", "xcli_payload.zip", "version=4.9.0");
		update("DB2-UPD", "db2_zip.zip", "version=11.5.8.0");
		// The extra elements select by installed version prefix, pair a second update with a
		// first, or require a minimum application version; each of these components is expected to
		// be offered.
		sscomponents(component("TADDM", "7.3.0.6", "TADDM-UPD", "<appliesToVersionPrefix>7.3</appliesToVersionPrefix>", "taddm_zip")
				+ component("WebSphere Liberty", "22.0.0.2", "WLP-BASE", "<updateId2>WLP-REPO</updateId2>", "webprofile_zip", "webrepo_zip")
				+ component("Storage Manager CLI", "99.0", "SMCLI-UPD", "", "smcli_tar") // newer than any SMclient installed
				+ component("XIV Storage Manager CLI", "4.9.0", "XCLI-UPD", "<minAppVersion>2.11</minAppVersion>", "xcli_payload")
				+ component("DB2", "11.5.8.0", "DB2-UPD", "<appliesToVersionPrefix>11.5</appliesToVersionPrefix>", "db2_zip"));
		// No package file and supersededBy: the offer lists SENSORS-2 instead of this id.
		update("2.0.0.0-STG-SSTN-SENSORS-7.3.0.5", null, "version=2.11.0.1", "supersededBy=SENSORS-2");
		update("SENSORS-2", "sensors.zip", "version=2.11.0.2");
		update("1.0.1.0-STG-SSTN-DSCLI", "dscli.zip", "version=7.8.1");
		// The OS update id carries this host's VERSION_ID so it matches the running system.
		update("2.0.0.0-STG-SSTN-OS-" + osVersion(), "mcp.zip", "version=12.1");
		update("2.0.0.0-STG-SSTN-EFIX-7.3.0.5", "efix.zip", "version=1.0.0.1");
		update("0.0.0.0-STG-SSTN-PATCH-2.11.0", "patch.zip", "version=0.0.0.2"); // not with an application update

		// Health is read before and after the check to see its label change.
		String out = ApplianceTest.run("health", "check", "health", "readme");

		assertLines(out, "labelKey: labelHealthReady", "no job"); // not registered: health queues no check
		assertLines(out, "labelKey: labelHealthUpdateAvailable"); // after the check
		// WLP-REPO is not offered separately because it is the second update of the WLP-BASE
		// component.
		assertEquals(List.of("1.0.5.0-STG-SSTN-APP, version 2.11.1", "TADDM-UPD, version 7.3.0.6",
				"WLP-BASE, version 22.0.0.2", "SMCLI-UPD, version 99.0", "XCLI-UPD, version 4.9.0",
				"DB2-UPD, version 11.5.8.0", "SENSORS-2, version 2.11.0.2", "1.0.1.0-STG-SSTN-DSCLI, version 7.8.1",
				"2.0.0.0-STG-SSTN-OS-" + osVersion() + ", version 12.1", "2.0.0.0-STG-SSTN-EFIX-7.3.0.5, version 1.0.0.1"),
				updates(out), out);
		// These come from SScomponents.xml: vrm, date, licenseVRM, and the README heading, date
		// and each enhancement as an indented "  - " line.
		assertLines(out, "VRM: 2.11.1", "date: 2026-06-01 12:00:00", "license VRM: 2.11.0",
				"license temporary directory: /opt/ibm/servicestation/workspace/ecc/downloads/COMP",
				"readme: Release 2.11.1 (June 01, 2026)", "  - Fixes");
	}

	@Test
	void checkSkipsWhatDoesNotFitAndOffersThePatchWithItsOwnReadme() throws Exception {
		appliance();
		components();
		update("TADDM-UPD", "taddm_zip.zip", "version=7.3.0.5");
		update("WLP-BASE", "webprofile_zip.zip", "version=22.0.0.0");
		update("WLP-REPO", "webrepo_zip.zip", "version=22.0.0.0");
		update("XCLI-UPD", "xcli_payload.zip", "version=4.9.0");
		update("DB2-UPD", "db2_zip.zip", "version=11.5.8.0");
		// Every component fails one rule: same or older version, unknown update id, minAppVersion
		// 2.12 above the installed 2.11, or prefix 11.1 against the installed 11.5.7.0.
		sscomponents(component("TADDM", "7.3.0.5", "TADDM-UPD", "", "taddm_zip") // same version
				+ component("WebSphere Liberty", "22.0.0.0", "WLP-BASE", "<updateId2>WLP-REPO</updateId2>", "webprofile_zip", "webrepo_zip")
				+ component("Storage Manager CLI", "99.0", "NO-SUCH-UPDATE", "", "smcli_tar") // ECC 3000
				+ component("XIV Storage Manager CLI", "4.9.0", "XCLI-UPD", "<minAppVersion>2.12</minAppVersion>", "xcli_payload")
				+ component("DB2", "11.5.8.0", "DB2-UPD", "<appliesToVersionPrefix>11.1</appliesToVersionPrefix>", "db2_zip"));
		// Each of these matches or is older than the installed version set in components(), so
		// none is offered.
		update("2.0.0.0-STG-SSTN-SENSORS-7.3.0.5", "sensors.zip", "version=2.11.0.1");
		update("1.0.1.0-STG-SSTN-DSCLI", "dscli.zip", "version=7.8.0");
		update("2.0.0.0-STG-SSTN-OS-" + osVersion(), "mcp.zip", "version=11.9");
		update("2.0.0.0-STG-SSTN-EFIX-7.3.0.5", "efix.zip", "version=1.0.0.0");
		// patch level 0.0.0.1 is installed; 0.0.0.2 is not
		update("0.0.0.0-STG-SSTN-PATCH-2.11.0", null, "version=0.0.0.1", "supersededBy=PATCH-2");
		// releaseDate and description feed the patch readme.
		update("PATCH-2", "patch.zip", "version=0.0.0.2", "releaseDate=2026-02-03T12:30:00", "description=Patch fixes");

		String out = ApplianceTest.run("check", "readme");

		// The patch is offered here because no application update is available in this run.
		assertEquals(List.of("PATCH-2, version 0.0.0.2"), updates(out), out);
		// With no component bundle offer the license values print as null, and the readme is built
		// from the patch entry's own version, date and description.
		assertLines(out, "VRM: 0.0.0.2", "date: 2026-02-03 12:30:00", "license VRM: null",
				"license temporary directory: null", "readme: Patch 0.0.0.2 (February 03, 2026)", "  - Patch fixes");

		// with an application update, the checks after it that find nothing leave it available
		update("1.0.5.0-STG-SSTN-APP", "app.zip", "version=2.11.1");
		out = ApplianceTest.run("check", "health");
		// The application update replaces the patch offer, and health still reports an available
		// update.
		assertEquals(List.of("1.0.5.0-STG-SSTN-APP, version 2.11.1"), updates(out), out);
		assertLines(out, "labelKey: labelHealthUpdateAvailable");
	}

	@Test
	void backgroundCheckRecordsItsResultTimeAndAudit() throws Exception {
		// nothing to update (every id unknown)
		appliance("entityId=E1");
		// Health queues the job, wake runs it, and the next health shows no job queued.
		String out = ApplianceTest.run("health", "wake", "health", "check", "readme");
		assertLines(out, "labelKey: labelHealthReady", "job: Update check job of the service com.ibm.servicestation.update (SLEEPING)",
				"no job"); // checked: no new check queued
		assertTrue(out.contains("job ended: Update check job"), out);
		// Two checks ran, the woken job and the explicit check, and each printed "no update".
		assertEquals(2, out.lines().filter("no update"::equals).count(), out);
		assertTrue(Files.readString(Path.of(AUDIT_LOG)).contains(" OK labelAuditUpdateCheckNoneAvailable"));

		// an update
		appliance("entityId=E1");
		update("1.0.1.0-STG-SSTN-DSCLI", "dscli.zip", "version=7.8.1");
		out = ApplianceTest.run("health", "wake", "health");
		// Severity 2 marks the update found by the background check.
		assertLines(out, "severity: 2", "labelKey: labelHealthUpdateAvailable");
		assertTrue(Files.readString(Path.of(AUDIT_LOG)).contains(" OK labelAuditUpdateCheckAvailable"));

		// the repository cannot be read
		appliance("entityId=E1");
		// Without the repository folder, the check fails instead of finding nothing.
		UpdateRepository.delete(UpdateRepository.REPO);
		out = ApplianceTest.run("health", "wake", "health", "check");
		assertLines(out, "no job");
		assertFalse(out.contains("severity: 2"), out);
		assertTrue(out.contains("check failed: Status ERROR: com.ibm.servicestation.update.lwi code=0 1 "), out);
		// The audit entry holds the exception text followed by the status code.
		assertTrue(Files.readString(Path.of(AUDIT_LOG)).contains(" ERROR labelAuditUpdateCheckFailed (com.ibm.ecc."
				+ "common.ECCException: Update repository is not a readable folder: /opt/ibm/servicestation/repository)"
				+ " | ERROR 1 ("));
	}

	@Test
	void developmentModeTakesVersionsFromTimesAndPreviewKeyGetsRestrictedUpdates() throws Exception {
		// Build time in epoch milliseconds in the local zone, the form APPLIANCE_BUILD_DATETIME
		// takes.
		long built = LocalDateTime.parse("2026-03-01T09:00:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		appliance("APPLIANCE_BUILD_DATETIME=" + built);
		write("/opt/ibm/servicestation/workspace/UpdateTesting.properties", "update_mode=development", "preview_key=K");
		// The PREVIEW restriction is offered only because preview_key is set.
		update("1.0.0.0-STG-SSAPP-DEVBUILD", "app.zip", "version=9.9.9", "releaseDate=2026-03-05T14:00:00",
				"restriction=PREVIEW");
		// No components: only the README group is written.
		sscomponents("");

		String out = ApplianceTest.run("versions", "check", "readme");

		// In development mode the version is month.day.year.hour of the build time, so hour 9
		// prints as 09.
		assertLines(out, "ApplicationVersion: 3.1.2026.09", "DevelopmentMode: true");
		// The entry's version 9.9.9 is replaced by one built the same way from its releaseDate.
		assertEquals(List.of("1.0.0.0-STG-SSAPP-DEVBUILD, version 3.5.2026.14"), updates(out), out);
		// the readme takes the version and date of the application update, not those of SScomponents.xml
		assertLines(out, "VRM: 3.5.2026.14", "date: 2026-03-05 14:00:00", "readme: Release 2.11.1 (June 01, 2026)");
	}

	/** Appliance 2.11.0, auto-update done, an empty update repository; eccBase.properties settings. */
	private static void appliance(String... settings) throws Exception {
		// All four roots are wiped so no version file left by an earlier test is read.
		for (String dir : new String[] { "/opt/ibm/servicestation", "/opt/ibm/taddm", "/opt/ibm/dscli", "/opt/XIVGUI" }) {
			Appliance.deleteTree(Path.of(dir));
		}
		UpdateRepository.reset(settings);
		Files.createDirectories(ApplianceTest.PLUGINS_TSA);
		// Empty jar with a bare manifest; only its name, giving version 2.11.0, is used.
		new JarOutputStream(Files.newOutputStream(ApplianceTest.PLUGINS_TSA.resolve(Appliance.FEATURE + "_2.11.0.jar")),
				new Manifest()).close();
		write(STATE + "update_config.properties", "com.ibm.servicestation.autoUpdateComplete=true");
	}

	/** Installed components: TADDM 7.3.0.5, sensors 2.11.0.1, Liberty 22.0.0.1, XCLI 4.8.0, DSCLI 7.8.0, ... */
	private static void components() throws Exception {
		Files.createDirectories(Path.of("/opt/ibm/taddm/dist/osgi/plugins"));
		write("/opt/ibm/taddm/dist/etc/collation.properties", "com.collation.version=7.3.0.5");
		write("/opt/ibm/taddm/dist/etc/sstation_sensor.properties", "com.ibm.servicestation.sensor.vrm=2.11.0.1");
		write("/opt/ibm/servicestation/liberty/lib/versions/WebSphereApplicationServer.properties",
				"com.ibm.websphere.productVersion=22.0.0.1");
		write("/opt/XIVGUI/properties/xiv-version.properties", "version=4.8.0");
		write("/opt/ibm/dscli/_uninst/installvariables.properties", "PRODUCT_VERSION_NUMBER=7.8.0");
		// Overwrites the file written by appliance(), adding the installed versions offers are
		// compared with: mcpVersion 12.0 makes 12.1 an offer and 11.9 not.
		write(STATE + "update_config.properties", "com.ibm.servicestation.autoUpdateComplete=true",
				"com.ibm.servicestation.db2Version=11.5.7.0", "com.ibm.servicestation.mcpVersion=12.0",
				"com.ibm.servicestation.efixVersion=1.0.0.0", "com.ibm.servicestation.patchLevel=0.0.0.1");
	}

	/** An update entry ptf/id, with a package file when one is named. */
	private static void update(String id, String packageFile, String... properties) throws Exception {
		Path dir = UpdateRepository.update("ptf/" + id, properties);
		// A null package file leaves an entry with only properties, as used for superseded
		// entries.
		if (packageFile != null) {
			Files.writeString(dir.resolve(packageFile), "package");
		}
	}

	/** The component update, whose package is SScomponents.xml itself, with these components and a README. */
	private static void sscomponents(String components) throws Exception {
		Path dir = UpdateRepository.update("ptf/" + COMPONENTS, "version=2.11.1");
		// Fixed vrm 2.11.1 and licenseVRM 2.11.0; the caller's components come before the README
		// component.
		Files.writeString(dir.resolve("SScomponents.xml"), "<SScomponents><date>2026-06-01T12:00:00</date><vrm>2.11.1</vrm>"
				+ "<licenseVRM>2.11.0</licenseVRM>\n" + components + "<component><name>README</name><group><heading>Release 2.11.1"
				+ "</heading><date>June 01, 2026</date><enhancement>Fixes</enhancement></group></component></SScomponents>\n");
	}

	/** A component of SScomponents.xml; its files (by id) are named id.zip. */
	private static String component(String name, String version, String updateId, String more, String... fileIds) {
		// more is inserted raw after updateId, so callers pass whole elements or "".
		StringBuilder xml = new StringBuilder("<component><name>" + name + "</name><version>" + version
				+ "</version><updateId>" + updateId + "</updateId>" + more);
		for (String id : fileIds) {
			// Each file is named id.zip, matching the package names update() writes.
			xml.append("<file><id>" + id + "</id><name>" + id + ".zip</name></file>");
		}
		return xml.append("</component>\n").toString();
	}

	/** VERSION_ID of /etc/os-release, as the MCP update id holds it. */
	private static String osVersion() throws Exception {
		// substring(11) drops "VERSION_ID=" and quotes are removed; "null" if the key is absent.
		return Files.readAllLines(Path.of("/etc/os-release")).stream().filter(l -> l.startsWith("VERSION_ID="))
				.map(l -> l.substring(11).replace("\"", "")).findFirst().orElse("null");
	}

	/** "id, version v" of each "update:" line of a check. */
	private static List<String> updates(String out) {
		return out.lines().filter(l -> l.startsWith("update: "))
				.map(l -> l.substring("update: ".length(), l.indexOf(", size "))).toList();
	}

	private static void assertLines(String out, String... lines) {
		for (String line : lines) {
			// Whole-line equality, not a substring match.
			assertTrue(out.lines().anyMatch(line::equals), line + " in:\n" + out);
		}
	}

	private static void write(String file, String... lines) throws Exception {
		Files.createDirectories(Path.of(file).getParent());
		// Lines joined with newlines plus a trailing one; an existing file is overwritten.
		Files.writeString(Path.of(file), String.join("\n", lines) + "\n");
	}
}
