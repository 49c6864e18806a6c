/*
 * Drives the UpdateApplier context listener against a real plugin layout under
 * /opt/ibm/servicestation: jars live in plugins-tsa, the plugins folder holds symbolic links to
 * them, and new jars arrive in workspace/update/plugins. Every test starts from the tree rebuilt
 * by the BeforeEach method, which deletes it entirely, so the tests need rights to that path and
 * share one tree. The main test calls contextInitialized three times: without an update folder,
 * with updates, and with the links folder gone. The others check broken-link removal, Plugin
 * version ordering and the refusal of a folder copy onto a file.
 */
package com.ibm.servicestation.update.applier;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the listener on a layout made under /opt/ibm/servicestation (tests run as root).
 */
class UpdateApplierTest {

  static final Path SS = Path.of("/opt/ibm/servicestation");
  static final Path TSA = SS.resolve("tsa.war/WEB-INF/eclipse/plugins-tsa");
  static final Path LINKS = SS.resolve("tsa.war/WEB-INF/eclipse/plugins");
  static final Path UPDATE = SS.resolve("workspace/update/plugins");

  @BeforeEach
  void layout() throws IOException {
    if (Files.exists(SS)) {
      // Walking in reverse order deletes children before their folders; failed deletes are
      // ignored.
      try (Stream<Path> s = Files.walk(SS)) {
        s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    Files.createDirectories(TSA);
    Files.createDirectories(LINKS);
    Files.createDirectories(SS.resolve("workspace"));
  }

  static Path file(Path p, String text) throws IOException {
    Files.createDirectories(p.getParent());
    return Files.writeString(p, text);
  }

  @Test
  void contextInitializedInstallsPluginsAndRebuildsLinks() throws Exception {
    file(TSA.resolve("a_1.0.0.0.jar"), "old a");
    file(TSA.resolve("c_1.0.0.0.jar"), "c");
    // x.jar links outside plugins-tsa and regular.jar is a plain file; both must survive the
    // rebuild of links.
    Path other = file(SS.resolve("other/x.jar"), "x");
    Files.createSymbolicLink(LINKS.resolve("a_1.0.0.0.jar"), TSA.resolve("a_1.0.0.0.jar"));
    Files.createSymbolicLink(LINKS.resolve("x.jar"), other);
    file(LINKS.resolve("regular.jar"), "r");

    // A null event is accepted; with no update folder even c, which has no link, stays unlinked.
    new UpdateApplier().contextInitialized(null);
    assertEquals("old a", Files.readString(TSA.resolve("a_1.0.0.0.jar")), "no update folder: nothing changes");
    assertFalse(Files.exists(LINKS.resolve("c_1.0.0.0.jar")));

    // a replaces a jar of the same name, b is new.
    file(UPDATE.resolve("a_1.0.0.0.jar"), "new a");
    file(UPDATE.resolve("b_2.0.0.0.jar"), "b");
    new UpdateApplier().contextInitialized(null);

    assertEquals("new a", Files.readString(TSA.resolve("a_1.0.0.0.jar")));
    assertEquals("b", Files.readString(TSA.resolve("b_2.0.0.0.jar")));
    // Every jar in plugins-tsa gets a link, including c, which the update did not touch.
    for (String n : new String[]{ "a_1.0.0.0.jar", "b_2.0.0.0.jar", "c_1.0.0.0.jar" }) {
      assertEquals(TSA.resolve(n), Files.readSymbolicLink(LINKS.resolve(n)));
    }
    assertEquals(other, Files.readSymbolicLink(LINKS.resolve("x.jar")));
    assertEquals("r", Files.readString(LINKS.resolve("regular.jar")));

    // a required folder missing: nothing on disk is touched and the start still finishes
    file(UPDATE.resolve("d_1.0.0.0.jar"), "d");
    // Files.delete refuses a non-empty folder, so the links are removed before the folder itself.
    Files.delete(LINKS.resolve("a_1.0.0.0.jar"));
    Files.delete(LINKS.resolve("b_2.0.0.0.jar"));
    Files.delete(LINKS.resolve("c_1.0.0.0.jar"));
    Files.delete(LINKS.resolve("x.jar"));
    Files.delete(LINKS.resolve("regular.jar"));
    Files.delete(LINKS);
    new UpdateApplier().contextInitialized(null);
    // Without the links folder, d is not installed, yet contextInitialized returns normally.
    assertFalse(Files.exists(TSA.resolve("d_1.0.0.0.jar")));
  }

  @Test
  void removeBrokenSoftlinksKeepsGoodLinks() throws Exception {
    Path good = file(TSA.resolve("g_1.0.0.0.jar"), "g");
    Path gone = file(TSA.resolve("h_1.0.0.0.jar"), "h");
    Files.createSymbolicLink(LINKS.resolve("g_1.0.0.0.jar"), good);
    Files.createSymbolicLink(LINKS.resolve("h_1.0.0.0.jar"), gone);
    // Deleting the target leaves h's link dangling while g's stays valid.
    Files.delete(gone);

    assertTrue(UpdateApplier.removeBrokenSoftlinks());
    assertTrue(Files.isSymbolicLink(LINKS.resolve("g_1.0.0.0.jar")));
    assertFalse(Files.isSymbolicLink(LINKS.resolve("h_1.0.0.0.jar")));
  }

  @Test
  void rulesRefuseWhatCannotBeComparedOrCopied() throws Exception {
    Plugin numeric = new Plugin(new File("p_1.2.3.4.jar"));
    assertTrue(numeric.compareTo(new Plugin(new File("p_1.10.0.0.jar"))) < 0);
    // A non-numeric segment makes the comparison throw instead of ordering the plugins.
    assertThrows(UnsupportedOperationException.class,
        () -> numeric.compareTo(new Plugin(new File("p_1.x.0.0.jar"))));

    Path dir = file(SS.resolve("src/d/f.txt"), "f").getParent();
    // dst/d already exists as a regular file, so copying folder d onto it must fail with
    // IOException.
    Path target = file(SS.resolve("dst/d"), "a file");
    assertThrows(IOException.class, () -> UpdateApplier.copy(dir.toFile(), target.toFile()));
  }
}
