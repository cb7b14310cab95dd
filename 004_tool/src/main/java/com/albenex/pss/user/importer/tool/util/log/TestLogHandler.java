/*
 * Captures log messages from the thread that called startCapture into a static buffer until
 * stopCapture returns them as text. Records from other threads, and all records while no capture
 * is running, are dropped instead of being written to the stream.
 */
package com.albenex.pss.user.importer.tool.util.log;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class TestLogHandler extends StreamHandler {

	private static StringBuilder captureBuffer;
	private static Thread captureThread;

	@Override
	public void publish(LogRecord record) {
		if (captureBuffer != null) {
			if (captureThread == Thread.currentThread()) {
				captureBuffer.append(record.getMessage() + "\n");
			}
		}
	}

	public static void startCapture() {
		captureBuffer = new StringBuilder();
		captureThread = Thread.currentThread();
	}

	public static String stopCapture() {
		String out = captureBuffer.toString();
		captureBuffer = null;
		captureThread = null;
		return out;
	}

	public static boolean isCapturing() {
		return captureBuffer != null;
	}
}
