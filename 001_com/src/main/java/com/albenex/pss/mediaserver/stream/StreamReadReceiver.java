package com.albenex.pss.mediaserver.stream;

import java.nio.ByteBuffer;

/**
 * receiveData calls are delivered one at a time; the next waits until the callback is invoked.
 */
public interface StreamReadReceiver {
	/**
	 * The provided {@link ByteBuffer} is valid only for the duration of the callback
	 * @param callback If the read is to be stopped (due to the client not needing any more data) then
	 * receiveDataComplete is invoked with the parameter 'true'. If the read is to continue, then
	 * receiveDataComplete is invoked with the parameter 'false'.
	 */
	void receiveData(long offset, ByteBuffer data, ReceiveDataCompleteCallback callback);

	/**
	 * If callback.receiveDataComplete(true) was previously invoked then wasStopped will be true
	 */
	void finished(boolean isShort, boolean wasStopped, String error);
	
	public static interface ReceiveDataCompleteCallback {
		public void receiveDataComplete(boolean isStopped);
	}
}
