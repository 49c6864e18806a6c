// Stand-in for the ESA ExecCommand utility: the result of a command it ran.
package com.ibm.esa.utils;

public class ExecResult {

    private final int exitValue;
    private final String output;
    private final String error;

    ExecResult(int exitValue, String output, String error) {
        this.exitValue = exitValue;
        this.output = output;
        this.error = error;
    }

    /** True when the command exited with 0. */
    public boolean isSuccess() {
        return exitValue == 0;
    }

    public int getExitValue() {
        return exitValue;
    }

    /** What the command wrote to stderr (or why it could not run). */
    public String getError() {
        return error;
    }

    /** What the command wrote to stdout. */
    public String getOutput() {
        return output;
    }
}
