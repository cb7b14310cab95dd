/*
 * Sink that takes output one ByteBuffer at a time and may throw IOException.
 */
package com.albenex.pss.mediaserver.response;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ByteBufferOutputStream {
	void writeBuffer(ByteBuffer data) throws IOException;
}
