package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.export.FfmpegCommandBuilder;
import com.albenex.pss.manager.export.FileType;
import com.albenex.pss.manager.export.ProgressMonitor;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What must happen to a media file before it is stored: the probe of the file fills this in (see
 * the importer's FileProbeHandler), the download pipe carries it out with ffmpeg when
 * {@link #isConversionRequired()}.
 */
public class MediaFileConversionInfo {

	private static final Log LOG = Log.makeLog();

	/**
	 * What happens to the video or audio of the file.
	 */
	public enum StreamDisposition {
		/** Not known (yet). */
		UNKNOWN,
		/** The file has no such stream. */
		NONE,
		/** The file has the stream, but it can't be kept and is left out. */
		DISCARD,
		/** The stream is kept as it is. */
		COPY,
		/** The stream is kept, re-encoded. */
		TRANSCODE;

		/**
		 * True when the stream goes into the stored file.
		 */
		public boolean shouldOutput() {
			return this == COPY || this == TRANSCODE;
		}
	}

	/**
	 * With both NONE, isConversionRequired is false and ffmpegOutputArguments maps no stream.
	 */
	public StreamDisposition video = StreamDisposition.NONE;
	public StreamDisposition audio = StreamDisposition.NONE;

	/** Extension of the stored file, such as "mov", "jpeg" or "mp3". */
	public String newFileExtension;

	/** The container must be rewritten even when the streams are copied. */
	public boolean mustRecontain;

	public Codec originalVideoCodec;
	public Codec originalAudioCodec;
	public VideoDar originalDar;
	public Dimension originalVideoSize;

	/** Index, among the audio streams, of the one that is kept. */
	public Integer audioStreamIndex;

	/** Set when the video is scaled down (always to even sizes). */
	public Dimension newVideoResolution;
	/** Bit rate of transcoded video, in bits per second. */
	public Integer newVideoBitRate;
	/** Set when the audio is mixed down, e.g. to 2 channels. */
	public Integer newAudioChannelCount;

	/** Expected size of the stored file, when it is re-encoded. */
	public Long estimatedSize;

	/** Set when ffmpeg failed to convert the file. */
	public boolean conversionFailed;

	/**
	 * True when the stored file can't be the file as it came: a stream is re-encoded or left out,
	 * or the container must be rewritten.
	 */
	public boolean isConversionRequired() {
		// COPY and NONE need nothing by themselves, but a copied stream still needs conversion
		// when it is scaled or mixed down.
		return mustRecontain
			|| video == StreamDisposition.TRANSCODE || audio == StreamDisposition.TRANSCODE
			|| video == StreamDisposition.DISCARD || audio == StreamDisposition.DISCARD
			|| newVideoResolution != null || newAudioChannelCount != null;
	}

	/**
	 * The ffmpeg arguments, between the input and the output file, that carry out this conversion.
	 */
	String[] ffmpegOutputArguments() {
		List<String> args = new ArrayList<>();
		if (video.shouldOutput()) {
			args.add("-map");
			args.add("0:v:0");
			// A copied stream can't be scaled, so a set newVideoResolution re-encodes even a COPY
			// video.
			if (video == StreamDisposition.COPY && newVideoResolution == null) {
				args.add("-c:v");
				args.add("copy");
			} else if ("jpeg".equals(newFileExtension)) {
				args.add("-frames:v");
				args.add("1");
				args.add("-c:v");
				args.add("mjpeg");
				args.add("-q:v");
				args.add("2");
				args.add("-pix_fmt");
				args.add("yuvj420p");
				if (newVideoResolution != null) {
					args.add("-vf");
					// E.g. 1280x720 gives "scale=1280:720"; the size is used as set.
					args.add("scale=" + newVideoResolution.width + ":" + newVideoResolution.height);
				}
			} else {
				args.add("-c:v");
				args.add("libx264");
				args.add("-pix_fmt");
				args.add("yuv420p");
				// libx264 with yuv420p needs even sizes, which newVideoResolution keeps.
				if (newVideoResolution != null) {
					args.add("-vf");
					args.add("scale=" + newVideoResolution.width + ":" + newVideoResolution.height);
				}
				if (newVideoBitRate != null) {
					args.add("-b:v");
					args.add(String.valueOf(newVideoBitRate));
				}
			}
		}
		if (audio.shouldOutput()) {
			args.add("-map");
			// Picks the kept stream by its index among the audio streams: index 2 gives "0:a:2",
			// none set gives "0:a:0".
			args.add("0:a:" + (audioStreamIndex != null ? audioStreamIndex : 0));
			if (audio == StreamDisposition.COPY && newAudioChannelCount == null) {
				args.add("-c:a");
				args.add("copy");
			} else {
				args.add("-c:a");
				// Re-encoded audio is MP3 for an mp3 file and AAC for any other.
				args.add("mp3".equals(newFileExtension) ? "libmp3lame" : "aac");
				if (newAudioChannelCount != null) {
					args.add("-ac");
					args.add(String.valueOf(newAudioChannelCount));
				}
			}
		}
		// For any other extension no -f is given, and ffmpeg picks the format from the output
		// file's name.
		if ("mov".equals(newFileExtension)) {
			args.add("-f");
			args.add("mov");
		} else if ("jpeg".equals(newFileExtension)) {
			args.add("-f");
			args.add("mjpeg");
		} else if ("mp3".equals(newFileExtension)) {
			args.add("-f");
			args.add("mp3");
		}
		return args.toArray(new String[0]);
	}

	/**
	 * Converts src into dest with ffmpeg. A failed conversion is logged and marked in
	 * {@link #conversionFailed} rather than thrown, so the caller decides what to keep.
	 *
	 * @param hangTimeoutSecs How long ffmpeg may go without progress before it is stopped.
	 * @param env Extra environment of the ffmpeg process, or null.
	 * @param progressMonitor Told the converted position in tenths of a second, or null.
	 */
	public void convertFile(String ffmpegTool, String src, File dest, int hangTimeoutSecs, Map<String, String> env,
			ProgressMonitor progressMonitor) throws InterruptedException {
		FfmpegCommandBuilder ffmpeg = new FfmpegCommandBuilder(ffmpegTool, hangTimeoutSecs);
		ffmpeg.setDescription("ffmpeg-convert");
		ffmpeg.inputSingleFile(src, FileType.FILE);
		ffmpeg.add(ffmpegOutputArguments());
		ffmpeg.outputFile(dest);
		try {
			ffmpeg.run(env, progressMonitor);
			// Reset, so a later successful run clears an earlier failure.
			conversionFailed = false;
		} catch (IOException e) {
			LOG.error(e, "Conversion of %s failed", src);
			conversionFailed = true;
		}
	}
}
