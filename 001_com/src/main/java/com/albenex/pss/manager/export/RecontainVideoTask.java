/*
 * Rewraps one whole video file into an MP4 container with ffmpeg, copying streams by default and
 * optionally re-encoding audio to AAC and video to H.264. The constructor sizes the output temp
 * file and registers one progress step from the file size and duration. doRun then builds and runs
 * the command against a local copy of the source.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class RecontainVideoTask extends ExportTask {

	private static final Log LOG = Log.makeLog();
	private static final int ENCODING_RATE = 11359200;
	private static final int VIDEO_ENCODING_RATE = 500000;
	private static final int VIDEO_BIT_RATE = 4000000;

	private ExportTempFile segment;
	private VideoFile vf;
	private String targetName;
	private boolean transcodeAudio;
	private boolean transcodeVideo;

	protected RecontainVideoTask(final ExportTaskHelper helper, final VideoFile vf, final String targetName, final boolean transcodeAudio, final boolean transcodeVideo) {
		super(helper);
		this.vf = vf;
		this.targetName = targetName;
		this.transcodeAudio = transcodeAudio;
		this.transcodeVideo = transcodeVideo;
		// The estimate is bytes × 8 ÷ rate × 1000 milliseconds; for example, an 11,359,200-byte
		// file without video transcoding gives 8000 ms.
		long encodingTimeEstimateInMillis = Math.round(1000.0 * vf.safeGetSize() * 8.0 / (transcodeVideo? VIDEO_ENCODING_RATE : ENCODING_RATE ));
		// output size estimate: generous allowance when transcoding, otherwise the source size
		segment = new ExportTempFile(this, false, "video", transcodeVideo? (long)(VIDEO_BIT_RATE * vf.getDurationInSeconds() * 1.4 + 10000.0) : vf.safeGetSize(), true);
		// The step length is ten units per second of footage, so a 12.5 s file gives 125.
		addProgressStep("Convert video", (int)(10.0 * vf.getDurationInSeconds()), encodingTimeEstimateInMillis);
	}

	public ExportTempFile getOutput() {
		return segment;
	}


	@Override
	protected void doRun() throws InterruptedException, IOException {
		LOG.info("Exporting file for " + vf);
		// The spec spans the whole file, from 0.0 to its full duration.
		ExportVideoFileSpec spec = new ExportVideoFileSpec(vf, null, 0.0, vf.getDuration(), null, 0, 0);
		try (FileStoreTempAccess fileAccess = accessVideo(spec).accessVideoFile(vf)) {
			File target = segment.getTargetFile("recontained", FilenameUtils.getExtension(targetName));
			ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
			ffmpeg.inputSingleFile(fileAccess.getLocalFile());
			// All streams are copied by default, and the trailing ? makes each map optional, so a
			// file without audio or subtitles still converts. The later -c:a and -c:v options
			// override the copy for their stream type.
			ffmpeg.add("-c", "copy", "-map", "0:v:0?", "-map", "0:a:0?", "-map", "0:s?");
			if (transcodeAudio) {
				ffmpeg.add("-c:a", "aac", "-strict", "-2", "-ar", "48000", "-async", "1");
			}
			if (transcodeVideo) {
				ffmpeg.add("-c:v", "libx264", "-fps_mode", "vfr", "-enc_time_base:v", "1:150", "-pix_fmt:v", "yuv420p", "-profile:v", "baseline", "-preset:v", "fast", "-g", "50", "-crf", "20",
				"-maxrate:v", Integer.toString(VIDEO_BIT_RATE), "-bufsize:v", Integer.toString(VIDEO_BIT_RATE));
			}
			ffmpeg.add("-aspect", AspectRatio.getNearest(vf).toString(), "-f", "mp4");
			ffmpeg.outputFile(target);
			ffmpeg.run();
		}
	}
}
