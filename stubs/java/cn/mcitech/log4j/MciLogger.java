/*
 * Stand-in for the MCI logging wrapper's logger (cn.mcitech.log4j, not served by any registry).
 * It hands every call on to the log4j 1.2 logger of the same class.
 */
package cn.mcitech.log4j;

import org.apache.log4j.Logger;

public class MciLogger {

    private final Logger mLogger;

    private MciLogger(Logger logger) {
        mLogger = logger;
    }

    public static MciLogger getLogger(Class<?> clazz) {
        return new MciLogger(Logger.getLogger(clazz));
    }

    public void debug(Object message) {
        mLogger.debug(message);
    }

    public void info(Object message) {
        mLogger.info(message);
    }

    public void info(Object message, Throwable t) {
        mLogger.info(message, t);
    }
}
