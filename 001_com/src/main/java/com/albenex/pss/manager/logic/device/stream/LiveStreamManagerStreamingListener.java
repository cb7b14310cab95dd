package com.albenex.pss.manager.logic.device.stream;

/**
 * Gets events on the manager's executor, one at a time, in the order they were fired.
 */
public interface LiveStreamManagerStreamingListener {
	/**
	 * A cctv input started or stopped streaming.
	 * @param cctvIndex The index.
	 * @param identifier The identifier of the stream.
	 * @param streaming Whether the input is now streaming.
	 */
	public void cctvInputStreamingStateChanged(int cctvIndex, String identifier, boolean streaming);
}
