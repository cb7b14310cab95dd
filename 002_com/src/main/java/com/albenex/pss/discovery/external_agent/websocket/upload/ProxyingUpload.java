/*
 * Forwards uploaded chunks to a cancellable deferred content provider that streams them onward.
 * The provider is closed once progress reaches the expected total or close is called, and cancel
 * callbacks are registered on it.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.jetty.CancellableDeferredContentProvider;

import java.nio.ByteBuffer;

public class ProxyingUpload implements Upload {
	
	private long total;
	private long progress;
	private boolean closed = false;
	private CancellableDeferredContentProvider out = new CancellableDeferredContentProvider();
	
	public ProxyingUpload(long total) {
		this.total = total;
	}
	
	@Override
	public void onCancel(Runnable callable) {
		out.onCancel(callable);
	}
	
	public CancellableContentProvider getContentProvider() {
		return out;
	}
	
	public void offer(ByteBuffer bytes, UploadCallback cb) {
		// Chunks offered after close are dropped without calling their callback.
		if(closed) return;
		progress += bytes.remaining();
		out.offer(bytes, cb);
		if(isComplete()) {
			out.close();
		}
	}
	
	public boolean isComplete() {
		return progress >= total || closed;
	}
	
	public void close() {
		closed = true;
		out.close();
	}
	

}
