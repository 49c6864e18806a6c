/*
 * Runs the Appliance launcher in a separate JVM with a plug-in jar built from the compiled
 * classes, and checks what it prints after the test lays out files under /opt/ibm/servicestation.
 * run builds the java command, captures all output in a temporary log, and fails unless the child
 * exits 0 within five minutes. pluginJar builds the jar on its first call and caches it; run hands
 * its path to the child as the appliance.plugin system property. freshAppliance wipes the tree and
 * writes an empty feature jar whose file name carries the application version, so each test starts
 * from the same layout.
 */
package com.ibm.servicestation.appliance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Starts the appliance stand-in (Appliance) in its own JVM with the plug-in, as the tests that use
 * it as their host do (tests run as root: it lays out /opt/ibm/servicestation).
 */
class ApplianceTest {

    /**
     * Root of every appliance file the tests write; freshAppliance deletes it entirely before each
     * layout.
     */
    static final Path SS = Path.of("/opt/ibm/servicestation");
    static final Path PLUGINS_TSA = SS.resolve("tsa.war/WEB-INF/eclipse/plugins-tsa");

    /**
     * Null until the first pluginJar call, then reused by every run in this JVM.
     */
    private static Path pluginJar;

    /**
     * Runs the launcher with these arguments (the call and its product) in a new JVM on this class
     * path, checks it exits 0 within 5 minutes, and returns what it printed (output and errors).
     */
    static String run(String... args) throws Exception {
        // The child reuses this JVM's java binary and class path, so Appliance and its
        // dependencies resolve the same way; the plug-in reaches it only through the system
        // property.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dappliance.plugin=" + pluginJar(),
                Appliance.class.getName()));
        // Arguments follow the main class name, so run("versions") ends the command with
        // "versions" and run() passes none.
        command.addAll(List.of(args));
        // A file rather than a pipe is used, so the child cannot block on a full pipe while this
        // thread waits without reading.
        File log = File.createTempFile("appliance", ".log");
        log.deleteOnExit();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = process.waitFor(5, TimeUnit.MINUTES);
        if (!ended) {
            // On timeout the child is killed and awaited, so it does not outlive the test and the
            // log is complete before it is read.
            process.destroyForcibly().waitFor();
        }
        // Read before any assertion so each failure message carries everything the child printed.
        String output = Files.readString(log.toPath());
        assertTrue(ended, "the appliance did not end within 5 minutes:\n" + output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /**
     * The plug-in jar, made once from target/classes and its manifest: the tests run before the
     * package phase builds target/com.ibm.servicestation.update.lwi_*.jar.
     */
    static synchronized Path pluginJar() throws Exception {
        if (pluginJar == null) {
            // Location Appliance was loaded from, which must be a folder that also holds
            // META-INF/MANIFEST.MF.
            Path classes = Path.of(Appliance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Manifest manifest;
            try (InputStream in = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"))) {
                manifest = new Manifest(in);
            }
            Path jar = classes.resolveSibling("appliance-test").resolve(Appliance.PLUGIN + "_"
                    + manifest.getMainAttributes().getValue("Bundle-Version") + ".jar");
            Files.createDirectories(jar.getParent());
            // This constructor writes the manifest as an entry itself, so copying MANIFEST.MF
            // again below would throw a duplicate-entry ZipException.
            try (OutputStream file = Files.newOutputStream(jar);
                    JarOutputStream out = new JarOutputStream(file, manifest);
                    Stream<Path> files = Files.walk(classes)) {
                // Iterating the stream with a for loop lets the IOException of Files.copy
                // propagate, which a forEach lambda could not throw.
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Jar entry names must use '/' whatever the platform separator is.
                    String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
                    // Launcher classes are left out, so the child loads them only from its class
                    // path and not from the plug-in.
                    if (!name.equals("META-INF/MANIFEST.MF") && !name.startsWith("com/ibm/servicestation/appliance/")) {
                        out.putNextEntry(new JarEntry(name));
                        Files.copy(f, out);
                        out.closeEntry();
                    }
                }
            }
            // Set only after the jar is written and closed; if building throws, the field stays
            // null and the next call builds again.
            pluginJar = jar;
        }
        return pluginJar;
    }

    /**
     * Plug-in state folder where update_config.properties is written.
     */
    static final Path STATE = SS.resolve("workspace/.metadata/.plugins/" + Appliance.PLUGIN);
    /**
     * Folder where the first test expects the launcher to leave a symbolic link to the plug-in
     * jar.
     */
    static final Path LINKS = SS.resolve("tsa.war/WEB-INF/eclipse/plugins");

    /** A fresh appliance with the application feature of that version installed. */
    static void freshAppliance(String featureVersion) throws Exception {
        Appliance.deleteTree(SS);
        // Only the file name matters: version "2.11.0" gives FEATURE_2.11.0.jar, reported as
        // ApplicationVersion: 2.11.0.
        write(PLUGINS_TSA.resolve(Appliance.FEATURE + "_" + featureVersion + ".jar"), "");
    }

    /**
     * Creates missing parents, overwrites an existing file, and returns the path so callers can
     * keep it.
     */
    static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void versionsAnswerFromWhatIsInstalled() throws Exception {
        freshAppliance("2.11.0");
        Files.createDirectories(Path.of("/opt/ibm/taddm/dist/osgi/plugins"));
        write(Path.of("/opt/ibm/taddm/dist/etc/collation.properties"), "com.collation.version=7.3.0.5\n");
        write(Path.of("/opt/ibm/taddm/dist/etc/sstation_sensor.properties"),
                "com.ibm.servicestation.sensor.vrm=2.11.0.3\ncom.ibm.servicestation.mdc.vrm=1.4\n");
        write(Path.of("/opt/XIVGUI/properties/xiv-version.properties"), "version=4.8.0\n");
        write(Path.of("/opt/ibm/dscli/_uninst/installvariables.properties"), "PRODUCT_VERSION_NUMBER=7.9.30\n");
        write(SS.resolve("liberty/lib/versions/WebSphereApplicationServer.properties"),
                "com.ibm.websphere.productVersion=22.0.0.12\n");
        write(STATE.resolve("update_config.properties"), "com.ibm.servicestation.mcpVersion=2.1\n"
                + "com.ibm.servicestation.efixVersion=3\ncom.ibm.servicestation.patchLevel=2.11.0.3.1\n"
                + "com.ibm.servicestation.db2Version=11.5.8.0\ncom.ibm.servicestation.autoUpdateComplete=true\n");
        ComponentInstallTest.sh("rpm -e --nodeps SMclient; true");  // an earlier SMCLI install test leaves it

        // Each expected text must be a whole output line; SmcliVersion is null because the package
        // was removed just above.
        List<String> lines = run("versions").lines().toList();
        for (String line : new String[]{ "ApplicationVersion: 2.11.0", "FullApplicationVersion: 2.11.0.3",
                "DiscmgrVersion: 7.3.0.5", "SensorVersion: 2.11.0.3", "MdcVersion: 1.4", "XcliVersion: 4.8.0",
                "DscliVersion: 7.9.30", "WebsphereLibertyVersion: 22.0.0.12", "McpUpdateVersion: 2.1",
                "EfixVersion: 3", "PatchLevel: 2.11.0.3.1", "DB2Version: 11.5.8.0", "SmcliVersion: null" }) {
            assertTrue(lines.contains(line), line + " in:\n" + lines);
        }
        assertTrue(Files.isSymbolicLink(LINKS.resolve("com.ibm.servicestation.update.lwi_2.11.0.0.jar")));

        write(STATE.resolve("update_config.properties"), "com.ibm.servicestation.fullApplianceVersion=2.11.0.7\n");
        assertTrue(run("versions").contains("FullApplicationVersion: 2.11.0.7"));
    }

    @Test
    void pluginStopCopiesTheNewestPluginIntoTheWebApplication() throws Exception {
        freshAppliance("2.11.0");
        Path lib = SS.resolve("tsa.war/WEB-INF/lib");
        // An older lib copy that the run is expected to remove.
        write(lib.resolve(Appliance.PLUGIN + "_2.10.0.0.jar"), "old");
        // Its name only starts with PLUGIN, so it must survive the clean-up of older plug-in
        // copies.
        Path other = write(lib.resolve(Appliance.PLUGIN + ".other_1.0.jar"), "other");

        // No arguments: only the launcher's start and stop run.
        run();

        // Equal size shows the lib copy is the built plug-in jar.
        assertEquals(Files.size(pluginJar()), Files.size(lib.resolve(Appliance.PLUGIN + "_2.11.0.0.jar")));
        assertFalse(Files.exists(lib.resolve(Appliance.PLUGIN + "_2.10.0.0.jar")));
        assertTrue(Files.exists(other));

        // the newest plug-in (not an older one beside it) has a lib copy at least as recent: left alone
        write(PLUGINS_TSA.resolve(Appliance.PLUGIN + "_2.9.0.0.jar"), "2.9");
        write(lib.resolve(Appliance.PLUGIN + "_2.11.0.0.jar"), "lib copy");
        write(lib.resolve(Appliance.PLUGIN + "_2.8.0.0.jar"), "2.8");

        run();

        // Unchanged text shows nothing was copied over the existing lib copy.
        assertEquals("lib copy", Files.readString(lib.resolve(Appliance.PLUGIN + "_2.11.0.0.jar")));
        // The older lib copy stays too, since this run copied nothing.
        assertTrue(Files.exists(lib.resolve(Appliance.PLUGIN + "_2.8.0.0.jar")));
    }
}
