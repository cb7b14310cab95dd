/*
 * Holds a client's share of one codec server holder: it records the static cost and current
 * dynamic cost charged there, forwards requests at normal priority, and creates codec resources
 * through the holder's pool. Dynamic cost changes are reported as differences, and close returns
 * both costs once.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecServerRequest;

import java.io.Closeable;

public class CodecSession implements Closeable {

	private final CodecServerHolder worker;
	private final int staticCost;
	private int remainingDynamicCost;
	/**
	 * When true, exclusive resources are neither taken from nor kept in the reusable list; sharing
	 * is unaffected.
	 */
	private boolean requiresFreshCodecs;

	private boolean closed;

	CodecSession(CodecServerHolder worker, int staticCost, int initialDynamicCost) {
		this.staticCost = staticCost;
		remainingDynamicCost = initialDynamicCost;
		this.worker = worker;
	}

	public void sendRequest(CodecServerRequest request) {
		worker.sendRequest(request, false);
	}

	public void setRequiresFreshCodecs(boolean requiresFreshCodecs) {
		this.requiresFreshCodecs = requiresFreshCodecs;
	}
	
	/**
	 * Only the difference is sent: with 10 remaining and a new cost of 4, the holder's total drops
	 * by 6.
	 */
	public void setRemainingDyanamicCost(int cost) {
		if (cost != remainingDynamicCost) {
			int delta = cost - remainingDynamicCost;
			remainingDynamicCost = cost;
			worker.updateDynamicCost(delta);
		}
	}

	/**
	 * The pool is the monitor that its synchronized methods and the resources' ready and free use;
	 * allocResource takes no lock itself.
	 */
	public Object synchronizationObject() {
		return worker.getResourcePool();
	}

	public CodecWorkerResourceHandle createResource(CodecRequestDto request, byte[] requestData, boolean requiresFlush,
			CodecWorkerResourceHandle decoderHandle, String purpose, CodecWorkerResourceListener listener) {
		return worker.getResourcePool().allocResource(request, requestData, requiresFreshCodecs, requiresFlush, decoderHandle,
				purpose, listener);
	}

	@Override
	public void close() {
		// The closed flag makes a repeated close a no-op, so costs are subtracted only once.
		if (!closed) {
			closed = true;
			worker.removeCodecSession(staticCost, remainingDynamicCost);
		}
	}
	
	public String getFontDir() {
		return worker.getFontDir();
	}
}
