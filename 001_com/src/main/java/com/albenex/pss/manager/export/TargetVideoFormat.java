/*
 * Describes an export target (frame size, display aspect ratio, safe areas, bit rate, encoding
 * speed, size overhead and ffmpeg output options) and derives estimates and placement from it.
 * Static factories build DVD, MP4 (software or NVENC H.264), MP3 and JPG variants, and forSubArea
 * derives a copy without options for a region of the frame. Callers use getMaxBytesUsed and the
 * image estimates for sizing, getTargetArea* to position images with non-square pixels taken into
 * account, and getSplitPoint to cut long footage into fixed-length chunks.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TargetVideoFormat implements SplitPointDecider {

	static final int AAC_BIT_RATE = 128000;
	private final static int DVD_VIDEO_TARGET_BITRATE = 5000000;
	private final static int DVD_AUDIO_BITRATE = 448000;
	private final static int DVD_ENCODING_RATE = 11359200;
	private final static int MP4_ENCODING_RATE = 4800000;
	private final static int MP3_ENCODING_RATE = 4800000;
	private final static long PREFERRED_SPLIT_POINT_SECS = 8;
	private final static double H264_IMAGE_COMPRESS_FACTOR = 0.2;
	private final static int MP3_BITRATE = 192000;
	// Assumed JPEG bytes per megapixel
	private final static int JPEG_BYTES_PER_MP = 300000;
	private final static int JPEG_MS_PER_MP = 50;
	private final static int MP4_FRAMERATE = 150;
	public static final int VIDEO_MIN_BUFFER_SIZE = 2000000;
	private final static double DVD_TRANSCODE_OVERHEAD = 1.04;
	private final static double MP4_TRANSCODE_OVERHEAD = 1.05;
	/**
	 * This field is public and mutable, and its value is copied into the option lists when a
	 * factory runs, so a change only affects formats built afterwards.
	 */
	public static String MAX_THREADS = "auto";

	private final String targetMediaName;
	private final Dimension resolution;
	private final Dimension aspectRatio;
	private final Rectangle titleSafeArea;
	private final Rectangle actionSafeArea;
	/**
	 * Holds bits per second for audio and video formats, but bytes per megapixel for JPG.
	 */
	private final int bitRate;
	/**
	 * Divisor in getEncodingFactor; for JPG it holds milliseconds per megapixel and drives
	 * getImageTimeEstimate.
	 */
	private final int encodingRate;
	private final double overhead;
	private final int audioChannels;
	private final List<String> ffmpegOutputOptions;
	private final String fileExtension;
	/**
	 * Zero means no fixed rate; among the factories only forDvd sets one, and forSubArea copies
	 * the parent's value.
	 */
	private final double fixedFrameRate;
	/**
	 * When true, getTargetArea fills the whole area if the fitted size is within 4% of it.
	 */
	private boolean stretchVideosIfCloseToTargetAspectRatio;
	private double stillImageSizeFactor;
	private VideoFileMediaType mediaType;

	public TargetVideoFormat(final String targetName, final Dimension resolution, final Dimension aspectRatio, final Rectangle titleSafeArea, final Rectangle actionSafeArea, final double fixedFrameRate,
	final int bitrate, final int encodingRate, final double overhead, final int audioChannels,
	final List<String> ffmpegOutputOptions,
	final String fileExtension, final boolean stretchVideosIfCloseToTargetAspectRatio, final double stillImageSizeFactor, final VideoFileMediaType mediaType) {
		this.targetMediaName = targetName;
		this.resolution = resolution;
		this.aspectRatio = aspectRatio;
		this.titleSafeArea = titleSafeArea;
		this.actionSafeArea = actionSafeArea;
		this.bitRate = bitrate;
		this.encodingRate = encodingRate;
		this.overhead = overhead;
		this.audioChannels = audioChannels;
		this.ffmpegOutputOptions = ffmpegOutputOptions;
		this.fileExtension = fileExtension;
		this.fixedFrameRate = fixedFrameRate;
		this.stretchVideosIfCloseToTargetAspectRatio = stretchVideosIfCloseToTargetAspectRatio;
		this.stillImageSizeFactor = stillImageSizeFactor;
		this.mediaType = mediaType;
	}

	/**
	 * The bitrate is video plus audio, and -b:v, -minrate and -maxrate are all pinned to the same
	 * video rate.
	 */
	public static TargetVideoFormat forDvd(final TvNorm tvNorm, final AspectRatio aspectRatio) {
		return new TargetVideoFormat(
		"DVD",
		tvNorm.getDvdResolution(), aspectRatio.toDimension(), tvNorm.getDvdTitleSafeArea(aspectRatio), tvNorm.getDvdActionSafeArea(aspectRatio),
		tvNorm.getFramesPerSecond(),
		DVD_VIDEO_TARGET_BITRATE + DVD_AUDIO_BITRATE, DVD_ENCODING_RATE, DVD_TRANSCODE_OVERHEAD, 2,
		Arrays.asList("-fflags", "genpts", "-target", tvNorm.getFfmpegDvdTarget(),
		"-b:v", Integer.toString(DVD_VIDEO_TARGET_BITRATE), "-minrate:v", Integer.toString(DVD_VIDEO_TARGET_BITRATE),
		"-maxrate:v", Integer.toString(DVD_VIDEO_TARGET_BITRATE), "-aspect", aspectRatio.toString(), "-threads", MAX_THREADS),
		".mpg", true, 1.0, VideoFileMediaType.VIDEO);
	}

	/**
	 * originalFps is unboxed when hardware acceleration is chosen, so it must be non-null in that
	 * case.
	 */
	public static TargetVideoFormat forMp4(final Dimension resolution, final Dimension aspectRatio, final int videoBitRate, Double originalFps, boolean hardwareAcceleration) {
		return hardwareAcceleration? forMp4Nvenc(resolution, aspectRatio, videoBitRate, originalFps) : forMp4Sw(resolution, aspectRatio, videoBitRate);
	}

	/**
	 * The display aspect ratio and both safe areas equal the full frame, meaning square pixels and
	 * no margins; the buffer is never below VIDEO_MIN_BUFFER_SIZE.
	 */
	private static TargetVideoFormat forMp4Sw(Dimension resolution, Dimension aspectRatio, int videoBitRate) {
		return new TargetVideoFormat(
				"MP4",
				resolution, resolution, new Rectangle(resolution), new Rectangle(resolution),
				0.0,
				videoBitRate + AAC_BIT_RATE, MP4_ENCODING_RATE, MP4_TRANSCODE_OVERHEAD, 2,
				Arrays.asList(
						"-acodec", "aac", "-strict", "-2", "-ar", "48000", "-ac", "2", "-cutoff", "15000", "-b:a", "64000", "-async", "1",
						"-vcodec", "h264", "-fps_mode", "vfr", "-enc_time_base:v", "1:150", "-pix_fmt:v", "yuv420p", "-profile:v", "baseline", "-preset:v", "fast", "-g", "50", "-crf", "20",
						"-maxrate:v", Integer.toString(videoBitRate),
						"-bufsize:v", Integer.toString(Math.max(VIDEO_MIN_BUFFER_SIZE, videoBitRate)),
						"-video_track_timescale", "90000",
						"-f", "mp4",
						"-aspect", aspectRatio.width + ":" + aspectRatio.height,
						"-threads", MAX_THREADS),
				".mp4", false, H264_IMAGE_COMPRESS_FACTOR, VideoFileMediaType.VIDEO);
	}

	/**
	 * Uses the same settings as forMp4Sw, but encodes with h264_nvenc and adds an explicit -b:v
	 * target equal to the max rate.
	 */
	private static TargetVideoFormat forMp4Nvenc(Dimension resolution, Dimension aspectRatio, int videoBitRate, double originalFps) {
		return new TargetVideoFormat(
				"MP4",
				resolution, resolution, new Rectangle(resolution), new Rectangle(resolution),
				0.0,
				videoBitRate + AAC_BIT_RATE, MP4_ENCODING_RATE, MP4_TRANSCODE_OVERHEAD, 2,
				Arrays.asList(
						"-acodec", "aac", "-strict", "-2", "-ar", "48000", "-ac", "2", "-cutoff", "15000", "-b:a", "64000", "-async", "1",
						"-vcodec", "h264_nvenc", "-fps_mode", "vfr",
						"-enc_time_base:v", "1:150", "-pix_fmt:v", "yuv420p",
						"-profile:v", "baseline",
						"-preset:v", "fast",
						"-g", "50",
						"-crf", "20",
						"-b:v", Integer.toString(videoBitRate),
						"-maxrate:v", Integer.toString(videoBitRate),
						"-bufsize:v", Integer.toString(Math.max(VIDEO_MIN_BUFFER_SIZE, videoBitRate)),
						"-video_track_timescale", "90000",
						"-f", "mp4",
						"-aspect", aspectRatio.width + ":" + aspectRatio.height,
						"-threads", MAX_THREADS),
				".mp4", false, H264_IMAGE_COMPRESS_FACTOR, VideoFileMediaType.VIDEO);
	}

	/**
	 * This format is audio only, with no resolution, aspect ratio or safe areas, so getMegapixels,
	 * getPar, forSubArea and fitted getTargetArea calls must not be used on it.
	 */
	public static TargetVideoFormat forMp3() {
		return new TargetVideoFormat(
				"MP3",
				null, null, null, null,
				0.0,
				MP3_BITRATE, MP3_ENCODING_RATE, 1.0, 0,
				Arrays.asList(
						"-acodec", "mp3", "-ar", "44100", "-ac", "2", "-vn", "-b:a", String.valueOf(MP3_BITRATE),
						"-f", "mp3"
						), ".mp3", false, 1.0, VideoFileMediaType.AUDIO);
	}

	/**
	 * bitRate and encodingRate carry bytes and milliseconds per megapixel here; -frames:v 1 writes
	 * a single still.
	 */
	public static TargetVideoFormat forJpg(final Dimension resolution) {
		return new TargetVideoFormat(
				"JPG",
				resolution, resolution, new Rectangle(resolution), new Rectangle(resolution),
				0.0,
				JPEG_BYTES_PER_MP, JPEG_MS_PER_MP, 1.0, 0,
				Arrays.asList(
						"-vcodec", "mjpeg", "-threads", MAX_THREADS, "-qscale:v", "2", "-qmin", "1", "-qmax", "1", "-frames:v", "1"),
				".jpg", false, 1.0, VideoFileMediaType.IMAGE);
	}

	public String getTargetMediaName() {
		return targetMediaName;
	}

	public Dimension getResolution() {
		return resolution;
	}

	public Dimension getAspectRatio() {
		return aspectRatio;
	}

	public Rectangle getTitleSafeArea() {
		return titleSafeArea;
	}

	public Rectangle getActionSafeArea() {
		return actionSafeArea;
	}

	public int getBitrate() {
		return bitRate;
	}

	/**
	 * Gives the bitrate relative to encoding speed; for example, DVD gives 5,448,000 ÷ 11,359,200
	 * ≈ 0.48.
	 */
	public double getEncodingFactor() {
		return (double)bitRate / (double)encodingRate;
	}

	/**
	 * Multiplies encodingRate by megapixels; a 1920×1080 JPG gives 50 × 2.0736 → 103.
	 */
	public long getImageTimeEstimate() {
		return (long)(encodingRate * getMegapixels());
	}

	public double getFixedFrameRate() {
		return fixedFrameRate;
	}

	/**
	 * An exact match with NTSC's 29.97 becomes the rational 30000/1001; any other rate is printed
	 * as a decimal such as 25.0.
	 */
	public String getFixedFrameRateForFfmpeg() {
		return (fixedFrameRate == TvNorm.NTSC.getFramesPerSecond())? "30000/1001" : Double.toString(fixedFrameRate);
	}

	public List<String> getFfmpegOutputOptions() {
		return ffmpegOutputOptions;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Bytes = seconds × bits/s × overhead ÷ 8; for example, MP4 at 2,000,000 video bps is
	 * 2,128,000 bps in total, so 60 s gives 16,758,000 bytes.
	 */
	public long getMaxBytesUsed(final double videoDurationSeconds) {
		return Math.round(videoDurationSeconds * bitRate * overhead / 8);
	}

	/**
	 * For JPG this is bytes per megapixel × megapixels, so 1920×1080 gives 300,000 × 2.0736 =
	 * 622,080.
	 */
	public long getImageMaxBytesUsed() {
		return (long)(bitRate * getMegapixels());
	}

	private double getMegapixels() {
		return (resolution.width * resolution.height / 1e6);
	}

	public Rectangle getTargetAreaForTitle(final Dimension imageAspectRatio) {
		return getTargetArea(imageAspectRatio, titleSafeArea);
	}

	public Rectangle getTargetAreaForAction(final Dimension imageAspectRatio) {
		return getTargetArea(imageAspectRatio, actionSafeArea);
	}

	/**
	 * Keeps the display shape of the region: the aspect width scales by the sub-area width, and
	 * the height by sub-area height × frame width ÷ frame height, computed in long to avoid int
	 * overflow. For example, 16:9 on 720×576 with a 360×288 region gives 5760×3240, which is still
	 * 16:9. Rates, overhead, options and extension are cleared, and stretching is enabled.
	 */
	public TargetVideoFormat forSubArea(final Dimension subArea) {
		Rectangle rect = new Rectangle(subArea);
		return new TargetVideoFormat(targetMediaName + "-sub",
		subArea.getSize(), new Dimension(aspectRatio.width * subArea.width, (int)((long)aspectRatio.height * subArea.height * resolution.width / resolution.height)), rect, rect,
		fixedFrameRate,
		0, 0, 0.0, audioChannels, Collections.emptyList(), null, true, stillImageSizeFactor, mediaType);
	}

	/**
	 * Fits an image of the given display aspect ratio inside targetArea, centred and without
	 * distortion; a null or non-positive aspect returns targetArea itself.
	 */
	private Rectangle getTargetArea(final Dimension imageAspectRatio, final Rectangle targetArea) {
		if ((imageAspectRatio != null) && (imageAspectRatio.width > 0) && (imageAspectRatio.height > 0)) {
			// work out dimensions and position of image, preserving image aspect ratio
			// need to take into account non square pixels (e.g. in dvd)
			int targetPixelHeight = targetArea.height;
			// Computes the image width in square pixels at full height, then converts it to frame
			// pixels by dividing by the pixel aspect ratio. For example, a 1920×1080 MP4 target
			// with a 4:3 image gives 1440 in both, leaving 240 of padding on each side.
			int targetSquarePixelWidth = (int)Math.round((double)targetArea.height * imageAspectRatio.width / imageAspectRatio.height);
			int targetPixelWidth = (int)Math.round((double)targetSquarePixelWidth * aspectRatio.height / aspectRatio.width * resolution.width / resolution.height);
			if (targetPixelWidth > targetArea.width) {
				// doesn't fit - match to width
				targetPixelWidth = targetArea.width;
				int targetSquarePixelHeight = (int)Math.round((double)targetArea.width * imageAspectRatio.height / imageAspectRatio.width);
				// Applies the reverse conversion: the frame-pixel height is the square-pixel
				// height multiplied by the pixel aspect ratio.
				targetPixelHeight = (int)Math.round((double)targetSquarePixelHeight * aspectRatio.width / aspectRatio.height * resolution.height / resolution.width);
				if (targetPixelHeight > targetArea.height) {
					// even matching to width didn't work!
					targetPixelHeight = targetArea.height;
				}
			}
			if (this.stretchVideosIfCloseToTargetAspectRatio) {
				// Fills the whole area when the summed width and height gap is under 1/25 of width
				// plus height.
				if ((Math.abs(targetArea.width - targetPixelWidth) + Math.abs(targetArea.height - targetPixelHeight)) * 25 < (targetPixelWidth + targetPixelHeight)) {
					targetPixelWidth = targetArea.width;
					targetPixelHeight = targetArea.height;
				}
			}
			final int hpad = targetArea.width - targetPixelWidth;
			final int vpad = targetArea.height - targetPixelHeight;
			// Half of the spare space goes to the left or top, offset from the area origin and
			// clamped at zero.
			final int leftPad = Math.max(0, targetArea.x + (hpad / 2));
			final int topPad = Math.max(0, targetArea.y + (vpad / 2));
			return new Rectangle(leftPad, topPad, targetPixelWidth, targetPixelHeight);
		}
		else {
			return targetArea;
		}
	}

	@Override
	public double getSplitPoint(double durationToBeSplit) {
		// Above 9 s, the split falls on a multiple of 8 s near the middle and never before 8 s: 40
		// s → round(2.5) = 3 → 24 s, and 20 s → 8 s. Shorter spans split exactly in half.
		if (durationToBeSplit > PREFERRED_SPLIT_POINT_SECS + 1) {
			return Math.max(PREFERRED_SPLIT_POINT_SECS, Math.round(durationToBeSplit / (2 * PREFERRED_SPLIT_POINT_SECS)) * PREFERRED_SPLIT_POINT_SECS);
		}
		else {
			return durationToBeSplit / 2.0;
		}
	}

	/**
	 * Pixel aspect ratio = (aspect width × frame height) ÷ (frame width × aspect height); for
	 * example, 4:3 on 720×576 gives 2304 ÷ 2160 ≈ 1.067. A near-zero denominator falls back to
	 * 1.0.
	 */
	public double getPar() {
		double num = (double)aspectRatio.width * resolution.height;
		double denom = (double)resolution.width * aspectRatio.height;
		return (denom > 0.01)? (num / denom) : 1.0;
	}

	public double getStillImageSizeFactor() {
		return stillImageSizeFactor;
	}

	public VideoFileMediaType getMediaType() {
		return mediaType;
	}

	public int getAudioChannelCount() {
		return audioChannels;
	}
}
