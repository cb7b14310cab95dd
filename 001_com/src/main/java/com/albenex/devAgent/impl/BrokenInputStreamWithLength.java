/*
 * An input stream with no content that fails on use: asking for its length or reading throws an
 * IOException carrying the stored message, while closing does nothing.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.InputStreamWithLength;

import java.io.IOException;

public class BrokenInputStreamWithLength extends InputStreamWithLength {

	private String error;

	public BrokenInputStreamWithLength (String error) {
		this.error = error;
	}

	@Override
	public long getLength() throws IOException {
		throw new IOException(error);
	}

	@Override
	public int read() throws IOException {
		throw new IOException(error);
	}

	@Override
	public void close() {
	}

}
