/*
 * Wraps the java.util.logging logger named after one class. Every level method passes into
 * log(level, message, o), which first checks that the level is enabled and only then builds the
 * text: a Throwable adds its stack trace, any other non-null object adds its text in brackets.
 */
package com.ibm.servicestation.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The appliance log of one class, written through java.util.logging. The optional second argument
 * of each call is appended to the message: a Throwable with its stack trace, anything else as text.
 */
public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> c) {
        // Each call makes a new wrapper, but Logger.getLogger returns the same logger for the same
        // class name.
        return new Log(Logger.getLogger(c.getName()));
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(LogLevel.DEBUG.level);
    }

    public void log(LogLevel level, String message, Object o) {
        // Checked first so the stack trace and string joining are skipped when the level is off.
        if (logger.isLoggable(level.level)) {
            if (o instanceof Throwable) {
                StringWriter trace = new StringWriter();
                ((Throwable) o).printStackTrace(new PrintWriter(trace));
                message += " " + trace;
            } else if (o != null) {
                message += " [" + o + "]";
            }
            // Passing the logger name as source class stops java.util.logging from guessing the
            // caller, which would be this wrapper.
            logger.logp(level.level, logger.getName(), null, message);
        }
    }

    public void debug(String message) {
        log(LogLevel.DEBUG, message, null);
    }

    public void debug(String message, Object o) {
        log(LogLevel.DEBUG, message, o);
    }

    public void info(String message) {
        log(LogLevel.INFO, message, null);
    }

    public void warn(String message) {
        log(LogLevel.WARN, message, null);
    }

    public void warn(String message, Object o) {
        log(LogLevel.WARN, message, o);
    }

    public void error(String message) {
        log(LogLevel.ERROR, message, null);
    }

    public void error(String message, Object o) {
        log(LogLevel.ERROR, message, o);
    }
}
