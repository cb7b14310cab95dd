package com.albenex.pss.manager.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream line by line as bytes ("\n" or "\r\n" ends a line), counting the lines read.
 */
public class LineNumberInputStream extends FilterInputStream {

	private int lineNumber;

	public LineNumberInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/** The number of lines read so far. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** The next line without its line end, or null at the end of the stream. */
	public byte[] getLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		lineNumber++;
		byte[] bytes = line.toByteArray();
		int n = bytes.length;
		if (n > 0 && bytes[n - 1] == '\r') {
			byte[] trimmed = new byte[n - 1];
			System.arraycopy(bytes, 0, trimmed, 0, n - 1);
			return trimmed;
		}
		return bytes;
	}
}
