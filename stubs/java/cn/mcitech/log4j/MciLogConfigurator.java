/*
 * Stand-in for the MCI logging wrapper's configurator (cn.mcitech.log4j, not served by any registry).
 * configure() sets up log4j 1.2's root logger with a rolling file appender, so log4j does the
 * writing, also for classes that log through org.apache.log4j directly.
 */
package cn.mcitech.log4j;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MciLogConfigurator {

    private MciLogLevel mRootLevel = MciLogLevel.DEBUG;
    private String mFileName;
    private String mFilePattern = "%d %-5p [%c] %m%n";
    private boolean mImmediateFlush = true;
    private final Map<String, MciLogLevel> mLevels = new LinkedHashMap<String, MciLogLevel>();

    public MciLogLevel getRootLevel() {
        return mRootLevel;
    }

    /**
     * Also applies at once to log4j's root logger, so a change after configure() takes effect.
     */
    public void setRootLevel(MciLogLevel level) {
        mRootLevel = level;
        Logger.getRootLogger().setLevel(level.level);
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setLevel(String loggerName, MciLogLevel level) {
        mLevels.put(loggerName, level);
    }

    public void setFilePattern(String filePattern) {
        mFilePattern = filePattern;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        mImmediateFlush = immediateFlush;
    }

    /**
     * Replaces log4j's configuration: root level, a rolling file appender on the file name (log4j
     * creates missing parent folders), and the per-logger levels. If the file cannot be opened,
     * log4j reports it and logging goes on without the file.
     */
    public void configure() {
        LogManager.resetConfiguration();
        Logger root = Logger.getRootLogger();
        root.setLevel(mRootLevel.level);
        if (mFileName != null) {
            try {
                RollingFileAppender appender = new RollingFileAppender(new PatternLayout(mFilePattern), mFileName);
                appender.setImmediateFlush(mImmediateFlush);
                root.addAppender(appender);
            } catch (IOException e) {
                LogLog.error("Cannot open log file " + mFileName, e);
            }
        }
        for (Map.Entry<String, MciLogLevel> entry : mLevels.entrySet()) {
            Logger.getLogger(entry.getKey()).setLevel(entry.getValue().level);
        }
    }
}
