package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Utility class that maintains an index of how to map between sample indexes in an unknown-duration MP3 
 * file and byte positions.  The index will eventually map approximately every 1 second of audio. The mapping is 
 * seedable when entering the file in the middle of a stream.
 */
public class Mp3FileIndex {

	private int layer;
	private int channels;
	private int sampleRate;
	private int samplesPerFrame;
	private int maxFrameSize;
	private AudioStreamMetadata meta;

	/** A sample position within the file */
	public static class FramePosition {
		public long sampleIndex;
		public long filePosition;

		public FramePosition(long sampleIndex, long filePosition) {
			this.sampleIndex = sampleIndex;
			this.filePosition = filePosition;
		}

	}

	private ArrayList<FramePosition> positions = new ArrayList<FramePosition>();
	private long maxSampleIndex;
	/** Overall or cached MP3 duration in seconds */
	private Double duration;

	public synchronized void setInitialFramePosition(long firstFramePosition, MpegAudioFrameInfo frameInfo) {
		// Only the first call sets the stream format and the anchor at sample 0; later calls are
		// ignored.
		if (meta == null) {
			this.layer = frameInfo.layer;
			this.channels = frameInfo.channels;
			Codec codec = (layer == 3) ? Codec.MP3 : Codec.MP2;
			this.meta = new AudioStreamMetadata(codec, frameInfo.sampleRate, 16, frameInfo.channels, null, null);
			this.sampleRate = frameInfo.sampleRate;
			this.samplesPerFrame = frameInfo.samplesPerFrame;
			this.maxFrameSize = frameInfo.getMaxFrameLength();
			// positions stays sorted by sampleIndex because entries are only appended with
			// increasing sample indexes.
			positions.add(new FramePosition(0, firstFramePosition));
		}
	}

	/** Check if this frame as supplied is compatible with our file otherwise throw Exception */
	public void checkCompatibleFrame(MpegAudioFrameInfo fi) throws IOException {
		if (sampleRate != fi.sampleRate) {
			throw new IOException("Sample rate changed from " + sampleRate + " to " + fi.sampleRate);
		}
		if (layer != fi.layer) {
			throw new IOException("Mpeg Layer changed from " + layer + " to " + fi.layer);
		}
		if (channels != fi.channels) {
			throw new IOException("Channels changed from " + channels + " to " + fi.channels);
		}
	}

	public synchronized AudioStreamMetadata getMeta() {
		return meta;
	}

	/** Return new a VideoSourceMetadata from the meta with just audio and duration filled in */
	public VideoSourceMetadata createVideoMeta() {
		return VideoSourceMetadata.build().audio(getMeta()).duration(getDuration()).toMeta();
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public boolean hasDuration() {
		return duration != null;
	}

	/** Set the duration in seconds */
	public void setDuration(double duration) {
		this.duration = duration;
	}

	public double getDuration() {
		// Throws NullPointerException when no duration is set; check hasDuration() first.
		return duration;
	}

	/** Set the duration from a sample count, unless a duration is already set */
	public synchronized void setDurationInSamples(long samples) {
		if (duration == null) {
			duration = sampleIndexToTime(samples);
		}
	}

	public synchronized FramePosition getClosestFramePosition(long sampleIndex) {
		FramePosition key = new FramePosition(sampleIndex, 0);
		int pos = Collections.binarySearch(positions, key, (a, b) -> {
			return Long.compare(a.sampleIndex, b.sampleIndex);
		});
		if (pos >= 0) {
			return positions.get(pos);
		} else {
			/* Collections.binarySearch() returns (-(insertionPoint)-1) if not found */
			int insertionPoint = -(pos + 1);
			// Returns the nearest entry at or before sampleIndex, or the first entry if the index
			// lies before all of them; the list must not be empty.
			return positions.get(Math.max(0, insertionPoint - 1));
		}
	}

	public synchronized void recordFramePosition(long sampleIndex, long filePosition, int size) {
		if (meta != null) {
			// An entry is added only once more than one second of samples lies past the last one,
			// e.g. at 44100 Hz after sample 44101.
			if (sampleIndex > maxSampleIndex + sampleRate) {
				positions.add(new FramePosition(sampleIndex, filePosition));
				maxSampleIndex = sampleIndex;
			}
		}
		if (size > maxFrameSize) {
			maxFrameSize = size;
		}
	}

	public long timeToSampleIndex(double time) {
		return Math.round(time * sampleRate);
	}

	public int sampleCountToFrameCount(long sampleCount) {
		// Rounds up to whole frames, e.g. 1153 samples at 1152 per frame gives 2 frames, and caps
		// at Integer.MAX_VALUE.
		return (int) Math.min(Integer.MAX_VALUE, (sampleCount + samplesPerFrame - 1) / samplesPerFrame);
	}

	public double sampleIndexToTime(long sampleIndex) {
		return (double) sampleIndex / sampleRate;
	}

}
