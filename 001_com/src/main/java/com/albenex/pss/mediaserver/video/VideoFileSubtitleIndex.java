/*
 * Frame index for a file's subtitle stream that also exposes its subtitle format.
 */
package com.albenex.pss.mediaserver.video;

public interface VideoFileSubtitleIndex extends VideoFileIndex {
	SubtitleStreamMetadata getSubtitleMeta();
}
