package com.albenex.pss.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;

// limit and skip into the stream to get a slice - not an arbitrary portion, just a subset described by a range
public class SliceInputStream {
	/**
	 * Skips start bytes, then caps further reads at length; the stream is consumed and not closed
	 * here.
	 */
	public static BoundedInputStream get(InputStream stream, long start, long length) throws IOException {
		if (length < 0)
			throw new IllegalArgumentException("Invalid length provided");
		// A stream shorter than start fails rather than returning the
		// wrong slice.
		long remaining = start;
		while (remaining > 0) {
			long skipped = stream.skip(remaining);
			if (skipped <= 0) {
				if (stream.read() < 0)
					throw new IOException("Unable to skip leading bytes to start of slice");
				skipped = 1;
			}
			remaining -= skipped;
		}
		return  BoundedInputStream.builder().setInputStream(stream).setMaxCount(length).get();
	}
	
}
