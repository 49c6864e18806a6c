package com.ibm.servicestation.logging;

import java.util.logging.Level;

/**
 * Levels of the appliance log, each mapped to a java.util.logging level.
 */
public enum LogLevel {
    DEBUG(Level.FINE), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

    final Level level;

    LogLevel(Level level) {
        this.level = level;
    }

    /**
     * Returns the level of the given name (case ignored); an unknown name gives INFO.
     */
    public static LogLevel forName(String name) {
        for (LogLevel l : values()) {
            if (l.name().equalsIgnoreCase(name))
                return l;
        }
        return INFO;
    }
}
