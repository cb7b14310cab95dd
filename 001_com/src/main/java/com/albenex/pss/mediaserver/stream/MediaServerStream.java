package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;

import java.io.Closeable;
import java.util.concurrent.Executor;

/**
 * A random-access byte source whose reads complete asynchronously through receiver callbacks.
 */
public interface MediaServerStream extends Closeable {
	/*
	 * Reads numReads blocks; block i starts at startOffsets[i] and is
	 * lengths[i] bytes long. The receiver is called with readIndex
	 * baseReadIndex + i for each block.
	 */
	void multiRead(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex, MultiReadReceiver receiver, boolean fast,
			Metrics metrics);

	void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics);

	String getHashKey();

	Executor getExecutor();

	void streamSize(StreamSizeReceiver receiver, Metrics metrics);
	
	void close();
}
