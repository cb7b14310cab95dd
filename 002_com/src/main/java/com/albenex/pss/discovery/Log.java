/*
 * Sets up log4j once per JVM. Every message goes to the console, and INFO to FATAL messages are
 * also copied into an in-memory startup buffer that getStartupLog returns as bytes. Other classes
 * get their logger through makeLog, which names it after the calling class.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.FixedSizeFilter;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.varia.LevelRangeFilter;

public class Log {

	/**
	 * Initialised before the static block, which logs through it; here makeLog names it after Log
	 * itself.
	 */
	private static Logger LOG = makeLog();
	private static final int STARTUP_LOG_SIZE = 4096;
	private static ByteArrayOutputStream startupLog = new ByteArrayOutputStream(STARTUP_LOG_SIZE);

	static {
		Logger root = Logger.getRootLogger();
		PatternLayout layout = new PatternLayout("%d | %p | %t | %C{1} | %m\r\n");

		ConsoleAppender c = new ConsoleAppender(layout);
		c.activateOptions();
		root.addAppender(c);

		WriterAppender w = new WriterAppender(layout, startupLog);
		LevelRangeFilter r = new LevelRangeFilter();
		r.setLevelMin(Level.INFO);
		r.setLevelMax(Level.FATAL);
		w.addFilter(r);
		w.addFilter(new FixedSizeFilter(STARTUP_LOG_SIZE));
		w.setImmediateFlush(true);
		w.activateOptions();
		root.addAppender(w);

		LOG.info("Logging initialised");
	}

	public static Logger makeLog() {
		Exception ex = new Exception();
		StackTraceElement[] stack = ex.getStackTrace();
		// Index 0 is makeLog and index 1 is its caller, so Main's static field initialiser yields
		// Main's class name.
		String classname = stack[1].getClassName();

		return Logger.getLogger(classname);
	}

	public static byte[] getStartupLog() {
		return startupLog.toByteArray();
	}

	public static void setLevel(Level level) {
		Logger.getRootLogger().setLevel(level);
	}

}
