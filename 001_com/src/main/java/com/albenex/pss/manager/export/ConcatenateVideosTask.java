/*
 * Joins the outputs of several segment tasks into one video with ffmpeg's concat demuxer, copying
 * the streams without re-encoding. The constructor sizes the output and the progress step from the
 * segments, and doRun writes the list file and then runs ffmpeg on it.
 */
package com.albenex.pss.manager.export;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ConcatenateVideosTask extends ExportTask {
	
	private final static int FFMPEG_CONCAT_RATE = 1_200_000_000; // bits per second 
	
	protected final ExportTempFile mp4;
	private List<ExportTempFileLocalReference> inputFiles = new ArrayList<>();
	private TargetVideoFormat targetFormat;
		
	public ConcatenateVideosTask(ExportTaskHelper helper, List<VideoSegmentProducerTask> segments,
			TargetVideoFormat format) {
		super(helper);
		targetFormat = format;
		double durationInSeconds = segments.stream().mapToDouble( s -> s.getDuration() ).sum();
		long inputSize = segments.stream().mapToLong( s -> s.getOutput().getEstimatedSize() ).sum();
		// output size is similar to the sum of segments
		mp4 = new ExportTempFile(this, false, "combined video", inputSize, true);

		// A fixed 150 ms plus size in bits over the rate: 600,000,000 bytes is 4.8e9 bits, which
		// is 4,000 ms, so 4,150 ms in all.
		long encodingTimeEstimateInMillis = 150L + Math.round(1000.0 * inputSize * 8 / FFMPEG_CONCAT_RATE);
		addProgressStep("Creating video file", (int)(durationInSeconds * 10), encodingTimeEstimateInMillis);

		for(VideoSegmentProducerTask segment: segments){
			inputFiles.add(getLocalRef(segment.getOutput()));
		}
	}


	public ExportTempFile getOutput() {
		return mp4;
	}

	@Override
	protected void doRun() throws InterruptedException, IOException {
		File fileList = createConcatFileList();
		File combinedFile = mp4.getTargetFile("concat",targetFormat.getFileExtension());
		ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
		// -safe 0 lets the list name absolute paths. These options come before the list input so
		// that they apply to it.
		ffmpeg.add("-safe", "0" , "-f", "concat");
		ffmpeg.inputSingleFile(fileList);
		ffmpeg.add("-c", "copy");
		ffmpeg.outputFile(combinedFile);
		ffmpeg.run();

	}

	/**
	 * Writes one line per segment, in segment order; /tmp/a'b.mp4 becomes file '/tmp/a'\''b.mp4'.
	 */
	private File createConcatFileList() throws IOException {
		File fileList =getExportTempFile("filelist", ".txt"); 
		try (PrintWriter writer = new PrintWriter(fileList);){
			for(ExportTempFileLocalReference element:inputFiles) {
				// single quotes inside a quoted concat entry are written as '\''
				writer.println("file \'" + element.getLocalFile().getPath().replace("'", "'\\''") + "\'");
			}
		}
		return fileList;
	}


}
