package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Copies a process's output to the log, one entry per line, as well as passing it on.
 */
public class OsToLog extends LineParser {

	private static final Log LOG = Log.makeLog();

	private OsToLog(OutputStream out) {
		super(out);
	}

	public static OutputStream wrap(OutputStream out) {
		return new OsToLog(out);
	}

	@Override
	protected void parseLine(String line) {
		LOG.info("%s", line);
	}

	/** Puts an OsToLog into a process's output filters. */
	public static class OsToLogFilterFactory implements ProcessUtils.FilterFactory {
		@Override
		public FilterOutputStream createFilter(OutputStream os) {
			return new OsToLog(os);
		}
	}
}
