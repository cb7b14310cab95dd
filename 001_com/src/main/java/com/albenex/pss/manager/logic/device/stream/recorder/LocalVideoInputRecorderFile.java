package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.WritableByteChannel;

/** Describes a file that may be written by a recording session.
 */
public interface LocalVideoInputRecorderFile {
	/** Get channel for writing at given offset.
	 * @param trackId mp4 track to write to */
	WritableByteChannel openForWriting(byte trackId, long offset)
			throws IOException, FilesystemFull, FileStoreLockException;

	/** Increase allocated size of video file. */
	void increaseAllocation(long size) throws IOException, FilesystemFull;

	/** Signal the recording is complete for this file; total file size and computed digest are supplied */
	void recordingComplete(Codec videoCodec, int width, int height, VideoDar dar, int timescale,
			Codec audioCodec, long durationMillis, boolean vbr, long actualStorage, Digest digest);

	/** Signal recording for this file is aborted/failed */
	void recordingAborted();

	/** Reopen file after recording is complete, for reading (e.g. to compute file digest) */
	InputStream reopenForDigest() throws IOException;
}
