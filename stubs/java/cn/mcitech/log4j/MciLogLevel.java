/*
 * Stand-in for the MCI logging wrapper's level type (cn.mcitech.log4j, not served by any registry).
 * Each level hands on to the log4j 1.2 level of the same name.
 */
package cn.mcitech.log4j;

import org.apache.log4j.Level;

/**
 * The levels are compared with ==, so each one is a single constant.
 */
public enum MciLogLevel {
    DEBUG(Level.DEBUG),
    INFO(Level.INFO),
    ERROR(Level.ERROR);

    final Level level;

    MciLogLevel(Level level) {
        this.level = level;
    }
}
