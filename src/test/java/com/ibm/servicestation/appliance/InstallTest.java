/*
 * Runs the launcher's update against packages in the local update repository and checks how each
 * kind of update gets installed: application plug-ins, TADDM sensors, installer-script updates
 * (DSCLI, MCP, efix, patch) and the automatic update at first start. Each test resets state with
 * appliance(), adds TADDM with taddm() and places packages with UpdateRepository.update and zip.
 * It then calls ApplianceTest.run and inspects the output, LOG, the audit log and the files. LOG
 * gets one line per installer run and per control call, so comparing it whole checks both which
 * installers ran and in what order.
 */
package com.ibm.servicestation.appliance;

import static com.ibm.servicestation.update.UpdateRepository.update;
import static com.ibm.servicestation.update.UpdateRepository.zip;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.update.UpdateRepository;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Installs updates through the launcher's update call (and the "System Auto" update at the first
 * start), from packages put into the local update repository; their installers are small scripts
 * that log how they were run.
 */
class InstallTest {

    static final Path SS = ApplianceTest.SS;
    static final Path CONFIG = SS.resolve(
            "workspace/.metadata/.plugins/com.ibm.servicestation.update.lwi/update_config.properties");
    /**
     * The log that assertAudit searches.
     */
    static final Path AUDIT = SS.resolve("workspace/audit/audit.log");
    /**
     * Each update gets its own folder here, e.g. DSCLI or mcp; the dscli, mcp and patch installers
     * receive that folder as their first argument.
     */
    static final Path DOWNLOADS = UpdateRepository.ECC_ROOT.resolve("downloads");
    static final Path DIST = Path.of("/opt/ibm/taddm/dist");
    /**
     * The TADDM plug-in folder that sensor files go to.
     */
    static final Path PLUGINS = DIST.resolve("osgi/plugins");
    /** Each installer and the TADDM control script append a line to it. */
    static final Path LOG = Path.of("/opt/ibm/installs.log");

    @Test
    void applicationUpdateIsPreparedAndAppliedAtTheRestart() throws Exception {
        // "check" after the update expects no further update, and the run's output must request
        // the restart that applies the new plug-ins.
        appliance("autoUpdateComplete=true");
        Path plugins = ApplianceTest.PLUGINS_TSA;
        // An older version of a non-feature plug-in, which the update is expected to remove.
        Files.writeString(plugins.resolve("com.example.tool_1.0.0.jar"), "old tool");
        // app.zip brings feature 2.12.0 and tool 1.1.0 under plugins/.
        zip(update("ptf/1.0.5.0-STG-SSTN-APP", "version=2.12.0").resolve("app.zip"),
                "plugins/com.ibm.servicestation.feature_2.12.0.jar", "feature",
                "plugins/com.example.tool_1.1.0.jar", "new tool");

        String out = ApplianceTest.run("update", "versions", "check");

        assertTrue(out.contains("restart requested by System"), out);
        assertTrue(out.contains("ApplicationVersion: 2.12.0\n"), out);
        assertTrue(out.contains("no update"), out);
        assertTrue(out.contains("java.net.preferIPv4Stack: true"), out);
        // The new tool is reached through LINKS.
        assertEquals("new tool", Files.readString(ApplianceTest.LINKS.resolve("com.example.tool_1.1.0.jar")));
        assertFalse(Files.exists(plugins.resolve("com.example.tool_1.0.0.jar")), "old plug-in removed");
        // NOFOLLOW_LINKS checks the link itself, so a link left pointing at the deleted jar would
        // still fail.
        assertFalse(Files.exists(ApplianceTest.LINKS.resolve("com.example.tool_1.0.0.jar"), LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(plugins.resolve("com.ibm.servicestation.feature_2.11.0.jar")), "old feature removed");
        // The folder where the application update was prepared.
        assertFalse(Files.exists(SS.resolve("workspace/update")), "update data cleaned");
        assertAudit("OK labelAuditUpdateInstallAppSuccess [2.12.0]");
    }

    @Test
    void sensorUpdateReplacesTheSensorFiles() throws Exception {
        appliance("autoUpdateComplete=true");
        UpdateRepository.reset("failingTransports=DDPS"); // the downloads take the HTTPS retry
        taddm();
        // An old sensor plug-in folder with a sub-folder, which the update is expected to remove.
        Files.createDirectories(PLUGINS.resolve("com.ibm.servicestation.taddm.sensors.old/lib"));
        for (String f : new String[] { "com.ibm.servicestation.taddm.sensors_1.jar", "serviceStationSensor.properties",
                "tsa_custom_profile.xml", "tsa_extended_attributes.xml" }) {
            Files.writeString(PLUGINS.resolve(f), "old");
        }
        Path sensors = update("ptf/2.0.0.0-STG-SSTN-SENSORS-7.6.0.3", "version=2.11.0.2");
        zip(sensors.resolve("sensors.zip"), "com.ibm.servicestation.taddm.sensors_2.jar", "jar 2",
                "com.ibm.servicestation.taddm.sensors.x/plugin.xml", "x");
        zip(sensors.resolve("sensors2.zip"), "serviceStationSensor.properties", "new properties",
                "tsa_custom_profile.xml", "new profile",
                "tsa_extended_attributes.xml", "new attributes");

        String out = ApplianceTest.run("update", "versions");

        assertTrue(out.contains("restart requested by System"), out);
        assertTrue(out.contains("SensorVersion: 2.11.0.2\n"), out);
        assertFalse(Files.exists(PLUGINS.resolve("com.ibm.servicestation.taddm.sensors_1.jar")));
        assertFalse(Files.exists(PLUGINS.resolve("com.ibm.servicestation.taddm.sensors.old")));
        assertEquals("jar 2", Files.readString(PLUGINS.resolve("com.ibm.servicestation.taddm.sensors_2.jar")));
        assertEquals("x", Files.readString(PLUGINS.resolve("com.ibm.servicestation.taddm.sensors.x/plugin.xml")));
        assertEquals("new properties", Files.readString(PLUGINS.resolve("serviceStationSensor.properties")));
        assertEquals("new profile", Files.readString(PLUGINS.resolve("tsa_custom_profile.xml")));
        assertEquals("new attributes", Files.readString(PLUGINS.resolve("tsa_extended_attributes.xml")));
        // Files from the update are given to taddmusr.
        assertEquals("taddmusr", Files.getOwner(PLUGINS.resolve("tsa_custom_profile.xml")).getName());
        assertFalse(Files.exists(SS.resolve("workspace/update.sensors")), "extraction folder removed");
        assertAudit("OK labelAuditUpdateInstallSensorSuccess [2.11.0.2]");
    }

    @Test
    void installersRunWithTheirArgumentsAndTheNewVersionsAreStored() throws Exception {
        appliance("autoUpdateComplete=true", "mcpVersion=1.0", "efixVersion=1", "patchLevel=0.0.0.3");
        UpdateRepository.reset("failingTransports=DDPS"); // the downloads take the HTTPS retry
        taddm();
        // The installer stores its second argument as PRODUCT_VERSION_NUMBER; in the failure test,
        // where it writes nothing, DscliVersion is null.
        zip(update("ptf/1.0.1.0-STG-SSTN-DSCLI", "version=7.9.1").resolve("dscli.zip"), "install.sh",
                installer("dscli") + "mkdir -p /opt/ibm/dscli/_uninst\n"
                        + "echo PRODUCT_VERSION_NUMBER=$2 > /opt/ibm/dscli/_uninst/installvariables.properties\n");
        // The OS update has no package of its own. supersededBy makes MCP-2 install instead, and
        // the mcp installer still gets the stored 1.0.
        update("ptf/2.0.0.0-STG-SSTN-OS-" + osVersion(), "version=1.0", "supersededBy=MCP-2");
        zip(update("ptf/MCP-2", "version=2.0").resolve("mcp.zip"), "install.sh", installer("mcp"));
        zip(update("ptf/2.0.0.0-STG-SSTN-EFIX-7.6.0.3", "version=3").resolve("install.zip"), "install.sh", installer("efix"));
        // a level with bit 2 installed already
        zip(update("ptf/0.0.0.0-STG-SSTN-PATCH-2.11.0", "version=0.0.0.6").resolve("patch.zip"), "install.sh",
                installer("patch"));

        String out = ApplianceTest.run("update", "versions");

        // Expected order: dscli, mcp, then efix wrapped in a TADDM stop and a start with status
        // check, then patch. The efix installer gets a dated backup folder, which the replaceAll
        // normalizes so any date passes.
        assertEquals(String.join("\n", "dscli " + DOWNLOADS.resolve("DSCLI") + " 7.9.1",
                "mcp " + DOWNLOADS.resolve("mcp") + " 1.0",
                "control stop", "efix /tmp/efixBackup-M-D-YYYY", "control start", "control status",
                "patch " + DOWNLOADS.resolve("patch") + " 0.0.0.3", ""),
                Files.readString(LOG).replaceAll("efixBackup-\\d{1,2}-\\d{1,2}-\\d{4}", "efixBackup-M-D-YYYY"));
        for (String v : new String[] { "DscliVersion: 7.9.1", "McpUpdateVersion: 2.0", "EfixVersion: 3", "PatchLevel: 0.0.0.7" }) {
            assertTrue(out.contains(v + "\n"), v + " in:\n" + out);
        }
        assertTrue(out.contains("restart requested by System"), out);
        // Every download folder is removed after a fully successful run.
        assertArrayEquals(new String[0], DOWNLOADS.toFile().list(), "downloads cleaned");
        assertAudit("OK labelAuditUpdateInstallDscliSuccess [7.9.1]", "OK labelAuditUpdateInstallMcpSuccess [2.0]",
                "OK labelAuditUpdateInstallEfixSuccess [3]", "OK labelAuditUpdateInstallPatchSuccess [0.0.0.6]");
    }

    @Test
    void aFailedInstallOrDownloadFailsOnlyItsComponent() throws Exception {
        appliance("autoUpdateComplete=true", "mcpVersion=1.0", "patchLevel=0.0.0.1");
        taddm();
        components("2.11.0.3");
        // Logs first and then exits 3, so the call appears in LOG and the install fails.
        zip(update("ptf/1.0.1.0-STG-SSTN-DSCLI", "version=7.9.1").resolve("dscli.zip"), "install.sh",
                installer("dscli") + "exit 3\n");
        // Here the OS update carries its own package, with no supersededBy.
        zip(update("ptf/2.0.0.0-STG-SSTN-OS-" + osVersion(), "version=2.0").resolve("mcp.zip"), "install.sh", installer("mcp"));
        Path efix = update("ptf/2.0.0.0-STG-SSTN-EFIX-7.6.0.3", "version=3");
        // An extra file in the efix update, beside install.zip.
        Files.writeString(efix.resolve("a.txt"), "a");
        zip(efix.resolve("install.zip"), "install.sh", installer("efix"));
        // The efix download can't write install.zip, over either transport.
        Files.createDirectories(DOWNLOADS.resolve("efix/install.zip/x"));
        zip(update("ptf/0.0.0.0-STG-SSTN-PATCH-2.11.0", "version=0.0.0.2").resolve("patch.zip"), "install.sh",
                installer("patch"));

        String out = ApplianceTest.run("update", "versions");

        // There is no efix line and no control call, so the failed download stopped efix before
        // TADDM was stopped.
        assertEquals(String.join("\n", "dscli " + DOWNLOADS.resolve("DSCLI") + " 7.9.1",
                "mcp " + DOWNLOADS.resolve("mcp") + " 1.0", "patch " + DOWNLOADS.resolve("patch") + " 0.0.0.1", ""),
                Files.readString(LOG));
        assertAudit("ERROR labelAuditUpdateInstallDscliFailed (", "OK labelAuditUpdateInstallMcpSuccess [2.0]",
                "ERROR labelAuditUpdateInstallEfixFailed", "OK labelAuditUpdateInstallPatchSuccess [0.0.0.2]",
                "ERROR labelAuditUpdateInstallApplianceFailed [2.11.0.3]");
        // Only COMP is left; every other download folder, including the failed efix one, is
        // removed.
        assertArrayEquals(new String[] { "COMP" }, DOWNLOADS.toFile().list(), "downloads cleaned");
        assertTrue(out.contains("DscliVersion: null\n") && out.contains("EfixVersion: null\n"), out);
        assertTrue(out.contains("FullApplicationVersion: 2.11.0.1\n"), "not stored:\n" + out);
        assertTrue(out.contains("restart requested by System"), out);

        // the efix downloads, but its installer fails: TADDM is started again
        UpdateRepository.delete(DOWNLOADS.resolve("efix"));
        // install.zip can now be written, and this efix installer exits 1.
        zip(efix.resolve("install.zip"), "install.sh", installer("efix") + "exit 1\n");
        Files.writeString(LOG, "");

        ApplianceTest.run("update");

        // DSCLI is retried, while mcp and patch are not rerun; TADDM is started and checked again
        // after the failed efix.
        assertEquals(String.join("\n", "dscli " + DOWNLOADS.resolve("DSCLI") + " 7.9.1", "control stop",
                "efix /tmp/efixBackup-M-D-YYYY", "control start", "control status", ""),
                Files.readString(LOG).replaceAll("efixBackup-\\d{1,2}-\\d{1,2}-\\d{4}", "efixBackup-M-D-YYYY"));
    }

    @Test
    void autoUpdateStoresTheApplianceVersionAndAVrmChangeSkipsThePatch() throws Exception {
        // With no config lines no update_config.properties exists, so the first launcher call runs
        // the System Auto update.
        appliance();
        taddm();
        components("2.11.0.3");
        zip(update("ptf/2.0.0.0-STG-SSTN-SENSORS-7.6.0.3", "version=2.11.0.2").resolve("sensors.zip"),
                "com.ibm.servicestation.taddm.sensors_2.jar", "jar 2");
        zip(update("ptf/2.0.0.0-STG-SSTN-OS-" + osVersion(), "version=2.0").resolve("mcp.zip"), "install.sh", installer("mcp"));
        zip(update("ptf/0.0.0.0-STG-SSTN-PATCH-2.11.0", "version=0.0.0.2").resolve("patch.zip"), "install.sh",
                installer("patch"));

        // The update at the first start, with no update properties stored yet
        String out = ApplianceTest.run("versions");

        // Calling only versions still runs the auto update at first start.
        assertTrue(out.contains("update job ended: System Auto: Status OK") && out.contains("restart requested by System"), out);
        assertTrue(out.contains("FullApplicationVersion: 2.11.0.3\n") && out.contains("PatchLevel: 0.0.0.2\n")
                && out.contains("SensorVersion: 2.11.0.2\n"), out);
        // The flag is stored once the auto update completes.
        assertEquals("true", config().getProperty("com.ibm.servicestation.autoUpdateComplete"));
        assertAudit("OK labelAuditUpdateInstallApplianceSuccess [2.11.0.3]");

        components("2.12.0.0");
        zip(update("ptf/2.0.0.0-STG-SSTN-OS-" + osVersion(), "version=3.0").resolve("mcp.zip"), "install.sh", installer("mcp"));
        // Only the version is raised; no new patch.zip is written.
        update("ptf/0.0.0.0-STG-SSTN-PATCH-2.11.0", "version=0.0.0.4");
        Files.writeString(LOG, "");

        // update runs twice with versions in between, so the second update can be checked to find
        // nothing to do.
        out = ApplianceTest.run("update", "versions", "update");

        // mcp runs with the stored 2.0 as its version argument, and no patch installer runs.
        assertEquals("mcp " + DOWNLOADS.resolve("mcp") + " 2.0\n", Files.readString(LOG), "no patch");
        // After the VRM change PatchLevel reads 0.0.0.0.
        assertTrue(out.contains("FullApplicationVersion: 2.12.0.0\n") && out.contains("PatchLevel: 0.0.0.0\n"), out);
        // A string with one match splits into two parts, so the part count minus one is the number
        // of restart requests.
        assertEquals(1, out.split("restart requested by").length - 1, "a restart after the first update only:\n" + out);
        // autoUpdateComplete was already stored, so no System Auto run happens.
        assertFalse(out.contains("update job ended: System Auto"), "the auto update completed:\n" + out);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * A fresh appliance (application 2.11.0, empty update repository, no TADDM) with these stored
     * update_config properties (key=value, keys without "com.ibm.servicestation.").
     */
    private static void appliance(String... config) throws Exception {
        // Removes all earlier state, LOG included; taddm() creates LOG again.
        Appliance.deleteTree(SS);
        Appliance.deleteTree(Path.of("/opt/ibm/taddm"));
        Appliance.deleteTree(Path.of("/opt/ibm/dscli"));
        Files.deleteIfExists(LOG);
        UpdateRepository.reset();
        Files.createDirectories(ApplianceTest.PLUGINS_TSA);
        Files.writeString(ApplianceTest.PLUGINS_TSA.resolve("com.ibm.servicestation.feature_2.11.0.jar"), "");
        // Without config lines no file is written, so the first launcher call finds no stored
        // update properties.
        if (config.length > 0) {
            Files.createDirectories(CONFIG.getParent());
            // Prefixes each entry: ("autoUpdateComplete=true", "mcpVersion=1.0") writes
            // com.ibm.servicestation.autoUpdateComplete=true and
            // com.ibm.servicestation.mcpVersion=1.0 on two lines.
            Files.writeString(CONFIG, "com.ibm.servicestation." + String.join("\ncom.ibm.servicestation.", config) + "\n");
        }
    }

    /** TADDM 7.6.0.3 with sensors 2.11.0.1, a control script and the user taddmusr. */
    private static void taddm() throws Exception {
        Files.createDirectories(PLUGINS);
        Files.createDirectories(DIST.resolve("etc"));
        Files.writeString(DIST.resolve("etc/collation.properties"), "com.collation.version=7.6.0.3\n");
        Files.writeString(DIST.resolve("etc/sstation_sensor.properties"), "com.ibm.servicestation.sensor.vrm=2.11.0.1\n");
        Files.createDirectories(DIST.resolve("bin"));
        // Logs "control stop", "control start" and so on, which bracket the efix line in the
        // expected LOG.
        Files.writeString(DIST.resolve("bin/control"), "#!/bin/sh\necho \"control $1\" >> " + LOG + "\n");
        // LOG is made world-writable so installers run as other users can append, and taddmusr
        // gets an owned home folder.
        sh("chmod 755 " + DIST.resolve("bin/control") + " && touch " + LOG + " && chmod 666 " + LOG
                + " && (id taddmusr || useradd -m taddmusr) && mkdir -p /home/taddmusr && chown taddmusr /home/taddmusr");
    }

    /** The component update, for this appliance VRMF. */
    private static void components(String vrmf) throws Exception {
        // Holds only the vrm and no component entries, so it sets the appliance version without
        // listing any product.
        Files.writeString(update("ptf/1.2.1.0-STG-SSTN-COMP", "version=" + vrmf).resolve("SScomponents.xml"),
                "<SScomponents><vrm>" + vrmf + "</vrm></SScomponents>");
    }

    /** An install script that logs its name and arguments. */
    private static String installer(String name) {
        // For example, installer("mcp") run with "/x 1.0" appends "mcp /x 1.0" to LOG.
        return "#!/bin/sh\necho \"" + name + " $*\" >> " + LOG + "\n";
    }

    /** VERSION_ID of /etc/os-release, which names the MCP update. */
    private static String osVersion() throws Exception {
        // os-release lines are key=value, so Properties can read them.
        Properties os = new Properties();
        os.load(new StringReader(Files.readString(Path.of("/etc/os-release"))));
        // Strips the quotes, e.g. VERSION_ID="9.2" gives 9.2; a missing key gives the text null.
        return String.valueOf(os.getProperty("VERSION_ID")).replace("\"", "");
    }

    private static void sh(String command) throws Exception {
        // Output goes straight to the test console, and only the exit code is checked.
        Process p = new ProcessBuilder("/bin/sh", "-c", command).inheritIO().start();
        assertEquals(0, p.waitFor(), command);
    }

    private static Properties config() throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(Files.readString(CONFIG)));
        return p;
    }

    private static void assertAudit(String... records) throws Exception {
        String audit = Files.readString(AUDIT);
        for (String r : records) {
            // The leading space anchors each record after a separator; records are checked one by
            // one, and their order is not checked.
            assertTrue(audit.contains(" " + r), r + " in:\n" + audit);
        }
    }
}
