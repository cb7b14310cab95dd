/*
 * Counts MPEG audio frames as chunks stream past, using the sample rate of the first frame. It
 * reports an MP3 audio codec and a duration in 90 kHz ticks, and every other metadata getter
 * returns null or 0.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.AbstractPipeProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.mp3.Mp3Sync;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Mp3Processor extends AbstractPipeProcessor implements MediaFileMetadataProcessor {

	/**
	 * Kept across calls, so whatever parse state Mp3Sync holds carries over from one chunk to the
	 * next.
	 */
	private Mp3Sync sync = new Mp3Sync();
	
	private int sampleRate;
	private int samples;
	
	@Override
	public boolean offer(DataChunk chunk) throws IOException {
		peekMetadata(chunk.getData());
		return super.offer(chunk);
	}
	
	@Override
	public long getDuration() {
		// sampleRate stays 0 until a frame is recognised, and this check also avoids a division by
		// zero.
		if (sampleRate > 0) {
			// samples is widened by 90000L so the product is computed as a long. For example, 100
			// frames of 1152 samples at 44100 Hz give 115200 * 90000 / 44100 = 235102 ticks.
			return samples * 90000L / sampleRate;
		}
		return 0;
	}

	@Override
	public Date getStartTime() {
		return null;
	}

	@Override
	public GeoLocation getLocation() {
		return null;
	}

	@Override
	public SimpleTransformMatrix getTransform() {
		return null;
	}

	@Override
	public int getFrameWidth() {
		return 0;
	}

	@Override
	public int getFrameHeight() {
		return 0;
	}

	@Override
	public Range<Long> getCtsRange() {
		return null;
	}

	@Override
	public Boolean getEndOfRecording() {
		return null;
	}

	@Override
	public int getVideoCodec() {
		return 0;
	}

	@Override
	public int getAudioCodec() {
		return Codec.MP3_ID;
	}

	@Override
	public VideoDar getDar() {
		return null;
	}

	@Override
	public int getTicksPerFrame() {
		return 0;
	}

	@Override
	public List<BookmarkInfo> getBookmarks() {
		return null;
	}

	@Override
	public QBoxPssHeader getPssHeader() {
		return null;
	}

	@Override
	public Map<String, Variant> getAdditionalInformation() {
		return null;
	}

	private void peekMetadata(byte[] dt) {
		ByteBuffer bb = ByteBuffer.wrap(dt);
		while (bb.hasRemaining()) {
			if (sync.parse(bb)) {
				MpegAudioFrameInfo mp3info = sync.getMp3Header();
				
				// The first recognised frame fixes the rate, and frames with any other rate are
				// not counted toward samples.
				if (sampleRate == 0) {
					sampleRate = mp3info.sampleRate;
				}
				if (sampleRate == mp3info.sampleRate) {
					samples += mp3info.samplesPerFrame;
				}
			}
		}
	}

}
