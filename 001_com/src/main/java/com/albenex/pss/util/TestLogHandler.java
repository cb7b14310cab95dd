/*
 * A log handler that tests use to collect messages into one static buffer shared by every
 * instance. A start method installs a filter and a fresh buffer, publish appends the matching
 * records, and stopCapture returns the text and ends capturing. Only the raw message and the
 * thrown exception's message are kept.
 */
package com.albenex.pss.util;

import java.util.function.Predicate;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class TestLogHandler extends StreamHandler {

	private static StringBuilder sb;
	/**
	 * The default filter rejects every record, and nothing is captured while the buffer is null.
	 */
	private static Predicate<LogRecord> capturePredicate = lr -> false;
	
	@Override
	public void publish(LogRecord record) {
		if (sb != null && capturePredicate.test(record)) {
			sb.append(record.getMessage()).append("\n");
			if (record.getThrown() != null)
				sb.append(record.getThrown().getMessage()).append("\n");
		}
	}
	
	public static void startCapture() {
		final Thread t = Thread.currentThread();
		// The filter compares the starting thread with the thread calling publish, so only records
		// published on the starting thread are kept.
		capturePredicate = lr -> Thread.currentThread() == t;
		sb = new StringBuilder();
	}
	
	public static void startCaptureThreadPrefix(String threadPrefix) {
		capturePredicate = lr -> Thread.currentThread().getName().startsWith(threadPrefix);
		sb = new StringBuilder();
	}

	public static void cancelCapture() {
		sb = null;
	}
	
	/**
	 * Must follow a start method. If no capture is active, the buffer is null and this call
	 * throws.
	 */
	public static String stopCapture() {
		final String out = sb.toString();
		sb = null;
		return out;
	}
	
	public static boolean isCapturing() {
		return sb != null;
	}
}
