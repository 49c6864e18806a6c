package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers. The ...UsingRoot methods and the owner changes run their command through
 * {@code sudo -u root}. Methods that take a target and a source take the target FIRST, as their
 * callers pass them.
 */
public class FileHelper {

	private static final Log logger = Log.getLog(FileHelper.class);

	private static final String SUDO_ROOT = "sudo -u root ";

	private FileHelper() {
	}

	/**
	 * Deletes the file or folder with all its content; a symbolic link is deleted, not followed.
	 *
	 * @return true when the file is gone afterwards (also when it did not exist)
	 */
	public static boolean remove(File file) {
		if (file == null) {
			return false;
		}
		Path path = file.toPath();
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			// Files.walk does not follow links: deepest entries first, the folder itself last.
			try (Stream<Path> walk = Files.walk(path)) {
				List<Path> paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
				for (Path p : paths) {
					try {
						Files.delete(p);
					} catch (IOException e) {
						logger.warn("Cannot delete " + p + ": " + e);
					}
				}
			} catch (IOException | RuntimeException e) {
				logger.warn("Cannot delete " + file + ": " + e);
			}
		}
		return !Files.exists(path, LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * Creates a new empty folder in the system temporary folder.
	 */
	public static File createTempDir() throws IOException {
		return Files.createTempDirectory("update").toFile();
	}

	/**
	 * Gives the owner read, write and execute permission on the file, and on all the content of a
	 * folder. Other permissions stay. Failures are logged.
	 */
	public static void chmodRWX(File file) {
		if (file == null || !file.exists()) {
			logger.warn("chmodRWX: no such file: " + file);
			return;
		}
		try {
			Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					addOwnerRWX(dir);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
					if (!attrs.isSymbolicLink()) {
						addOwnerRWX(f);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException | RuntimeException e) {
			logger.error("chmodRWX failed for " + file + ": " + e);
		}
	}

	private static void addOwnerRWX(Path path) throws IOException {
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.OWNER_WRITE);
		perms.add(PosixFilePermission.OWNER_EXECUTE);
		Files.setPosixFilePermissions(path, perms);
	}

	/**
	 * Copies a file, or a folder with all its content, replacing what is there.
	 *
	 * @param target the copy to make
	 * @param source the file or folder to copy
	 */
	public static void copy(File target, File source) throws IOException {
		final Path from = source.toPath();
		final Path to = target.toPath();
		if (!Files.isDirectory(from)) {
			if (to.getParent() != null) {
				Files.createDirectories(to.getParent());
			}
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return;
		}
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies a file as root, keeping mode, owner and times ({@code cp -p}).
	 *
	 * @param target the copy to make
	 * @param source the file to copy
	 * @throws IOException when the copy fails
	 */
	public static void copyUsingRoot(String target, String source) throws IOException {
		execAsRoot("cp -p " + quote(source) + " " + quote(target));
	}

	/**
	 * Copies a folder with all its content as root ({@code cp -rp}); the target folder is created
	 * when missing, else the content is copied into it.
	 *
	 * @param target the folder to make or fill
	 * @param source the folder to copy
	 * @throws IOException when the copy fails
	 */
	public static void copyDirectoryUsingRoot(String target, String source) throws IOException {
		execAsRoot("cp -rp " + quote(source) + "/. " + quote(target));
	}

	/**
	 * Moves (renames) a file or folder as root.
	 *
	 * @param target the new path
	 * @param source the path to move
	 * @return true on success
	 */
	public static boolean moveUsingRoot(String target, String source) {
		return runAsRoot("mv " + quote(source) + " " + quote(target));
	}

	/**
	 * Deletes a file or folder with all its content as root ({@code rm -rf}).
	 *
	 * @return true on success (also when it did not exist)
	 */
	public static boolean removeUsingRoot(String path) {
		return runAsRoot("rm -rf " + quote(path));
	}

	/**
	 * Sets the owner and group of a file or folder (not its content) as root.
	 *
	 * @return true on success
	 */
	public static boolean changeOwner(String path, String user, String group) {
		return runAsRoot("chown " + quote(user + ":" + group) + " " + quote(path));
	}

	/**
	 * Sets the owner and group of a folder and all its content as root.
	 *
	 * @return true on success
	 */
	public static boolean changeOwnerDirectory(String path, String user, String group) {
		return runAsRoot("chown -R " + quote(user + ":" + group) + " " + quote(path));
	}

	private static boolean runAsRoot(String command) {
		try {
			execAsRoot(command);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void execAsRoot(String command) throws IOException {
		String cmd = SUDO_ROOT + command;
		NativeCommand nc = new NativeCommand();
		int rc = nc.exec(cmd);
		if (rc != 0) {
			logger.error("Command failed (rc=" + rc + "): " + cmd + "\n" + nc.getCommandOutput());
			throw new IOException("Command failed (rc=" + rc + "): " + cmd + ": " + nc.getCommandOutput());
		}
		logger.debug("Command successful: " + cmd);
	}

	/**
	 * Quotes a value for /bin/sh.
	 */
	static String quote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}
