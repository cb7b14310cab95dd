/*
 * Frame index for a file's video stream that also exposes its video format.
 */
package com.albenex.pss.mediaserver.video;

public interface VideoFileVideoIndex extends VideoFileIndex {
	VideoStreamMetadata getVideoMeta();
}
