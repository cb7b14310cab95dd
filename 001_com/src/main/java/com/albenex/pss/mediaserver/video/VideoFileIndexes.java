/*
 * Bundles the video, audio and subtitle indexes read from one file, with an optional time zone and
 * timecode track.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.TimecodeTrackInfo;

import java.util.Collections;
import java.util.Map;

class VideoFileIndexes {
	final VideoFileVideoIndex vindex;
	final VideoFileAudioIndex aindex;
	final Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> sindexes;
	final String timeZone; //optional
	final TimecodeTrackInfo timecodeTrack; //optional
	public VideoFileIndexes(VideoFileVideoIndex vindex, VideoFileAudioIndex aindex, Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> sindexes){
		this(vindex, aindex, sindexes, null, null);
	}
	public VideoFileIndexes(VideoFileVideoIndex vindex, VideoFileAudioIndex aindex, Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> sindexes, String timeZone, TimecodeTrackInfo timecodeTrack){
		this.vindex = vindex;
		this.aindex = aindex;
		// sindexes is never null, so getSubtitleIndex can look up without a check.
		this.sindexes = sindexes != null ? sindexes : Collections.emptyMap();
		this.timeZone = timeZone;
		this.timecodeTrack = timecodeTrack;
	}
	public double getDuration() {
		// Takes the longer of the two streams: video 10.0 and audio 10.5 give 10.5, and with
		// neither index the result is 0.0.
		double duration = (vindex != null) ? vindex.getVideoDuration() : 0.0; 
		if (aindex != null){
			duration = Math.max(duration, aindex.getVideoDuration());
		}
		return duration; 
	}
	public VideoFileSubtitleIndex getSubtitleIndex(int flag){
		final SubtitleStreamPurpose purpose = getSubtitlePurposeFromFlag(flag);
		return (purpose == null) ? null : sindexes.get(purpose);
	}
	private static SubtitleStreamPurpose getSubtitlePurposeFromFlag(int flag){
		// Bits are tested in a fixed order and the first set one wins, so a flag with both
		// SUB_BURNIN and 8 set maps to SIMPLE_BURN_IN. If no bit matches, the result is null, and
		// so is the subtitle index.
		if ((flag & VideoFrameReceiver.SUB_BURNIN) != 0){
			return SubtitleStreamPurpose.SIMPLE_BURN_IN;
		} else if ((flag & 0x10) != 0){
			return SubtitleStreamPurpose.JSON_BURN_IN;
		} else if ((flag & 8) != 0){
			return SubtitleStreamPurpose.FULL_GPS;
		} else {
			return null;
		}
	}
}
