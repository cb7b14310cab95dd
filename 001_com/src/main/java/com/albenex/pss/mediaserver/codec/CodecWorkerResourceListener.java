/*
 * Receives a handle's ready event, or its failure with purpose and error text.
 */
package com.albenex.pss.mediaserver.codec;

public interface CodecWorkerResourceListener {
	void codecResourceReady(CodecWorkerResourceHandle resource);

	void codecResourceError(CodecWorkerResourceHandle resource, String purpose, String error);
}
