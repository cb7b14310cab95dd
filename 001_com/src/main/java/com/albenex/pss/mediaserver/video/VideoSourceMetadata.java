/*
 * Immutable description of a media source: per-stream formats, external metadata, container format
 * info, duration, time zone and parsed timecode track. Changes go through a Builder, which edit()
 * seeds with every field of an existing instance. So withPadding, clipped and videoAudioSplice
 * each return a new object and leave the original untouched. A timecode track format is parsed
 * once into field and separator lists when it is handed to the builder.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.ParsedTimecodeTrack;
import com.albenex.pss.mediaserver.TimecodeTrackField;
import com.albenex.pss.mediaserver.TimecodeTrackInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;

public class VideoSourceMetadata {
	public final VideoStreamMetadata video;
	public final AudioStreamMetadata audio;
	public final SubtitleStreamMetadata subtitle;
	public final VideoSourceExternalMetadata externalMetadata;
	public final VideoFormatMediaInfo formatInfo;
	public final double duration;
	public final String timeZone;
	public final ParsedTimecodeTrack timecodeTrack;
	
	private VideoSourceMetadata(VideoStreamMetadata video, AudioStreamMetadata audio, SubtitleStreamMetadata subtitle, VideoSourceExternalMetadata externalMetadata, VideoFormatMediaInfo formatInfo, double duration, String timeZone, ParsedTimecodeTrack timecodeTrack){
		this.video = video;
		this.audio = audio;
		this.subtitle = subtitle;
		this.externalMetadata = externalMetadata;
		this.formatInfo = formatInfo;
		this.duration = duration;
		this.timeZone = timeZone;
		this.timecodeTrack = timecodeTrack;
	}

	public static Builder build(){
		return new Builder();
	}

	public Builder edit(){
		return new Builder(this);
	}
	
	/**
	 * Empty metadata: every reference is null and duration is 0.
	 */
	public static VideoSourceMetadata none(){
		return new VideoSourceMetadata(null, null, null, null, null, 0, null, null);
	}
	
	public VideoSourceMetadata withPadding(double padStart, double padEnd){
		Builder builder = edit();
		if (this.externalMetadata != null){
			// Moves the external start earlier by padStart seconds, converted to whole
			// milliseconds by truncation; duration 10 with pads of 2 and 1 gives a start 2000 ms
			// earlier and a duration of 13.
			builder.externalMetadata(this.externalMetadata.withOffset((long) (-padStart * 1000.0)));
		}
		return builder.duration(this.duration + padStart + padEnd).toMeta();
	}

	public VideoSourceMetadata clipped(double clipToStartOffset, double duration){
		Builder builder = edit();
		if (this.externalMetadata != null){
			builder.externalMetadata(this.externalMetadata.withOffset((long) (clipToStartOffset * 1000.0)));
		}
		// Keeps no more than what remains after the offset: duration 10, offset 3 and a requested
		// 20 give 7.
		return builder.duration(Math.min(duration, this.duration - clipToStartOffset)).toMeta();
	}
	
	/**
	 * At least one argument must be non-null. Container format info is dropped either way; without
	 * video, the audio side's video and subtitle are cleared so that only its audio and shared
	 * fields remain.
	 */
	public static VideoSourceMetadata videoAudioSplice(VideoSourceMetadata video, VideoSourceMetadata audio){
		Builder builder;
		if (video != null){
			// The video side keeps its own video, subtitle, timing and timecode data, and takes
			// only the audio stream from the other side.
			builder = video.edit().formatInfo(null).audio((audio != null) ? audio.audio : null);
		} else {
			builder = audio.edit().formatInfo(null).video(null).subtitle(null);
		}
		return builder.toMeta();
	}
	
	public static class Builder {
		/**
		 * Shared by all builders; the parser keeps no state between calls.
		 */
		private static final TimecodeTrackParser timecodeTrackParser = new TimecodeTrackParser();
		private VideoStreamMetadata video;
		private AudioStreamMetadata audio;
		private SubtitleStreamMetadata subtitle;
		private VideoSourceExternalMetadata externalMetadata;
		private VideoFormatMediaInfo formatInfo;
		private double duration;
		private String timeZone;
		private ParsedTimecodeTrack timecodeTrack;

		private Builder(){
		}
		
		private Builder(VideoSourceMetadata meta){
			this.video = meta.video;
			this.audio = meta.audio;
			this.subtitle = meta.subtitle;
			this.externalMetadata = meta.externalMetadata;
			this.formatInfo = meta.formatInfo;
			this.duration = meta.duration;
			this.timeZone = meta.timeZone;
			this.timecodeTrack = meta.timecodeTrack;
		}

		public Builder video(VideoStreamMetadata video){
			this.video = video;
			return this;
		}

		public Builder audio(AudioStreamMetadata audio){
			this.audio = audio;
			return this;
		}

		public Builder subtitle(SubtitleStreamMetadata subtitle){
			this.subtitle = subtitle;
			return this;
		}

		public Builder externalMetadata(VideoSourceExternalMetadata externalMetadata){
			this.externalMetadata = externalMetadata;
			return this;
		}

		public Builder formatInfo(VideoFormatMediaInfo formatInfo){
			this.formatInfo = formatInfo;
			return this;
		}

		public Builder duration(double duration){
			this.duration = duration;
			return this;
		}

		public Builder timeZone(String timezone){
			this.timeZone = timezone;
			return this;
		}
		
		/**
		 * A null argument leaves any existing track in place instead of clearing it, unlike the
		 * other setters.
		 */
		public Builder timecodeTrack(TimecodeTrackInfo timecodeTrack){
			if (timecodeTrack != null){
				this.timecodeTrack = parseTimecodeTrack(timecodeTrack);
			}
			return this;
		}
		
		public Builder parsedTimecodeTrack(ParsedTimecodeTrack timecodeTrack){
			if (timecodeTrack != null){
				this.timecodeTrack = timecodeTrack;
			}
			return this;
		}
		
		public VideoSourceMetadata toMeta(){
			return new VideoSourceMetadata(video, audio, subtitle, externalMetadata, formatInfo, duration, timeZone, timecodeTrack);
		}
		
		private static ParsedTimecodeTrack parseTimecodeTrack(TimecodeTrackInfo src){
			// Fields are parsed once and passed in, so parseSeparators does not parse the format
			// again.
			final TimecodeTrackField[] fields = timecodeTrackParser.parseFields(src.format());
			return new ParsedTimecodeTrack(src, fields, timecodeTrackParser.parseSeparators(src.format(), fields));
		}
	}

}
