/*
 * Streams MP3 audio: each frame's bytes are written straight to the body under audio/mpeg, and
 * silent audio is requested when the source has none. If the content still ends up empty, the tail
 * writes stored minimal MP3 data instead.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.ShortestValidAudioFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestMp3ResponseBuilder extends MediaRequestBaseResponseBuilder {
	@Override
	public Codec getAudioCodec() {
		return Codec.MP3;
	}

	@Override
	public boolean createSilentAudioIfNoAudio() {
		return true;
	}

	@Override
	protected void writeHttpHeader() {
		raw.setHeader(200, "audio/mpeg", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
	}

	@Override
	protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) {
		// When frames were written, nothing is appended after them; only an empty body gets the
		// stored data, written twice.
		if(contentEmpty) {
			//write minimal valid MP3 data so the response is not empty
			for(int i = 0; i < 2; i++) {
				raw.writeBuffer(ByteBuffer.wrap(ShortestValidAudioFile.MP3_DATA));
			}
		}
	}

	@Override
	protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
		raw.writeBuffer(frameData);
	}
}
