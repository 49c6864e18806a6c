// Stand-in for the ESA ExecCommand utility: runs a shell command line and returns its exit value
// and output.
package com.ibm.esa.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ExecCommand {

    /** Runs the command line with /bin/sh -c, waits for it and captures stdout and stderr. */
    public static ExecResult runCommand(String command) {
        Process process;
        try {
            process = new ProcessBuilder("/bin/sh", "-c", command).start();
        } catch (IOException | RuntimeException e) {
            return new ExecResult(-1, "", "Cannot run " + command + ": " + e);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        // stderr is read on its own thread, so that neither pipe can fill up and block the command
        Thread errorReader = new Thread(() -> copy(process.getErrorStream(), error), "ExecCommand stderr");
        try {
            process.getOutputStream().close();
            errorReader.start();
            copy(process.getInputStream(), output);
            int exitValue = process.waitFor();
            errorReader.join();
            Charset charset = Charset.defaultCharset();
            return new ExecResult(exitValue, output.toString(charset), error.toString(charset));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            return new ExecResult(-1, output.toString(), "Interrupted while running " + command);
        } catch (IOException e) {
            process.destroy();
            return new ExecResult(-1, output.toString(), "Cannot run " + command + ": " + e);
        }
    }

    /** Copies until the end of the stream; a read error ends the copy (what was read is kept). */
    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (in) {
            in.transferTo(out);
        } catch (IOException e) {
            // the stream broke (the process went away): keep what was read
        }
    }
}
