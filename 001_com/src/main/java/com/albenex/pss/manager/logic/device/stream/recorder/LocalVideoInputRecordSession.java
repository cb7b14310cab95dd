package com.albenex.pss.manager.logic.device.stream.recorder;

import java.time.Instant;
import java.util.UUID;

/** Describes a record session that may write multiple output files. An instance is
 * returned by {@link LocalVideoInputRecorderServices#startRecording()}.
 */
public interface LocalVideoInputRecordSession {
	/** Create an output file for the given channel */
	LocalVideoInputRecorderFile prepareRecorderFile(LocalVideoChannel channel, Instant timestamp, UUID recordingUuid, Instant segmentStartTime, int segment, String filename);

	/** Recording using this session is going to stop. */
	void stopping();

	/** This recording has completed. */
	void recordingComplete();
}
