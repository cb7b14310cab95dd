/*
 * A sink for uploaded byte chunks that tracks completion and can be closed or given a cancel
 * callback.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import java.nio.ByteBuffer;

public interface Upload {
	void onCancel(Runnable runnable);
	void offer(ByteBuffer bytes, UploadCallback cb);
	boolean isComplete();
	void close();
}
