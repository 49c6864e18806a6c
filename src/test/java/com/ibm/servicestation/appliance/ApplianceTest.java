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

    static final Path SS = Path.of("/opt/ibm/servicestation");
    static final Path PLUGINS_TSA = SS.resolve("tsa.war/WEB-INF/eclipse/plugins-tsa");

    private static Path pluginJar;

    /**
     * Runs the launcher with these arguments (the call and its product) in a new JVM on this class
     * path, checks it exits 0 within 5 minutes, and returns what it printed (output and errors).
     */
    static String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dappliance.plugin=" + pluginJar(),
                Appliance.class.getName()));
        command.addAll(List.of(args));
        File log = File.createTempFile("appliance", ".log");
        log.deleteOnExit();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = process.waitFor(5, TimeUnit.MINUTES);
        if (!ended) {
            process.destroyForcibly().waitFor();
        }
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
            Path classes = Path.of(Appliance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Manifest manifest;
            try (InputStream in = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"))) {
                manifest = new Manifest(in);
            }
            Path jar = classes.resolveSibling("appliance-test").resolve(Appliance.PLUGIN + "_"
                    + manifest.getMainAttributes().getValue("Bundle-Version") + ".jar");
            Files.createDirectories(jar.getParent());
            try (OutputStream file = Files.newOutputStream(jar);
                    JarOutputStream out = new JarOutputStream(file, manifest);
                    Stream<Path> files = Files.walk(classes)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
                    if (!name.equals("META-INF/MANIFEST.MF") && !name.startsWith("com/ibm/servicestation/appliance/")) {
                        out.putNextEntry(new JarEntry(name));
                        Files.copy(f, out);
                        out.closeEntry();
                    }
                }
            }
            pluginJar = jar;
        }
        return pluginJar;
    }

    @Test
    void versions() throws Exception {
        Appliance.deleteTree(SS);
        // An installed appliance feature, which the IFeatureServices stand-in lists.
        Files.createDirectories(PLUGINS_TSA);
        new JarOutputStream(Files.newOutputStream(PLUGINS_TSA.resolve(Appliance.FEATURE + "_2.11.0.jar")),
                new Manifest()).close();

        String output = run("versions");

        List<String> lines = output.lines().toList();
        for (String version : Appliance.VERSIONS) {
            assertTrue(lines.stream().anyMatch(line -> line.startsWith(version + ": ")), version + " in:\n" + output);
        }
        assertTrue(lines.contains("ApplicationVersion: 2.11.0"), output);
        assertTrue(Files.isSymbolicLink(SS.resolve(
                "tsa.war/WEB-INF/eclipse/plugins/com.ibm.servicestation.update.lwi_2.11.0.0.jar")));
    }
}
