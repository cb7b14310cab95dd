/*
 * Command-line tool that runs svn info on a working-copy path, takes the URL, one chosen URL
 * segment and the revision from its output, and prints them to standard output as Java properties,
 * NSIS !define lines or bash export lines. main checks the argument count, loads an SvnInfo
 * through loadSvnInfo, then picks one writer by a case-insensitive match on the format name. The
 * process exits with 0 after writing. It exits with 1 and the collected error text if loading
 * failed, or with 1 if the format is unknown; the format is only checked once the load has
 * succeeded.
 */
package com.albenex;

import com.albenex.pss.discovery.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class SvnInfoToProps {

	private static final String OUT_PROPERTIES = "PROPERTIES";
	private static final String OUT_NSI = "NSI";
	private static final String OUT_BASH = "BASH";

	/**
	 * Used only in the usage message; main matches the format against each constant on its own.
	 */
	private static final String[] SUPPORTED_FORMATS = {OUT_PROPERTIES, OUT_NSI, OUT_BASH};

	public static void main(String[] args) {
		// Exits the process unless exactly four arguments are given, so the indexed reads of args
		// below stay in range.
		checkUsage(args);

		SvnInfoToProps propper = new SvnInfoToProps();
		// The third argument is parsed before the others are read; a non-numeric value throws out
		// of main.
		SvnInfo info = propper.loadSvnInfo(args[0], Integer.parseInt(args[2]));
		String prefix = args[1];
		String outputFormat = args[3];

		if (info.loadedOk) {
			PrintStream out = System.out;
			if (OUT_PROPERTIES.equalsIgnoreCase(outputFormat)) {
				propper.writeAsProperties(info, out, prefix);
			} else if (OUT_NSI.equalsIgnoreCase(outputFormat)) {
				propper.writeAsNsi(info, out, prefix);
			} else if (OUT_BASH.equalsIgnoreCase(outputFormat)) {
				propper.writeAsBash(info, out, prefix);
			} else {
				System.err.println("ERR: Unsupported output format '" + outputFormat + "'");
				System.exit(1);
			}
			out.flush();
			System.exit(0);
		} else {
			System.err.println(info.errorReport);
			System.exit(1);
		}
	}

	private static void checkUsage(String[] args) {
		boolean ok = true;
		if (args.length != 4) {
			ok = false;
			System.err.println("Not enough args - " + args.length + ": [" + StringUtil.join(args, ", ") + "]");
		}

		if (!ok) {
			System.err.println("Usage: SvnInfoToProps <wc path> <property prefix> <url tail index (from end)> <outputFormat>");
			System.err.println(" Supported Output Formats: [" + StringUtil.join(SUPPORTED_FORMATS, ", ") + "]");
			System.exit(1);
		}
	}

	/**
	 * Runs svn info as a child process and scans its standard output line by line. Any text on its
	 * standard error, or any exception, marks the result as not loaded.
	 */
	private SvnInfo loadSvnInfo(String path, int urlTailIndex) {
		SvnInfo info = new SvnInfo();
		// The build time is the moment of loading, not anything reported by svn.
		info.buildTimeMillis = System.currentTimeMillis();
		try {
			// pass the path as a single argument so paths with spaces are kept whole
			Process svnInfo = Runtime.getRuntime().exec(new String[] {"svn", "info", path});
			BufferedReader reader = new BufferedReader(new InputStreamReader(svnInfo.getInputStream()));

			String line;
			while ((line=reader.readLine()) != null) {
				if (line.startsWith("URL: ")) {
					info.url = line.substring(5);
					String[] urlBits = info.url.split("/");
					// Segments are counted back from the end: for a URL ending in /branches/rel,
					// index 0 gives rel and index 1 gives branches. An index past the first
					// segment throws, and the catch below turns that into an error report.
					info.urlTail = urlBits[urlBits.length-1-urlTailIndex];
				}
				if (line.startsWith("Revision: ")) {
					info.revision = Integer.parseInt(line.substring(10));
				}
			}
			// Set once standard output ends; the stderr loop that follows can still clear it,
			// because reportError resets the flag.
			info.loadedOk = true;

			reader = new BufferedReader(new InputStreamReader(svnInfo.getErrorStream()));
			while ((line=reader.readLine()) != null) {
				info.reportError(line);
			}
		} catch (Throwable x) {
			info.reportError("Exception loading Svn Info: "+x);
			x.printStackTrace();
		}
		return info;
	}

	/**
	 * Key and value are separated by a space, e.g. prefix app gives app.svnRevision 1234.
	 */
	private void writeAsProperties(SvnInfo info, PrintStream out, String prefix) {
		out.printf("%s.buildTimeMillis %s\n", prefix, info.buildTimeMillis);
		out.printf("%s.svnURL %s\n", prefix, info.url);
		out.printf("%s.svnURLTail %s\n", prefix, info.urlTail);
		out.printf("%s.svnRevision %d\n", prefix, info.revision);
	}

	/**
	 * Only the quoted URL tail and the revision are written; the build time and full URL are left
	 * out.
	 */
	private void writeAsNsi(SvnInfo info, PrintStream out, String prefix) {
		out.printf("!define %s_SVN_URL_TAIL \"%s\"\n", prefix, info.urlTail);
		out.printf("!define %s_SVN_REVISION %d\n", prefix, info.revision);
	}

	private void writeAsBash(SvnInfo info, PrintStream out, String prefix) {
		out.printf("export %s_SVN_URL_TAIL=%s\n", prefix, info.urlTail);
		out.printf("export %s_SVN_REVISION=%s\n", prefix, info.revision);
	}

	/**
	 * Holds the parsed fields and an error log. loadedOk becomes true only after stdout is fully
	 * read, and becomes false again on any reportError call.
	 */
	private class SvnInfo {
		long buildTimeMillis;
		String url;
		String urlTail;
		int revision;

		boolean loadedOk;

		StringBuilder errorReport = new StringBuilder();
		/**
		 * Always clears loadedOk, even for an empty message. Only non-empty messages are added,
		 * each prefixed with ERR: and separated from the previous one by a newline.
		 */
		private void reportError(String msg) {
			loadedOk = false;
			if (StringUtil.isNotEmpty(msg)) {
				if (errorReport.length() != 0) {
					errorReport.append("\n");
				}
				errorReport.append("ERR: ").append(msg);
			}
		}
	}
}
