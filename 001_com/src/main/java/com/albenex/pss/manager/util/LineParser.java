package com.albenex.pss.manager.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output filter that passes every byte on and hands each complete line (UTF-8, without its
 * "\n" or "\r\n") to parseLine. A last line without a newline is handed over on flush or close.
 */
public abstract class LineParser extends FilterOutputStream {

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LineParser(OutputStream out) {
		super(out);
	}

	/** Called for each line of the output. */
	protected abstract void parseLine(String line);

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		take(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		for (int i = off; i < off + len; i++) {
			take(b[i]);
		}
	}

	private void take(int b) {
		if (b == '\n') {
			endLine();
		} else {
			line.write(b);
		}
	}

	private void endLine() {
		byte[] bytes = line.toByteArray();
		int n = bytes.length;
		if (n > 0 && bytes[n - 1] == '\r') {
			n--;
		}
		line.reset();
		parseLine(new String(bytes, 0, n, StandardCharsets.UTF_8));
	}

	@Override
	public void flush() throws IOException {
		if (line.size() > 0) {
			endLine();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (line.size() > 0) {
			endLine();
		}
		super.close();
	}
}
