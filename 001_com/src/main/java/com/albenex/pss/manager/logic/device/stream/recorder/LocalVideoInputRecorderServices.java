package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/** Services for a LocalVideoInputRecorder.
 */
public interface LocalVideoInputRecorderServices {

	/** Get the executor used for all generated runnables */
	ScheduledExecutorService getExecutor();

	/** Get video input channels for recording */
	List<LocalVideoChannel> getChannels();

	/** Get recorder file duration in seconds (duration of each file) */
	int getFileDurationSecs();

	/** Create a new record session, recording all audio/video channels. */
	LocalVideoInputRecordSession startRecording();

	/** Signal that the recording failed and is being abandoned */
	void recordingFailed(AbnormalRecordingStopReason reason);

	/** Get formatted GPS string for burnins */
	String getGpsBurnin();

	/** Signal amount of data written to storage */
	void bytesWritten(int amount);

	/** Whether to enable timing analysis / visualization */
	boolean enableTimingAnalysis();

	/** Get whether file should be rolled when no audio or video in streaming data. Return false to ignore. */
	boolean rollFileWhenNoAudioOrVideo();

	/** Get audio/video stream constraints.
	 * @param input
	 * @return non-null constraints
	 */
	default AvStreamConstraints getAvStreamConstraints(LocalVideoChannel input) { return new AvStreamConstraints(); }

	/** Get filetype resulting in given audio presence. Defaults to
	 * {@link Mp4Builder.FileType#MP4} for non-audio and {@link Mp4Builder.FileType#MOV} for files
	 * with audio.
	 */
	default Mp4Builder.FileType getFileType(boolean hasAudio) {
		// Audio selects MOV and video-only selects MP4.
		return (hasAudio ? Mp4Builder.FileType.MOV : Mp4Builder.FileType.MP4);
	}

	/** Return whether video stream timestamps are used.
	 * <p>Default: return true
	 */
	default boolean useVideoStreamTimestamps(LocalVideoChannel channel) { return true; }

	/** Return duration of available pre-recorded video that may be included in the resulting recording.
	 * <p>
	 * Default: return zero duration
	 */
	default Duration getVideoPrerecordTime() { return Duration.ZERO; }

	/** Return duration of available pre-recorded audio that may be included in the resulting recording.
	 * <p>
	 * Default: return zero duration
	 */
	default Duration getAudioPrerecordTime() { return Duration.ZERO; }

	/** Create a burnin generator with given input and timing analyser.
	 * Default is to create a burnin generator using the channel's burnin format
	 * and the channel's name as device serial. The timing analysis is passed in from the parameter.
	 * @param channel channel
	 * @param timingAnalyzer timing analysis object, or {@code null} if timing not active
	 * @return burnin generator or null if the channel has no burnin format
	 */
	default RecorderBurninGenerator createBurninGenerator(LocalVideoChannel channel, RtspTimingAnalyzer timingAnalyzer) {
		// Channels without a burnin format get no generator, so the caller must handle null.
		BurninFormat format = channel.getRecordBurninFormat();
		if (format == null) {
			return null;
		}
		// The channel name goes through the serial rules: "?" when empty and at most 8 chars.
		BurninGenerator gen = new BurninGenerator(format, channel.getName());
		gen.setTiming(timingAnalyzer);
		// The returned generator reuses one BurninGenerator, so its date/time field is overwritten
		// on each call.
		return gen::generateBurninText;
	}

	/** Return whether given channel requires timing analysis for its burnin.
	 * <p>
	 * Default: return false
	 */
	default boolean burninRequiresTimingAnalysis(LocalVideoChannel channel) {
		return false;
	}
}
