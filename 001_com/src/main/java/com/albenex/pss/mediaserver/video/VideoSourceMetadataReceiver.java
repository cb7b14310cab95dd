/*
 * Callback taking a source's metadata or an error message, plus a seek id.
 */
package com.albenex.pss.mediaserver.video;

public interface VideoSourceMetadataReceiver {
	void receiveMeta(VideoSourceMetadata meta, String errorMessage, int seekId);
}
