/*
 * Runs end-to-end installs of the products named in a component update and checks what each one
 * leaves behind. Each test first calls appliance() to wipe earlier state. It then builds fake
 * installed products and update packages with taddm, liberty, smcli, xcli and db2, each of which
 * returns the XML of its component entry. update() wraps those entries into SScomponents.xml, runs
 * the launcher's update and versions calls and returns their output. The test checks that output
 * together with the EVENTS log, the audit log and the files on disk; because all tests share fixed
 * system paths, each relies on appliance() deleting them first.
 */
package com.ibm.servicestation.appliance;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.servicestation.update.UpdateRepository;
import com.ibm.servicestation.utils.EncryptionHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Installs of the components that the component update lists (TADDM, WebSphere Liberty, SMCLI,
 * XCLI, DB2), run by the launcher's update call. Installers and install commands are small
 * scripts; the SMCLI packages are rpm files built here and installed by the machine's rpm.
 */
class ComponentInstallTest {

    static final Path SS = ApplianceTest.SS;
    static final Path WS = SS.resolve("workspace");
    /**
     * The launcher's update configuration: appliance() rewrites it, and the Liberty test reads it
     * back for the web identity password.
     */
    static final Path CONFIG = WS.resolve(".metadata/.plugins/com.ibm.servicestation.update.lwi/update_config.properties");
    static final Path TADDM = Path.of("/opt/ibm/taddm");
    /**
     * Shared log that the fake TADDM scripts and the TADDM installer each append one line to.
     * events() matches its whole content against one regex, so the line order is the call order.
     */
    static final Path EVENTS = TADDM.resolve("events.log");
    static final Path LIBERTY = SS.resolve("liberty");
    /**
     * Folder below which component packages are unpacked; the Liberty commands and the expected
     * DB2 working folder are given relative to it.
     */
    static final Path DOWNLOADS = WS.resolve("ecc/downloads");
    static final Path XIVGUI = Path.of("/opt/XIVGUI");

    /** The backup and stop of TADDM that come first; the backup folder is group 1. */
    static final String BACKUP = "authconfig -u administrator -p s3cret -o -d -f (/home/taddmusr/upgrade/\\d+)/credentials.bin\n"
            + "control stop taddmusr\n";
    /**
     * Start of each installer line; the script appends the pass number and "backup N". N is the
     * count of etc/collation entries in TADDMdist.tar.gz, so "1 backup 1" means pass 1 ran while
     * the backup archive held collation.properties.
     */
    static final String INSTALL = "install /opt/ibm/taddm -i SILENT -DLICENSE_ACCEPTED=true pass ";
    /**
     * Lines that control logs when TADDM is started and its status checked, each ending with the
     * user the script ran as.
     */
    static final String START = "control start taddmusr\ncontrol status taddmusr\n";

    /**
     * Two updates: the first stops before any install because the credential export fails, and the
     * second needs two installer passes because the files fail on pass 1.
     */
    @Test
    void taddmIsUpgraded() throws Exception {
        appliance();
        UpdateRepository.reset("failingTransports=DDPS"); // the downloads take the HTTPS retry
        // The credentials can't be saved: no backup, so TADDM is neither stopped nor upgraded.
        String failed = taddm("f=SUCCESS");
        // Must come after taddm(), which writes the working authconfig.sh; this one only logs its
        // call and exits 1, so the credential export fails.
        script(TADDM.resolve("dist/bin/authconfig.sh"), "echo \"authconfig $*\" >> " + EVENTS + "\nexit 1");
        assertTrue(update(failed).contains("DiscmgrVersion: 7.3.0.5"));
        // The whole log must be this single export line, so neither control stop nor the installer
        // was called; the parentheses exist only because events() returns group 1.
        events("(authconfig -u administrator -p s3cret -o -d -f /home/taddmusr/upgrade/\\d+/credentials.bin\n)", "");
        assertTrue(audit().contains("ERROR labelAuditUpdateInstallTaddmFailed"), audit());

        // The files fail on the first pass only.
        String output = update(taddm("f=FAILED; [ $n = 1 ] || f=SUCCESS"));

        // Pass 2 set f=SUCCESS, so the installer edited collation.properties, which versions now
        // reports.
        assertTrue(output.contains("DiscmgrVersion: 7.3.0.6"), output);
        // The backup folder is captured from the export line. Both passes found
        // collation.properties in the backup archive, and TADDM is started and checked once, after
        // the second pass.
        Path backup = Path.of(events(BACKUP + INSTALL + "1 backup 1\n" + INSTALL + "2 backup 1\n" + START, output));
        // "dump" is what the default authconfig.sh writes to its eighth argument, the -f path,
        // when its fifth argument is -o.
        assertEquals("dump\n", Files.readString(backup.resolve("credentials.bin")));
        assertTrue(Files.exists(backup.resolve("TADDMSec.properties")));
        // After a successful install the backup archive is gone, while the credentials folder is
        // kept.
        assertFalse(Files.exists(Path.of("/home/taddmusr/upgrade/TADDMdist.tar.gz")));
        // The two installLogs files and the taddm_stderr.log that the installer writes next to
        // itself end up in dist/log; upgrade.status, also in installLogs, is not expected there.
        assertEquals(List.of("taddm_7.3.0.6_install.log", "taddm_7.3.0.6_install_msg.log", "taddm_stderr.log"),
                files(TADDM.resolve("dist/log")));
        assertTrue(audit().contains("OK labelAuditUpdateInstallTaddmSuccess [7.3.0.6]"), audit());
    }

    /**
     * Database status FAILED with files SUCCESS makes the update recreate the database, migrate
     * and restore the credentials. The first run fails at the restore, and the second completes.
     */
    @Test
    void taddmDatabaseRecreated() throws Exception {
        appliance();
        // Takes two minutes more: UpdateTADDM waits 60 s after recreating the database.
        // The credentials can't be restored: the install fails, with no second pass.
        String failed = taddm("d=FAILED f=SUCCESS");
        // Still writes the dump on export ($5 is -o) but exits 1 on any other call, so the -m
        // restore fails.
        script(TADDM.resolve("dist/bin/authconfig.sh"), "echo \"authconfig $*\" >> " + EVENTS
                + "\nif [ $5 = -o ]; then echo dump > $8; else exit 1; fi");
        update(failed);
        // Expected order: export and stop, one install pass, stop, then make_db2_db as db2inst1
        // with the argument taddm, start and status, migration from 7.2.1 as taddmusr, and the
        // restore. \1 requires the restore to use the same backup folder as the export, and
        // nothing may follow the failed restore. make_db2_db.sh has CRs and no execute bit, yet
        // its line is expected.
        events(BACKUP + INSTALL + "1 backup 1\ncontrol stop taddmusr\nmake_db2_db taddm db2inst1\n" + START
                + "migration -e -bv 7.2.1 taddmusr\nauthconfig -u administrator -p s3cret -m -f \\1/credentials.bin -k \\1/TADDMSec.properties\n", "");
        assertTrue(audit().contains("ERROR labelAuditUpdateInstallTaddmFailed"), audit());

        // taddm() rewrites authconfig.sh with the default, which exits 0 on the restore, and it
        // also resets EVENTS and the pass counter.
        String output = update(taddm("d=FAILED f=SUCCESS"));

        assertTrue(output.contains("DiscmgrVersion: 7.3.0.6"), output);
        // Same sequence as the failed run, except that the restore succeeds and TADDM is started
        // and checked a second time after it.
        events(BACKUP + INSTALL + "1 backup 1\ncontrol stop taddmusr\nmake_db2_db taddm db2inst1\n" + START
                + "migration -e -bv 7.2.1 taddmusr\n"
                + "authconfig -u administrator -p s3cret -m -f \\1/credentials.bin -k \\1/TADDMSec.properties\n" + START, output);
    }

    /**
     * The first run has an install-command entry whose commands are all stripped (the greedy regex
     * spans from the first cmd to the last), and the second run has the full list.
     */
    @Test
    void websphereLibertyIsUpdated() throws Exception {
        appliance();
        UpdateRepository.reset("failingTransports=DDPS"); // the downloads take the HTTPS retry
        // An install command entry without commands: nothing is installed, and the server stays as it is.
        update(liberty("true").replaceFirst("<cmd>.*</cmd>", ""));
        // Only regular files are listed, so this is exactly the tree liberty() set up.
        assertEquals(List.of("dev/api/old.jar", "lib/old.jar", "lib/versions/WebSphereApplicationServer.properties",
                "usr/servers/tsa/server.xml"), files(LIBERTY));

        String output = update(liberty("true"));

        assertTrue(output.contains("WebsphereLibertyVersion: 22.0.0.12"), output);
        // lib and dev come from the base zip, and lib/features comes from the repository script.
        // usr/servers keeps its tsa server.xml and does not get the base zip's defaultServer,
        // since the commands copy only wlp/lib and wlp/dev.
        assertEquals(List.of("dev/api/new.jar", "lib/features/f.esa", "lib/new.jar",
                "lib/versions/WebSphereApplicationServer.properties", "usr/servers/tsa/server.xml"), files(LIBERTY));
        assertTrue(audit().contains("OK labelAuditUpdateInstallWebsphereSuccess [22.0.0.12]"), audit());
        // The stored configuration must hold a webIdentityPassword entry and no
        // PLACEHOLDER_PASSWORD text.
        String config = Files.readString(CONFIG);
        assertTrue(config.contains("webIdentityPassword=") && !config.contains("PLACEHOLDER_PASSWORD"), config);
    }

    /**
     * smcli() installs SMCLI 11.60 through rpm first, so the update has to replace packages that
     * are already installed.
     */
    @Test
    void smcliIsUpdated() throws Exception {
        appliance();
        UpdateRepository.reset("failingTransports=DDPS"); // the downloads take the HTTPS retry
        String output = update(smcli());

        assertTrue(output.contains("SmcliVersion: 11.70"), output);
        // sort fixes the order; one line per package shows that only the 11.70 packages are
        // installed.
        assertEquals("SMclient-11.70-1.noarch\nSMesm-11.70-1.noarch\nSMruntime-11.70-1.noarch\n",
                sh("rpm -qa SMclient SMesm SMruntime | sort"));
        // Only the 11.70 marker files remain, so no 11.60 file is left under /opt/IBM_DS.
        assertEquals(List.of("SMclient/11.70", "SMesm/11.70", "SMruntime/11.70"), files(Path.of("/opt/IBM_DS")));
        // uniq collapses the two stat lines into one, so both folders must be owned by taddmusr as
        // user and group.
        assertEquals("taddmusr taddmusr\n", sh("stat -c '%U %G' /opt/IBM_DS /var/opt/SM | uniq"));
        // The 11.70 SMclient package installs /etc/init.d/SMmonitor, so its absence shows the
        // update removes that file afterwards.
        assertFalse(Files.exists(Path.of("/etc/init.d/SMmonitor")));
        assertTrue(audit().contains("OK labelAuditUpdateInstallSmcliSuccess [11.70]"), audit());
    }

    /**
     * The first run points the component at an image that is not a tar archive, and the second run
     * uses the shell installer.
     */
    @Test
    void xcliIsUpdated() throws Exception {
        appliance();
        UpdateRepository.reset("failingTransports=DDPS"); // the downloads take the HTTPS retry
        // A .tar.gz image that tar can't extract fails the install.
        write(UpdateRepository.update("ptf/XCLI-5.0.0", "version=5.0.0").resolve("xcli.tar.gz"), "not a tar");
        // xcli() has just set up XCLI 4.8.0, yet after the failed install the version is expected
        // to read null.
        assertTrue(update(xcli().replace("xcli.bin", "xcli.tar.gz")).contains("XcliVersion: null"));
        assertTrue(audit().contains("ERROR labelAuditUpdateInstallXcliFailed"), audit());

        String output = update(xcli());

        assertTrue(output.contains("XcliVersion: 5.0.0"), output);
        // The extra file xcli() put in XIVGUI is gone, so the install folder is replaced rather
        // than merged.
        assertEquals(List.of("installed", "properties/xiv-version.properties"), files(XIVGUI));
        // The installer writes CHOSEN_INSTALL_SET from the response file into this file.
        assertEquals("XCLI\n", Files.readString(XIVGUI.resolve("installed")));
        assertTrue(audit().contains("OK labelAuditUpdateInstallXcliSuccess [5.0.0]"), audit());
    }

    @Test
    void db2IsUpdated() throws Exception {
        appliance("com.ibm.servicestation.db2Version=11.5.7.0");
        // The script echoes the installSuccessString DBI1070I, so the output contains it.
        String output = update(db2("echo DBI1070I Program installFixPack completed successfully."));

        assertTrue(output.contains("DB2Version: 11.5.8.0"), output);
        // The script logs its arguments, its user and its folder. The update therefore ran it with
        // "-b /opt/ibm/db2/V11.5 -n", as db2inst1, from DB2/work below the downloads.
        assertEquals("-b /opt/ibm/db2/V11.5 -n db2inst1 " + DOWNLOADS.resolve("DB2/work") + "\n",
                Files.readString(Path.of("/home/db2inst1/fixpack.log")));
        assertTrue(audit().contains("OK labelAuditUpdateInstallDb2Success [11.5.8.0]"), audit());
    }

    /**
     * TADDM, Liberty and DB2 are set up to fail and XCLI to succeed; each failure must leave the
     * other components installed and its own version unchanged.
     */
    @Test
    void failedInstallsFailTheirComponentOnly() throws Exception {
        appliance("com.ibm.servicestation.db2Version=11.5.7.0");
        // f=FAILED holds on every pass, and the Liberty repository script and the DB2 script exit
        // 1 after their other work.
        String output = update(taddm("f=FAILED"), liberty("exit 1"), xcli(), db2("exit 1"));

        assertTrue(output.contains("XcliVersion: 5.0.0"), output);
        assertTrue(output.contains("DiscmgrVersion: 7.3.0.5"), output);
        assertTrue(output.contains("WebsphereLibertyVersion: 22.0.0.11"), output);
        assertTrue(output.contains("DB2Version: 11.5.7.0"), output);
        // three passes, and TADDM is left stopped
        events(BACKUP + INSTALL + "1 backup 1\n" + INSTALL + "2 backup 1\n" + INSTALL + "3 backup 1\n", output);
        // lib and dev restored, the servers as they are
        assertEquals(List.of("dev/api/old.jar", "lib/old.jar", "lib/versions/WebSphereApplicationServer.properties",
                "usr/servers/tsa/server.xml"), files(LIBERTY));
        String audit = audit();
        // Each failed component is logged with the exception class in parentheses.
        for (String component : List.of("Taddm", "Websphere", "Db2")) {
            assertTrue(audit.contains("ERROR labelAuditUpdateInstall" + component + "Failed (com.ibm.servicestation.update.UpdateException)"), audit);
        }
        assertTrue(audit.contains("OK labelAuditUpdateInstallXcliSuccess [5.0.0]"), audit);
        // Any failed component also fails the appliance record, even though XCLI succeeded.
        assertTrue(audit.contains("ERROR labelAuditUpdateInstallApplianceFailed"), audit);
        // The Liberty failure names the failed command line, and the DB2 failure gives the exit
        // code.
        assertTrue(output.contains("Command failed: sh " + DOWNLOADS.resolve("WEBSPHERE/repo/install.sh")), output);
        assertTrue(output.contains("DB2 install command failed (rc 1)"), output);
    }

    /**
     * TADDM 7.3.0.5 of taddmusr (control, authconfig and migration scripts that log to EVENTS),
     * and its update 7.3.0.6 whose installer writes the statuses d (database) and f (files) that
     * the shell code status sets for pass $n.
     */
    private static String taddm(String status) throws Exception {
        // Both users must exist, because the events record the user each script runs as and
        // make_db2_db is expected to run as db2inst1.
        user("taddmusr");
        user("db2inst1");
        Path dist = TADDM.resolve("dist");
        write(dist.resolve("etc/collation.properties"), "com.collation.version=7.3.0.5\n");
        write(dist.resolve("etc/TADDMSec.properties"), "sec=1\n");
        // The password is encrypted with this JVM's key; it decrypts to s3cret, which the
        // authconfig lines in BACKUP expect.
        write(dist.resolve("etc/tsaTaddmCredential.properties"),
                "com.ibm.servicestation.taddm.password=" + EncryptionHelper.encrypt("s3cret") + "\n");
        Files.createDirectories(dist.resolve("log"));
        Files.createDirectories(dist.resolve("osgi/plugins"));
        // Logs its first argument and its user, so the events show TADDM is stopped and started as
        // taddmusr.
        script(dist.resolve("bin/control"), "echo \"control $1 $(id -un)\" >> " + EVENTS);
        script(dist.resolve("bin/migration.sh"), "echo \"migration $* $(id -un)\" >> " + EVENTS);
        // Called as authconfig -u user -p password -o -d -f file, $5 is -o and $8 is the file, so
        // an export writes "dump" there; other calls only log and exit 0.
        script(dist.resolve("bin/authconfig.sh"), "echo \"authconfig $*\" >> " + EVENTS + "\nif [ $5 = -o ]; then echo dump > $8; fi");
        // with CRs, and not executable
        write(dist.resolve("support/bin/make_db2_db.sh"), "#!/bin/sh\r\necho \"make_db2_db $* $(id -un)\" >> " + EVENTS + "\r\n");
        // Empties the shared log, so events() sees only this run's calls.
        write(EVENTS, "");
        // The installer counts passes in this file, so deleting it makes the next run start at
        // pass 1.
        Files.deleteIfExists(TADDM.resolve("passes"));
        // Everything under TADDM belongs to taddmusr, and EVENTS is world-writable so that scripts
        // run as db2inst1 can append too.
        sh("chown -R taddmusr: " + TADDM + " && chmod 666 " + EVENTS);
        // For each pass n, the installer logs its arguments, n and the backup count, then writes
        // the two install logs and taddm_stderr.log. It sets d=SUCCESS before running status, so
        // status can override d and must set f; it writes both into upgrade.status and edits the
        // version only when f is SUCCESS. Example: "f=FAILED; [ $n = 1 ] || f=SUCCESS" gives
        // FAILED on pass 1 and SUCCESS on pass 2.
        UpdateRepository.zip(UpdateRepository.update("ptf/TADDM-7.3.0.6", "version=7.3.0.6").resolve("taddm.zip"),
                "7.3.0.6/fixpack/install.sh", "#!/bin/sh\nT=" + TADDM + "\nn=$(( $(cat $T/passes 2>/dev/null || echo 0) + 1 ))\necho $n > $T/passes\n"
                + "echo \"install $* pass $n backup $(tar tzf /home/taddmusr/upgrade/TADDMdist.tar.gz | grep -c etc/collation)\" >> $T/events.log\n"
                + "mkdir -p $T/installLogs\necho > $T/installLogs/taddm_7.3.0.6_install.log\necho > $T/installLogs/taddm_7.3.0.6_install_msg.log\n"
                + "echo > $(dirname $0)/taddm_stderr.log\nd=SUCCESS\n" + status + "\n"
                + "printf 'UPGRADE_DB_STATUS=%s\\nUPGRADE_FILES_STATUS=%s\\n' $d $f > $T/installLogs/upgrade.status\n"
                + "if [ $f = SUCCESS ]; then sed -i s/7.3.0.5/7.3.0.6/ $T/dist/etc/collation.properties; fi\n");
        return component("TADDM", "7.3.0.6", "TADDM-7.3.0.6", "<appliesToVersionPrefix>7.3</appliesToVersionPrefix>",
                file("taddm_zip", "taddm.zip"), file("taddm_install_cmd", "/fixpack/install.sh"),
                file("taddm_install_log", TADDM + "/installLogs/upgrade.status"), file("taddm_zip_parent_dir", "/7.3.0.6"));
    }

    /** WebSphere Liberty 22.0.0.11 and its update 22.0.0.12 (base and repository), whose repository script ends with last. */
    private static String liberty(String last) throws Exception {
        // The version file that versions reads; the same path under wlp/ in the base zip carries
        // 22.0.0.12.
        String versions = "lib/versions/WebSphereApplicationServer.properties";
        write(LIBERTY.resolve(versions), "com.ibm.websphere.productVersion=22.0.0.11\n");
        write(LIBERTY.resolve("lib/old.jar"), "");
        write(LIBERTY.resolve("dev/api/old.jar"), "");
        write(LIBERTY.resolve("usr/servers/tsa/server.xml"), "<server/>");
        // zip takes alternating entry names and contents after the target path.
        UpdateRepository.zip(UpdateRepository.update("ptf/LIBERTY-BASE", "version=22.0.0.12").resolve("wlp-base.zip"),
                "wlp/" + versions, "com.ibm.websphere.productVersion=22.0.0.12\n", "wlp/lib/new.jar", "",
                "wlp/dev/api/new.jar", "", "wlp/usr/servers/defaultServer/server.xml", "");
        // The repository script copies the features folder beside it into LIBERTY/lib and then
        // runs last, whose exit status becomes the script's.
        UpdateRepository.zip(UpdateRepository.update("ptf/LIBERTY-REPO", "version=22.0.0.12").resolve("wlp-repo.zip"),
                "repo/features/f.esa", "", "repo/install.sh", "cp -r $(dirname $0)/features " + LIBERTY + "/lib\n" + last + "\n");
        // The commands below expect both zips unpacked in this folder.
        Path dir = DOWNLOADS.resolve("WEBSPHERE");
        // updateId2 adds the second package. The install-command entry has no file name, only
        // commands: it replaces lib and dev from the unpacked base, then runs the repository
        // script.
        return component("WebSphere Liberty", "22.0.0.12", "LIBERTY-BASE", "<updateId2>LIBERTY-REPO</updateId2>",
                file("webprofile_zip", "wlp-base.zip"), file("webrepo_zip", "wlp-repo.zip"),
                file("websphere_install_cmd", null, "delete " + LIBERTY + "/lib", "copy " + dir + "/wlp/lib " + LIBERTY + "/lib",
                        "delete " + LIBERTY + "/dev", "copy " + dir + "/wlp/dev " + LIBERTY + "/dev", "sh " + dir + "/repo/install.sh"));
    }

    /** SMCLI 11.60 installed from rpm files, and its update 11.70: a tar of three rpm files. */
    private static String smcli() throws Exception {
        user("taddmusr");
        // rpmbuild uses this temporary folder as _topdir, and it is deleted once the tar is made.
        Path build = Files.createTempDirectory("smcli");
        Files.createDirectories(Path.of("/var/opt/SM"));
        // Removes any SM packages left by an earlier run; "; true" keeps the exit status 0 when
        // none are installed.
        sh("for p in SMclient SMesm SMruntime; do rpm -e --nodeps $p; done; true");
        for (String version : List.of("11.60", "11.70")) {
            for (String name : List.of("SMclient", "SMesm", "SMruntime")) {
                // the new client brings the SMmonitor service
                String monitor = name.equals("SMclient") && version.equals("11.70") ? "/etc/init.d/SMmonitor" : "";
                // Writes a minimal spec per package that owns /opt/IBM_DS/name with a marker file
                // named after the version. When monitor is empty, touch gets the buildroot folder
                // itself and %files gets an empty line.
                write(build.resolve(name + ".spec"), "Name: " + name + "\nVersion: " + version + "\nRelease: 1\nSummary: " + name
                        + "\nLicense: none\nBuildArch: noarch\n%description\n" + name + "\n%install\n"
                        + "mkdir -p %{buildroot}/opt/IBM_DS/" + name + " %{buildroot}/etc/init.d\ntouch %{buildroot}/opt/IBM_DS/" + name + "/" + version
                        + " %{buildroot}" + monitor + "\n%files\n/opt/IBM_DS/" + name + "\n" + monitor + "\n");
                // With _rpmdir and _build_name_fmt (%% gives a literal %), each package lands flat
                // in SMIA, e.g. SMIA/SMclient-11.70.rpm.
                sh("rpmbuild -bb --quiet --define '_topdir " + build + "' --define '_rpmdir " + build + "/SMIA' --define '_build_name_fmt %%{NAME}-%%{VERSION}.rpm' "
                        + build + "/" + name + ".spec");
            }
            if (version.equals("11.60")) {
                // Installs all three 11.60 packages in one rpm call and deletes their files, so
                // the SMIA folder tarred later holds only the 11.70 packages.
                sh("cd " + build + "/SMIA && rpm -i SMruntime-11.60.rpm SMesm-11.60.rpm SMclient-11.60.rpm && rm *");
            }
        }
        Path dir = UpdateRepository.update("ptf/SMCLI-11.70", "version=11.70");
        // The tar holds the SMIA folder itself, matching the SMIA/ prefixes in the rpm file
        // entries.
        sh("tar czf " + dir + "/SMIA-LINUX-11.70.tar.gz -C " + build + " SMIA && rm -r " + build);
        return component("Storage Manager CLI", "11.70", "SMCLI-11.70", file("smcli_tar", "SMIA-LINUX-11.70.tar.gz"),
                file("smcli_client_rpm", "SMIA/SMclient-11.70.rpm"), file("smcli_esm_rpm", "/SMIA/SMesm-11.70.rpm"),
                file("smcli_runtime_rpm", "/SMIA/SMruntime-11.70.rpm"));
    }

    /** XCLI 4.8.0 and its update 5.0.0: an installer that installs what its response file says. */
    private static String xcli() throws Exception {
        // The 4.8.0 version file, plus an extra file that the update is expected not to keep.
        write(XIVGUI.resolve("properties/xiv-version.properties"), "version=4.8.0\n");
        write(XIVGUI.resolve("old"), "");
        // The installer exits 2 unless called as "-i silent -f response" and sources the response
        // file given as $4. It exits 3 unless LICENSE_ACCEPTED is TRUE, then installs into
        // USER_INSTALL_DIR.
        write(UpdateRepository.update("ptf/XCLI-5.0.0", "version=5.0.0").resolve("xcli.bin"),
                "#!/bin/sh\n[ \"$1 $2 $3\" = '-i silent -f' ] || exit 2\n. $4\n[ $LICENSE_ACCEPTED = TRUE ] || exit 3\n"
                + "mkdir -p $USER_INSTALL_DIR/properties\necho version=5.0.0 > $USER_INSTALL_DIR/properties/xiv-version.properties\n"
                + "echo $CHOSEN_INSTALL_SET > $USER_INSTALL_DIR/installed\n");
        return component("XIV Storage Manager CLI", "5.0.0", "XCLI-5.0.0", file("xcli_payload", "xcli.bin"));
    }

    /** The DB2 update 11.5.8.0, whose install script ends with last. */
    private static String db2(String last) throws Exception {
        user("db2inst1");
        // The script overwrites fixpack.log with its arguments, user and working folder, then runs
        // last.
        UpdateRepository.zip(UpdateRepository.update("ptf/DB2-11.5.8.0", "version=11.5.8.0").resolve("db2fp.zip"),
                "installFixPack.sh", "echo \"$* $(id -un) $(pwd)\" > /home/db2inst1/fixpack.log\n" + last + "\n");
        return component("DB2", "11.5.8.0", "DB2-11.5.8.0", "<appliesToVersionPrefix>11.5</appliesToVersionPrefix>",
                "<installSuccessString>DBI1070I</installSuccessString>", file("db2_zip", "db2fp.zip"),
                file("db2_install_cmd", null, "sh ./installFixPack.sh -b /opt/ibm/db2/V11.5 -n"));
    }

    /**
     * A fresh appliance 2.11.0 whose auto update is complete, with these update_config.properties
     * lines, and an empty update repository. The encryption key is kept: this JVM holds it.
     */
    private static void appliance(String... config) throws Exception {
        // Clears product folders and logs left by earlier tests, including make_db2_db.sh in
        // db2inst1's home.
        for (Path p : List.of(TADDM, XIVGUI, Path.of("/opt/IBM_DS"), Path.of("/var/opt/SM"), Path.of("/home/taddmusr/upgrade"),
                Path.of("/home/db2inst1/fixpack.log"), Path.of("/home/db2inst1/make_db2_db.sh"))) {
            UpdateRepository.delete(p);
        }
        // Creating WS also creates SS, so both Files.list calls below find an existing folder.
        Files.createDirectories(WS);
        for (Path dir : List.of(SS, WS)) {
            try (Stream<Path> s = Files.list(dir)) {
                // Keeps WS, which is listed as a child of SS, and any entry named exactly
                // .keystore, since Path.endsWith compares whole name elements.
                for (Path p : s.filter(p -> !p.equals(WS) && !p.endsWith(".keystore")).toList()) {
                    UpdateRepository.delete(p);
                }
            }
        }
        UpdateRepository.reset();
        Files.createDirectories(ApplianceTest.PLUGINS_TSA);
        // The installed feature jar, named Appliance.FEATURE_2.11.0.jar, holding only an empty
        // manifest.
        new JarOutputStream(Files.newOutputStream(ApplianceTest.PLUGINS_TSA.resolve(Appliance.FEATURE + "_2.11.0.jar")),
                new Manifest()).close();
        write(CONFIG, "com.ibm.servicestation.autoUpdateComplete=true\n" + String.join("\n", config) + "\n");
    }

    /** Puts the component update with these components into the repository, runs update and versions. */
    private static String update(String... components) throws Exception {
        UpdateRepository.zip(UpdateRepository.update("ptf/1.2.1.0-STG-SSTN-COMP", "version=2.11.0.1").resolve("components.zip"),
                "SScomponents.xml", "<SScomponents><date>2026-06-01T12:00:00</date><vrm>2.11.0.1</vrm>"
                        + String.join("\n", components) + "</SScomponents>");
        // versions runs after update, so the version lines show the state after the install.
        return ApplianceTest.run("update", "versions");
    }

    /**
     * more is appended verbatim after the fixed fields, so it can hold extra elements such as
     * appliesToVersionPrefix as well as file entries.
     */
    private static String component(String name, String version, String updateId, String... more) {
        return "<component><name>" + name + "</name><productName>ibm/Other software/Service Station</productName><version>"
                + version + "</version><updateId>" + updateId + "</updateId><minAppVersion>2.11.0</minAppVersion>"
                + "<minAppInteroperateVersion>2.11.0</minAppInteroperateVersion>" + String.join("", more) + "</component>";
    }

    private static String file(String id, String name, String... cmds) {
        return "<file><id>" + id + "</id>" + (name == null ? "" : "<name>" + name + "</name>")
                + Stream.of(cmds).map(c -> "<cmd>" + c + "</cmd>").collect(Collectors.joining()) + "</file>";
    }

    /** The files below dir, relative, sorted. */
    private static List<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir)) {
            // Only regular files are kept, so empty folders don't show; paths are relative, e.g.
            // "lib/old.jar", and sorted as strings.
            return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted().toList();
        }
    }

    /** Checks that the TADDM events match regex; returns its group 1. */
    private static String events(String regex, String output) throws Exception {
        // matches() needs the entire log to match, so any extra or missing line fails.
        Matcher m = Pattern.compile(regex).matcher(Files.readString(EVENTS));
        // The failure message carries both the launcher output and the log itself.
        assertTrue(m.matches(), output + Files.readString(EVENTS));
        // Every regex passed in must define a group 1.
        return m.group(1);
    }

    private static String audit() throws Exception {
        return Files.readString(WS.resolve("audit/audit.log"));
    }

    /** The user with its own home folder (fresh inside a test namespace). */
    private static void user(String name) throws Exception {
        // Creates the user only when id fails; the home folder is made and given to the user and
        // its login group either way.
        sh("id " + name + " >/dev/null 2>&1 || useradd -m " + name + "; mkdir -p /home/" + name + " && chown " + name + ": /home/" + name);
    }

    private static Path write(Path file, String text) throws Exception {
        // Creates the parent folders first, and returns the written path so script() can set its
        // permissions.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static void script(Path file, String body) throws Exception {
        // Adds the shebang and sets rwxr-xr-x, so the file can run as any user.
        Files.setPosixFilePermissions(write(file, "#!/bin/sh\n" + body + "\n"), PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /** Runs the command line with sh, checks it ends with 0, returns its output. */
    static String sh(String command) throws Exception {
        // stderr is merged into stdout, so both the failure message and the returned text include
        // it.
        Process p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), command + ":\n" + out);
        return out;
    }
}
