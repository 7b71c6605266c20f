/*
 * Writes tagged log lines to CSV files through two lazily created FileLogger instances, each gated
 * by a Configuration flag. The level methods share one automated log file and run only under
 * PERSISTENT_FILE_LOGGING, while ex writes to a per-day experiment file under FILE_LOGGER. Each
 * logger is built on its first enabled call from Configuration.loggingBaseContext as it stands at
 * that moment, and the same instance is kept for the rest of the process.
 */
package com.dratetro.cps.helper;

import com.dratetro.cps.Configuration;

import org.threeten.bp.Clock;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Log {

    /**
     * Computed once at class load from the UTC clock, so a process running past midnight keeps
     * writing to the file named for the day it started.
     */
    private static String experimentDate = ZonedDateTime.now(Clock.systemUTC()).format(DateTimeFormatter.ISO_LOCAL_DATE);

	private static FileLogger experimentLogger;

	private static FileLogger automatedLogger;

	private static FileLogger getExperimentLogger(){
		if(experimentLogger==null){
			experimentLogger = new FileLogger(Configuration.loggingBaseContext, "cps-experminent-"+experimentDate+".csv", false);
		}
		return experimentLogger;
	}

	private static FileLogger getAutomatedLogger() {
		if (automatedLogger == null) {
			automatedLogger = new FileLogger(Configuration.loggingBaseContext, "cps-automatedLogging.csv");
		}
		return automatedLogger;
	}

	/**
	 * Writes only when PERSISTENT_FILE_LOGGING is set; each level passes its own mode label.
	 */
	public static void d(String tag, String message) {
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("DEBUG", tag, message);
	}

	public static void e(String tag, String message) {
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("ERROR", tag, message);
	}

	public static void ex(String tag, String message){
        if(Configuration.FILE_LOGGER && getExperimentLogger() != null) getExperimentLogger().f("EXP", tag,message);
    }

	public static void i(String tag, String message) {
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("INFO", tag, message);
	}

	public static void v(String tag, String message) {
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("VERBOSE", tag, message);
	}

	public static void w(String tag, String message) {
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("WARNING", tag, message);
	}

	public static void wtf(String tag, String message) {
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("WTF!", tag, message);
	}

	public static void e(String tag, String message, Throwable ex) {
        // Line breaks in the trace, together with the whitespace around them, become " | " so the
        // whole entry stays on one line.
        if(Configuration.PERSISTENT_FILE_LOGGING) getAutomatedLogger().f("ERROR", tag, message + " : " + stackTrace(ex).trim().replaceAll("\\s*\\R\\s*", " | "));
	}

	private static String stackTrace(Throwable ex) {
		StringWriter sw = new StringWriter();
		// A null throwable gives an empty string, so the entry then ends in " : ".
		if (ex != null) ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
