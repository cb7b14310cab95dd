package com.albenex.pss.util.mp4;

import com.coremedia.iso.BoxParser;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Extension of the QuicktimeTextSampleEntry that ignores a
 * BufferUnderflowException thrown while parsing.
 * 
 */
public class QuicktimeTextSampleEntry extends com.googlecode.mp4parser.boxes.apple.QuicktimeTextSampleEntry {

	@Override
	public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser)
			throws IOException {
		try {
			// When data runs short the entry keeps the fields parsed so far instead of failing the
			// whole file.
			super.parse(dataSource, header, contentSize, boxParser);
		} catch (BufferUnderflowException e) {
			// ignored, keep whatever was parsed so far
		}
	}

}
