package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Runs a native command, waits for it to end and keeps its output (stdout and stderr together).
 * A command string is run by /bin/sh -c; a command array is run as it is. The command text is not
 * logged, since it can hold passwords.
 */
public class NativeCommand {

	private static final Log logger = Log.getLog(NativeCommand.class);

	/** How long to wait for the rest of the output once the command has ended. */
	private static final long OUTPUT_WAIT_MS = 5000;

	private String commandOutput = "";

	/**
	 * Runs the command string through /bin/sh -c and waits for it.
	 *
	 * @return the exit value of the command
	 * @throws IOException if the command cannot be started or the wait is interrupted
	 */
	public int exec(String command) throws IOException {
		return run(new String[] { "/bin/sh", "-c", command });
	}

	/**
	 * Runs the command string through /bin/sh -c and waits for it.
	 *
	 * @return the exit value, or -1 when the command could not be run (the reason is then the
	 *         command output)
	 */
	public int execWait(String command) {
		return runQuietly(new String[] { "/bin/sh", "-c", command });
	}

	/**
	 * Runs the command (program and arguments, no shell) and waits for it.
	 *
	 * @return the exit value, or -1 when the command could not be run (the reason is then the
	 *         command output)
	 */
	public int execWait(String[] command) {
		return runQuietly(command);
	}

	/**
	 * Returns the output (stdout and stderr) of the last command run.
	 */
	public String getCommandOutput() {
		return commandOutput;
	}

	private int runQuietly(String[] command) {
		try {
			return run(command);
		} catch (IOException e) {
			logger.error("Native command could not be run: " + e);
			commandOutput = e.toString();
			return -1;
		}
	}

	private int run(String[] command) throws IOException {
		commandOutput = "";
		if (command == null || command.length == 0 || Arrays.asList(command).contains(null)) {
			throw new IOException("No command given");
		}
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		// The command gets no input: a prompt (e.g. of sudo) fails instead of waiting forever.
		process.getOutputStream().close();
		// The output is read by its own thread: a daemon that the command starts in the background
		// may keep the output open after the command itself has ended.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[8192];
			try (InputStream in = process.getInputStream()) {
				int n;
				while ((n = in.read(buf)) > 0) {
					synchronized (out) {
						out.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				logger.debug("Native command output closed: " + e);
			}
		}, "NativeCommand output");
		reader.setDaemon(true);
		reader.start();
		try {
			int rc = process.waitFor();
			reader.join(OUTPUT_WAIT_MS);
			logger.debug("Native command ended, rc=" + rc);
			return rc;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the native command");
		} finally {
			synchronized (out) {
				commandOutput = out.toString();
			}
		}
	}
}
