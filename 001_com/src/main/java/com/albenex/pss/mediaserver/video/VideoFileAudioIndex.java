/*
 * Frame index for a file's audio stream that also exposes its audio format.
 */
package com.albenex.pss.mediaserver.video;

public interface VideoFileAudioIndex extends VideoFileIndex {
	AudioStreamMetadata getAudioMeta();
}
