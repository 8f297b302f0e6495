/*
 * Logs an uncaught exception's stack frames, then passes the exception on to whatever default
 * handler existed when this handler was built. Frames of the direct cause come first, then the
 * exception's own frames. Each frame goes to Mci3MLogUtil separately and is also added to one text
 * block written through log4j at info. Only the direct cause is walked, not any deeper causes.
 */
package com.nordavex.mixobserver;

import android.util.Log;

import org.apache.log4j.Logger;

public class MixCrashHandler implements Thread.UncaughtExceptionHandler{
	private final Mci3MLogUtil mci_log = Mci3MLogUtil.getLogger(MixCrashHandler.class);
	private final Logger s_log = Logger.getLogger(MixCrashHandler.class);
	
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
 
    MixCrashHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
 
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	
    	Log.i("mixplayer", "uncaughtException message = " + ex.getMessage());
    	
    	StringBuffer sb = new StringBuffer();
    	 
        // With no captured handler, only the logcat line is written and the exception goes no
        // further.
        if (defaultExceptionHandler != null) {
    		sb.append("crash { \n");
    		sb.append(ex.getMessage() + "  " + ex.getLocalizedMessage() + "\n");
    		Throwable cause = ex.getCause();
    		if (cause != null) {
    			StackTraceElement[] st = cause.getStackTrace();
    			for (StackTraceElement stackTraceElement : st) {
    				final String exclass = stackTraceElement.getClassName();
    				final String method = stackTraceElement.getMethodName();
    				// Cause frames are written first and are tagged with the cause's class name.
    				mci_log.print("[class:" + exclass + "] method:" + method + "  lineNum:" + stackTraceElement.getLineNumber() + "  ExceptionName:" + cause.getClass().getName());
    				sb.append(exclass+"#"+method+"("+stackTraceElement.getLineNumber()+") : " + cause.getClass().getName() + "  \n");
    			}
    		}

    		StackTraceElement[] st = ex.getStackTrace();
			for (StackTraceElement stackTraceElement : st) {
				final String exclass = stackTraceElement.getClassName();
				final String method = stackTraceElement.getMethodName();
				mci_log.print("[class:" + exclass + "] method:" + method + "  lineNum:" + stackTraceElement.getLineNumber() + "  ExceptionName:" + ex.getClass().getName());
				sb.append(exclass+"#"+method+"("+stackTraceElement.getLineNumber()+") : " + ex.getClass().getName() + "  \n");
			}
    		sb = sb.append( "} \n");
    		
    		// Written directly, so unlike the per-frame lines it does not depend on
    		// Common.NEED_PRINT_MCI_LOG.
    		s_log.info(sb.toString());
    		
    		 // Forwarded last, so every log line is written before the default handler runs.
    		 defaultExceptionHandler.uncaughtException( thread,  ex);
        }
    }
}
