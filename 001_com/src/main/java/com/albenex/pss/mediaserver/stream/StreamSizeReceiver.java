package com.albenex.pss.mediaserver.stream;

/**
 * Callback receiving a stream's size.
 */
public interface StreamSizeReceiver {
	/**
	 * Receives the size of a stream. The 'size' parameter is null
	 * if the size is unknown. It will be a non-null value
	 * indicating the size if it is known.
	 */
	void getSize(Long size);
}
