/*
 * Holds one set of audio, video and encoder settings in which every field may be null, meaning not
 * set. The Builder is filled either field by field through setters, as parseRule does for a rule,
 * or by repeated apply calls, as findMapping does over the rule list. Because apply only fills
 * fields that are still null, the first rule in list order to set a field decides it. build then
 * clamps jpegQscale and returns the record.
 */
package com.albenex.pss.mediaserver;

public record PlayQualityCodecValues(
	// audio
	Integer audioBitRate,
	// video
	Integer maxPixelsPerFrame,
	Integer maxFrameRate,
	// video (jpeg)
	Integer jpegQscale,		// lower is better
	Integer minJpegQscale,	// lower bound for jpegQscale
	// video (non-jpeg)
	Integer videoBitRate,
	Double videoBitRateFactor,
	Integer videoPassthroughLimit,
	// other
	String h264Profile,
	String x264Preset,
	String x264Tune,
	String x264Opts,
	Double x264BufferSizeFrames,
	Double maxSampleSizeFactor,
	String threads
) {
	/**
	 * Mutable and not synchronized; findMapping creates a fresh one per call. Every field starts
	 * null, so nothing is set until a setter or apply supplies it.
	 */
	public static class Builder {
		// audio
		private Integer audioBitRate;
		// video
		private Integer maxPixelsPerFrame;
		private Integer maxFrameRate;
		// video (jpeg)
		private Integer jpegQscale;
		private Integer minJpegQscale;
		// video (non-jpeg)
		private Integer videoBitRate;
		private Double videoBitRateFactor;
		private Integer videoPassthroughLimit;
		
		// other
		private String h264Profile;
		private String x264Preset;
		private String x264Tune;
		private String x264Opts;
		private Double x264BufferSizeFrames;
		private Double maxSampleSizeFactor;
		private String threads;
				
		public PlayQualityCodecValues build() {
			// fixup changes the builder's own fields, so a later build on the same builder returns
			// the already clamped values.
			fixup();
			
			return new PlayQualityCodecValues(audioBitRate, maxPixelsPerFrame, maxFrameRate, 
					jpegQscale, minJpegQscale, videoBitRate, videoBitRateFactor, videoPassthroughLimit, h264Profile, x264Preset, x264Tune, x264Opts, x264BufferSizeFrames, maxSampleSizeFactor, threads);
		}

		/**
		 * Update each null value with the value from the other PlayQualityCodecValues, if present
		 */
		public void apply(PlayQualityCodecValues other) {
			// Only null fields are filled, so values already present are never overwritten:
			// applying a LOWEST rule with audioBitRate 48000 and then a rule with 192000 leaves
			// 48000. A field that other leaves null stays null here, for a later apply to fill.
			if (audioBitRate == null) { audioBitRate = other.audioBitRate; }
			if (maxPixelsPerFrame == null) { maxPixelsPerFrame = other.maxPixelsPerFrame; }
			if (maxFrameRate == null) { maxFrameRate = other.maxFrameRate; }
			if (jpegQscale == null) { jpegQscale = other.jpegQscale; }
			if (minJpegQscale == null) { minJpegQscale = other.minJpegQscale; }
			if (videoBitRate == null) { videoBitRate = other.videoBitRate; }
			if (videoBitRateFactor == null) { videoBitRateFactor = other.videoBitRateFactor; }
			if (videoPassthroughLimit == null) { videoPassthroughLimit = other.videoPassthroughLimit; }
			
			if (h264Profile == null) { h264Profile = other.h264Profile; }
			if (x264Preset == null) { x264Preset = other.x264Preset; }
			if (x264Tune == null) { x264Tune = other.x264Tune; }
			if (x264Opts == null) { x264Opts = other.x264Opts; }
			if (x264BufferSizeFrames == null) { x264BufferSizeFrames = other.x264BufferSizeFrames; }
			if (maxSampleSizeFactor == null) { maxSampleSizeFactor = other.maxSampleSizeFactor; }
			if (threads == null) { threads = other.threads; }
		}
		
		private void fixup() {
			// Keep jpegQscale at or above the lower bound given by the resolution rules
			if (jpegQscale != null && minJpegQscale != null) {
				jpegQscale = Math.max(jpegQscale, minJpegQscale);
			}
		}

		/**
		 * Setters overwrite unconditionally, unlike apply, and passing null clears the field.
		 */
		public void setAudioBitRate(Integer audioBitRate) {
			this.audioBitRate = audioBitRate;
		}
		public void setMaxPixelsPerFrame(Integer maxPixelsPerFrame) {
			this.maxPixelsPerFrame = maxPixelsPerFrame;
		}
		public void setMaxFrameRate(Integer maxFrameRate) {
			this.maxFrameRate = maxFrameRate;
		}
		public void setJpegQscale(Integer jpegQscale) {
			this.jpegQscale = jpegQscale;
		}
		public void setMinJpegQscale(Integer minJpegQscale) {
			this.minJpegQscale = minJpegQscale;
		}
		public void setVideoBitRate(Integer videoBitRate) {
			this.videoBitRate = videoBitRate;
		}
		public void setVideoBitRateFactor(Double videoBitRateFactor) {
			this.videoBitRateFactor = videoBitRateFactor;
		}
		public void setVideoPassthroughLimit(Integer videoPassthroughLimit) {
			this.videoPassthroughLimit = videoPassthroughLimit;
		}
		public void setH264Profile(String h264Profile) {
			this.h264Profile = h264Profile;
		}
		public void setX264Preset(String x264Preset) {
			this.x264Preset = x264Preset;
		}
		public void setX264Tune(String x264Tune) {
			this.x264Tune = x264Tune;
		}
		public void setX264Opts(String x264Opts) {
			this.x264Opts = x264Opts;
		}
		public void setX264BufferSizeFrames(Double x264BufferSizeFrames) {
			this.x264BufferSizeFrames = x264BufferSizeFrames;
		}
		public void setMaxSampleSizeFactor(Double maxSampleSizeFactor) {
			this.maxSampleSizeFactor = maxSampleSizeFactor;
		}
		public void setThreads(String threads) {
			this.threads = threads;
		}
	}
}
