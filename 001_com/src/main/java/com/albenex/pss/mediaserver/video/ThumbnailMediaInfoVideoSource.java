/*
 * Presents a single thumbnail image, optionally preceded by setup frames, as a tiny indexed video
 * so the regular indexed-file playback path can decode it. The constructor builds the in-memory
 * index up front from media info when the thumbnail's size and offset are known. readCachedIndexes
 * hands that index back in place of a cached one. startLoadingIndex reports that no index can be
 * loaded, and writeCachedIndex stores nothing.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoStreamMediaInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoThumbnailMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

public class ThumbnailMediaInfoVideoSource extends BaseIndexedFileVideoSource {

	/**
	 * Decode order and display order are the same here: indices 0 to setupFrames-1 are setup
	 * frames, and index setupFrames is the thumbnail itself.
	 */
	private class MyVideoIndex implements VideoFileVideoIndex {

		private final VideoStreamMetadata videoMeta;
		private final VideoThumbnailMediaInfo thumbMediaInfo;
		private final int setupFrames;
		
		public MyVideoIndex(VideoStreamMediaInfo streamMediaInfo, VideoThumbnailMediaInfo thumbMediaInfo) {
			// The thumbnail's own video info wins, and the stream's info is the fallback.
			this.videoMeta = (thumbMediaInfo.video != null) ? thumbMediaInfo.video.toMeta() : streamMediaInfo.toMeta();
			this.thumbMediaInfo = thumbMediaInfo;
			this.setupFrames = (thumbMediaInfo.setup != null) ? thumbMediaInfo.setup.length : 0;
		}

		public Double getVideoDuration() {
			return 0.01;
		}

		@Override
		public int getSize() {
			return 1 + setupFrames;
		}

		@Override
		public int findDisplayIndex(double time) {
			// Any non-negative time lands on the thumbnail, never on a setup frame.
			return (time >= 0.0) ? setupFrames : -1;
		}

		@Override
		public double getDisplayTimestamp(int displayIdx) {
			// Places the thumbnail at time 0 and the setup frames before it; with 2 setup frames,
			// indices 0, 1 and 2 give -2, -1 and 0.
			return displayIdx - setupFrames;
		}

		@Override
		public boolean isDisplaySyncPoint(int displayIdx) {
			return (displayIdx == 0);
		}

		@Override
		public boolean isDisplayIFrame(int displayIdx) {
			return (displayIdx == 0);
		}

		@Override
		public boolean isDisplaySegmentStartFrame(int displayIdx) {
			return (displayIdx == 0);
		}

		@Override
		public int getDecodeIndex(int displayIdx) {
			return displayIdx;
		}

		@Override
		public int getDisplayIndex(int decodeIdx) {
			return decodeIdx;
		}

		@Override
		public boolean isDecodeSyncPoint(int decodeIdx) {
			return (decodeIdx == 0);
		}

		@Override
		public long getFrameDataPosition(int decodeIdx) {
			// Each setup frame reads its own slice; the thumbnail index, and any index beyond it,
			// reads the thumbnail's slice.
			if (decodeIdx < setupFrames) {
				return thumbMediaInfo.setup[decodeIdx].offset;				
			} else {
				return thumbMediaInfo.offset;
			}
		}

		@Override
		public int getFrameDataSize(int decodeIdx) {
			if (decodeIdx < setupFrames) {
				return thumbMediaInfo.setup[decodeIdx].size;
			} else {
				return thumbMediaInfo.size;
			}
		}

		@Override
		public VideoStreamMetadata getVideoMeta() {
			return videoMeta;
		}
		
		@Override
		public boolean isDiscardableFrame(int decodeIndex){
			return false;
		}
	}

	private MyVideoIndex videoIndex;
	
	public ThumbnailMediaInfoVideoSource(MediaServerStream stream, VideoSourceExternalMetadata sourceMeta, VideoStreamMediaInfo streamMediaInfo, VideoThumbnailMediaInfo thumbMediaInfo) {
		super(stream, sourceMeta);
		// Unless both media infos are present and the thumbnail has a size and an offset,
		// videoIndex stays null and readCachedIndexes returns null.
		if (streamMediaInfo != null && thumbMediaInfo != null && thumbMediaInfo.size != null && thumbMediaInfo.offset != null) {
			this.videoIndex = new MyVideoIndex(streamMediaInfo, thumbMediaInfo);
		}
	}

	protected void startLoadingIndex(Metrics parentMetrics){
		loadedIndex(null, "no thumbnail available", parentMetrics);
	}

	@Override
	protected VideoFileIndexes readCachedIndexes() {
		return (this.videoIndex != null) ? new VideoFileIndexes(this.videoIndex, null, null) : null;
	}

	@Override
	protected void writeCachedIndex(VideoFileIndexes index) {
	}

}
