/*
 * Transcodes one video spec's time span into a segment file in the target format with a single
 * ffmpeg run. doRun chooses the filter chains by media type (redacted, scaled and cropped video
 * with any overlay, redacted audio, or both), then appends a duration limit, the format's output
 * options and the output file.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.ffmpeg.AvUtil;

import java.io.File;
import java.io.IOException;

public class TranscodeVideoSegmentTask extends VideoSegmentProducerTask {

	static final double TRANSCODE_OVERHEAD = 1.04;
	static final double SESSION_OVERHEAD = 2;
	private String watermark;
	private ExportVideoFileSpec file;
	private TargetVideoFormat targetFormat;
	private double transcodedFootageDurationSecs;

	public TranscodeVideoSegmentTask(ExportTaskHelper helper, ExportVideoFileSpec video, TargetVideoFormat targetFormat, final String watermark) {
		super(helper, "Processing video", video.duration, targetFormat, 1.0, 1.0);
		this.type = ExportTaskType.FFMPEG;
		this.file = video;
		this.watermark = watermark;
		this.targetFormat = targetFormat;
	}

	public VideoFile getVideoFile() {
		return file.videoFile;
	}

	@Override
	protected void doRun() throws InterruptedException, IOException {
		final ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
		final File mpegFile = segment.getTargetFile("segment", targetFormat.getFileExtension());
		// When the helper says the task should not really run, only a stub output file is created
		// and no footage time is counted.
		if (!helper.shouldRunTaskEvenForSimulatedRun()) {
			FileUtil.createStubFile(mpegFile);
			return;
		}
		// This value accumulates, so each real run adds the spec's duration again.
		transcodedFootageDurationSecs += file.duration;
		AvUtil.AvFilterLink[] filterLinks;
		switch (targetFormat.getMediaType()) {
			case VIDEO:
				filterLinks = new AvUtil.AvFilterLink[] {
				createVideoLink(ffmpeg),
				ffmpeg.getRedactedAudio(file)
				};
				break;
			case AUDIO:
				filterLinks = new AvUtil.AvFilterLink[] {
				ffmpeg.getRedactedAudio(file)
				};
				break;
			case IMAGE:
				filterLinks = new AvUtil.AvFilterLink[] {
				createVideoLink(ffmpeg)
				};
				break;
			default:
				throw new IOException("Attempting to transcode invalid media type: " + targetFormat.getMediaType());
		}
		// The flag is true only for formats with a fixed frame rate; among the factories shown,
		// that is DVD.
		ffmpeg.completeFilters(targetFormat.getFixedFrameRate() > 0, filterLinks);
		// Stills have no duration, so -t is added only for video and audio.
		if (targetFormat.getMediaType() != VideoFileMediaType.IMAGE) {
			ffmpeg.add("-t", "" + file.duration);
		}
		ffmpeg.addAll(targetFormat.getFfmpegOutputOptions());
		ffmpeg.outputFile(mpegFile);
		ffmpeg.run();
	}

	private AvUtil.AvFilterLink createVideoLink(final ExportFfmpegCommand ffmpegArgs) throws IOException, InterruptedException {
		AvUtil.AvFilterLink videoLink = ffmpegArgs.getScaledCroppedRedactedVideo(file, targetFormat, watermark);
		// A null aspect makes getTargetAreaForAction return the whole action-safe area unchanged.
		videoLink = ffmpegArgs.addOverlayImageIfRequired(videoLink, targetFormat.getTargetAreaForAction(null), file.duration, targetFormat.getMediaType() == VideoFileMediaType.IMAGE);
		return videoLink;
	}

	@Override
	protected double getTranscodedFootageDurationSecs() {
		return transcodedFootageDurationSecs;
	}
}
