/*
 * Writes app log messages through log4j to a file, gated by Common.NEED_PRINT_MCI_LOG. configure()
 * must run before print() while logging is on, since print() reads the static configurator's root
 * level. configure() also sets Common.MCI_LOG_DIR.
 */
package com.nordavex.mixobserver;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.nortetec.worldscreen.phone.common.Common;

import java.io.File;

/**
 * Wraps one log4j Logger per class. The configurator is static, so configure() affects every
 * instance.
 */
public class Mci3MLogUtil {

	private static LogConfigurator logConfigurator = null;
	
	private Logger mciLog = null;
	
	public Mci3MLogUtil(Class<?> claz) {
		mciLog = Logger.getLogger(claz);
	}
	
	public static Mci3MLogUtil getLogger(Class<?> claz) {
		return new Mci3MLogUtil(claz);
	}
	
	/**
	 * 打印日志
	 */
	public void print(Object message) {
		// A DEBUG root writes at debug and an INFO root at info, and any other level falls back to
		// debug; after configure() the root is INFO, so messages go out at info.
		if (Common.NEED_PRINT_MCI_LOG) {
			if (logConfigurator.getRootLevel() == Level.DEBUG) {
				mciLog.debug(message);
			} else if (logConfigurator.getRootLevel() == Level.INFO) {
				mciLog.info(message);
			} else {
				mciLog.debug(message);
			}
		}
	}
	
	/**
	 * 打印带异常的日志
	 */
	public void print(Object message, Throwable t) {
		if (Common.NEED_PRINT_MCI_LOG) {
			mciLog.info(message, t);
		}
	}
	
	/**
	 * 设置日志等级
	 */
	public static void setLogger(Level level) {
		// Before configure() there is no configurator, so this does nothing.
		if (logConfigurator != null) {
			logConfigurator.setRootLevel(level);
		}
	}
	
	/**
	 * 配置日志
	 */
	public static boolean configure() {
		logConfigurator = new LogConfigurator();
		
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File sdDir;
		// 存在sd卡则写到sd卡，否则写到数据目录
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		} else {
			sdDir = MixPlayerApplication.getInstance().getFilesDir();
		}
		// Stored in Common for any code that reads MCI_LOG_DIR, as a hidden .MagazinePhone folder
		// under the chosen root.
		Common.MCI_LOG_DIR = sdDir + File.separator + ".MagazinePhone" + File.separator;
		
		String logFileName = Common.MCI_LOG_DIR + Common.MCI_LOG_NAME;
		
		logConfigurator.setFileName(logFileName);
		logConfigurator.setRootLevel(Level.INFO);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss} %m%n");
		logConfigurator.setImmediateFlush(true);
		logConfigurator.configure();
		// Always returns true.
		return true;
	}	
}
