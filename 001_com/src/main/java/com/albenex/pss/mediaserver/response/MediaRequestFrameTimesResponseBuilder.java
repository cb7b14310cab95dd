/*
 * Answers with JSON listing frame times instead of media: an object with a "frameTimes" array and,
 * when flagged, "bof" and "eof" set true. Frames themselves are not requested. Instead, the video
 * frame previewer gets each frame's display time, optionally keeps only sync frames, and passes it
 * to writeFrame with no data. writeContentFrame writes each time as one array value. The
 * previewer's finished callback records any error and the bof and eof flags, and writeContentTail
 * closes the array and adds them.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestFrameTimesResponseBuilder extends MediaRequestBaseResponseBuilder {
	private boolean syncOnly;
	private JsonWriter jsonWriter;
	/**
	 * Set from the previewer's finished flags; writeContentTail uses these rather than its own bof
	 * and eof parameters.
	 */
	private boolean bof;
	private boolean eof;

	public MediaRequestFrameTimesResponseBuilder(boolean syncOnly) {
		this.syncOnly = syncOnly;
	}

	@Override
	protected void writeHttpHeader() {
		raw.setHeader(200, "application/json", "UTF-8", MediaRequestRawResponse.GzipType.NONE, null, null, false);
	}

	//we just want a stream of timestamps
	@Override
	public TimestampMode getFrameTimestampMode() {
		return TimestampMode.FROM_CLIP_START;
	}

	@Override
	public boolean getNeedFrames() {
		return false;
	}

	@Override
	public Codec getVideoCodec() {
		return Codec.H264;
	}

	@Override
	protected void writeContentHeader() throws IOException {
		jsonWriter = new JsonWriter(raw.getResponseWriter());
		jsonWriter.beginObject();
		jsonWriter.name("frameTimes");
		jsonWriter.beginArray();
	}

	@Override
	protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
		jsonWriter.value(timestamp);
	}

	@Override
	protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean ignoredBof, boolean ignoredEof) throws IOException {
		jsonWriter.endArray();
		if(bof) jsonWriter.name("bof").value(true);
		if(eof) jsonWriter.name("eof").value(true);
		jsonWriter.endObject();
		// Write failures on the response writer are surfaced through checkError and rethrown here
		// as an IOException.
		if(raw.getResponseWriter().checkError()) throw new IOException("JSON writer error");
	}

	@Override
	public VideoFramePreviewer getVideoFramePreviewer() {
		return new VideoFramePreviewer() {
			@Override
			public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
				//when only sync frames are wanted, skip frames without the sync flag
				if(syncOnly && ((flags & DISPLAY_SYNC) == 0)) return;
				// The frame carries no data; its decode-sync flag comes from DECODE_SYNC, and it
				// counts as displayed unless NO_DISPLAY is set.
				writeFrame(null, frameDisplayTime, null, FrameFlags.forVideoPassthrough(
					(flags & DECODE_SYNC) != 0,
					(flags & NO_DISPLAY) == 0
				));
			}

			@Override
			public void finished(double lastFrameTimeIncluded, String error, int flags) {
				// An error sets status 500, but bof and eof are still recorded.
				if(error != null) setError(500, error);

				bof = (flags & BOF) != 0;
				eof = (flags & EOF) != 0;
			}

			@Override
			public int getPreviewFlags() {
				return 0;
			}
		};
	}
}
