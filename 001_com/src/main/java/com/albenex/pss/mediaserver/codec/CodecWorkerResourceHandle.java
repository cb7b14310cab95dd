/*
 * Represents one client's claim on a CodecWorkerResource; creating it attaches it to the resource,
 * and release detaches it once. The resource's ready and error events are passed to the optional
 * listener, with the purpose string on errors.
 */
package com.albenex.pss.mediaserver.codec;

import java.nio.ByteBuffer;

public class CodecWorkerResourceHandle {

	private final CodecWorkerResource resource;
	private final String purpose;
	private final CodecWorkerResourceListener listener;

	/**
	 * Guards release so the resource does not lose this handle twice or go idle twice.
	 */
	private boolean released;

	CodecWorkerResourceHandle(CodecWorkerResource resource, String purpose, CodecWorkerResourceListener listener) {
		this.resource = resource;
		this.purpose = purpose;
		this.listener = listener;
		resource.addHandle(this);
	}

	void fireError(String error) {
		if (listener != null)
			listener.codecResourceError(this, purpose, error);
	}

	void fireReady() {
		if (listener != null)
			listener.codecResourceReady(this);
	}
	
	public ByteBuffer getEncoderExtraData() {
		return resource.getEncoderExtraData();
	}

	/**
	 * This is the resource's handle, so handles on one shared resource all report the same id.
	 */
	public int getId() {
		return resource.getHandleId();
	}

	public String getPurpose() {
		return purpose;
	}

	public boolean shouldFlushBeforeRelease() {
		return resource.shouldFlushBeforeRelease();
	}

	CodecWorkerResource getResource() {
		return resource;
	}

	public void release() {
		if (!released) {
			released = true;
			resource.removeHandle(this);
		}
	}
	
	public boolean isEncoder() {
		return resource.isEncoder();
	}
}
