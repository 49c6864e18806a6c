package com.ibm.servicestation.update;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: the local update repository that the ECC stand-in serves, laid out under a
 * folder named by eccBase.properties in the ECC root data directory.
 */
public class UpdateRepository {

	public static final Path ECC_ROOT = Path.of("/opt/ibm/servicestation/workspace/ecc");
	public static final Path REPO = Path.of("/opt/ibm/servicestation/repository");

	/** Empties the repository and the ECC root, and points the settings at the repository. */
	public static void reset(String... settings) throws IOException {
		delete(REPO);
		delete(ECC_ROOT);
		Files.createDirectories(REPO);
		Files.createDirectories(ECC_ROOT);
		System.setProperty("ecc.rootDataDirectory", ECC_ROOT.toString());
		StringBuilder props = new StringBuilder("updateRepository=" + REPO + "\n");
		for (String s : settings) {
			props.append(s).append('\n');
		}
		Files.writeString(ECC_ROOT.resolve("eccBase.properties"), props);
	}

	/**
	 * Writes an update entry; properties are "key=value" lines of update.properties, after a
	 * default release date.
	 */
	public static Path update(String id, String... properties) throws IOException {
		Path dir = REPO.resolve(id);
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("update.properties"),
				"releaseDate=2026-01-01T00:00:00\n" + String.join("\n", properties) + "\n");
		return dir;
	}

	/** Writes a zip whose entries are given as name, content pairs. */
	public static Path zip(Path zip, String... entries) throws IOException {
		Files.createDirectories(zip.getParent());
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes());
				z.closeEntry();
			}
		}
		return zip;
	}

	public static void delete(Path p) throws IOException {
		if (Files.exists(p)) {
			try (Stream<Path> s = Files.walk(p)) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
