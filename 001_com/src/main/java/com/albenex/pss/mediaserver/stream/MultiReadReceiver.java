package com.albenex.pss.mediaserver.stream;

import java.nio.ByteBuffer;

/**
 * Called once for each block of a multiRead.
 */
public interface MultiReadReceiver {
	/**
	 * 
	 * @param readIndex
	 *            index of the read this data is for
	 * @param data
	 *            the data read; if this is null, then error contains a string
	 *            describing the error
	 * @param isShort
	 *            true if fewer bytes were available than requested
	 * @param error
	 *            description of the error, or null on success
	 */
	void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error);
}
