/*
 * Collects audio and video samples in two per-track buffers and writes them as MP4 fragments
 * through an Mp4Builder, draining each buffer the builder queues into the raw output. Each
 * writeFrame or inputFinished call marks its track ready, then sendMoreOutputIfRequired picks
 * which track to flush so fragments interleave by earliest buffered timestamp; before headers
 * nothing flushes until both tracks are ready. A flush cuts a track at its latest sync point and
 * lays out mdat offsets, and the builder reads the samples back through the TrackIndex methods
 * while the flushing flag is set.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.ResizableMdatAllocator;
import com.googlecode.mp4parser.util.Matrix;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public abstract class BaseIsoFragmentResponseBuilder extends
		MediaRequestBaseResponseBuilder {

	// Inputs
	private TrackFragment videoFragment;
	private TrackFragment audioFragment;
	
	// Sub-class has to provide these
	protected AudioOutputCodecValues audioCodecValues;
	private byte[] audioCodecBytes;
	protected VideoCodecValues videoCodecValues;
	private byte[] videoCodecBytes;

	// State
	protected ResizableMdatAllocator mdatAllocator = new ResizableMdatAllocator();
	/**
	 * Dereferenced by header writes and flushes, so a sub-class must set it before either runs.
	 */
	protected Mp4Builder builder;
	/**
	 * Set once a track has sent encoder metadata, a frame or its end of input.
	 */
	private boolean audioReady, videoReady;

	// Optional parameters
	protected int maxMoofCount = Integer.MAX_VALUE;
	protected boolean zeroFirstTimestamp;
	/**
	 * Null makes writeFrame drop no-display frames; otherwise they are kept and this threshold
	 * decides whether a GOP begun with them is discarded.
	 */
	protected Double includeNoDisplayFramesThreshold;
	/**
	 * Added only to the input end time here.
	 */
	protected double timestampOffset;
	/**
	 * Lets a fragment break at a non-sync sample more than 2.5 seconds after the fragment's first
	 * sample.
	 */
	protected boolean allowMidGopBreaks;

	protected BaseIsoFragmentResponseBuilder() {
		videoFragment = new TrackFragment();
		audioFragment = new TrackFragment();
	}

	@Override
	public MediaRequestResponseBuilder.TimestampMode getFrameTimestampMode() {
		return MediaRequestResponseBuilder.TimestampMode.FROM_CLIP_START;
	}

	@Override
	public void setVideoOutputParams(VideoCodecValues codecValues,
			boolean passthrough) {
		videoCodecValues = codecValues;
	}
	@Override
	public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
		// Only the first non-null metadata is kept; duplicate leaves the caller's buffer position
		// alone.
		if (encoderMeta != null && videoCodecBytes == null) {
			videoCodecBytes = new byte[encoderMeta.remaining()];
			encoderMeta.duplicate().get(videoCodecBytes);
		}
		videoReady = true;
	}

	@Override
	public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues,
			AudioTranscodeTimingAdjustment audioTiming,
			boolean passthrough) {
		this.audioCodecValues = audioCodecValues;
	}

	@Override
	public void setAudioEncoderMeta(ByteBuffer encoderMeta) {
		if (encoderMeta != null && audioCodecBytes == null) {
			audioCodecBytes = new byte[encoderMeta.remaining()];
			encoderMeta.duplicate().get(audioCodecBytes);
		}
		audioReady = true;
	}

	@Override
	public boolean supportsVideoPassthroughRotation() {
		return true;
	}

	@Override
	public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata,
			VideoCodecValues vcodecValues) {
		return PassthroughHelper.isH264WithAcceptableBitRateAndCertification(
				videoMetadata, vcodecValues);
	}

	@Override
	protected void writeContentHeader() throws IOException {
		if (audioCodecValues != null) {
			builder.setAudioTrackInfo(new AudioStreamMetadata(getAudioCodec(),
					audioCodecValues.sampleRate,
					audioCodecValues.bitsPerSample,
					audioCodecValues.outputChannels, audioCodecBytes, null),
					audioFragment);
		}
		if (videoCodecValues != null) {
			if(videoCodecValues.transformApplied) {
				builder.setVideoTrackInfo(new VideoStreamMetadata(getVideoCodec(),
					new Dimension(videoCodecValues.finalWidth, videoCodecValues.finalHeight),
					videoCodecValues.dar, 0.0, videoCodecBytes),
					videoFragment, null);
			} else {
				Matrix matrix = videoCodecValues.transform.toMp4Matrix();
				builder.setVideoTrackInfo(new VideoStreamMetadata(getVideoCodec(),
					new Dimension(videoCodecValues.preRotateWidth,
					videoCodecValues.preRotateHeight), videoCodecValues.dar,
					0.0, videoCodecBytes), videoFragment, matrix);
			}
		}
		flushBuilder();
	}

	/**
	 * Frames are buffered by writeFrame below instead.
	 */
	@Override
	protected void writeContentFrame(double timestamp, boolean isAudio,
			ByteBuffer frameData, BurninMetadata burninMetadata)
			throws IOException {
	}

	@Override
	public void writeFrame(ByteBuffer frameData, double timestamp,
			BurninMetadata burninMetadata, FrameFlags frameFlags) {
		if (frameFlags.isNoDisplay() && includeNoDisplayFramesThreshold == null) {
			return;
		}
		if (frameFlags.isAudio()) {
			audioReady = true;
		} else {
			videoReady = true;
		}
		TrackFragment fragment = frameFlags.isAudio() ? audioFragment
				: videoFragment;
		fragment.addSample(timestamp, frameData,
				frameFlags.isDecodeSyncPoint(), frameFlags.isNoDisplay());
		sendMoreOutputIfRequired();
	}

	@Override
	public void addDataWrittenListener(DataWrittenListener dataWrittenListener,
			boolean isAudio) {
		(isAudio ? audioFragment : videoFragment)
				.addDataWrittenListener(dataWrittenListener);
	}

	@Override
	public void inputFinished(boolean isAudio, double inputEndTime) {
		// The finishing track counts as finished although its buffer's flag is set only below, so
		// this holds when both tracks end with nothing buffered or flushed.
		if (isBeforeHeaders()
				&& audioFragment.isTrackEmpty(isAudio)
				&& videoFragment.isTrackEmpty(!isAudio)) {
			// There is no data in the other track
			injectContentForEmptyResponseIfRequired();
		}
		if (isAudio) {
			audioReady = true;
		} else {
			videoReady = true;
		}
		(isAudio ? audioFragment : videoFragment).inputFinished(inputEndTime);
		sendMoreOutputIfRequired();
	}

	protected void injectContentForEmptyResponseIfRequired() {
		// Overridden in MP4 response builder to ensure we always send something.
	}

	private void sendMoreOutputIfRequired() {
		if (isBeforeHeaders()) {
			// Don't send any data until we have something from both tracks.
			if (!videoReady || !audioReady) {
				return;
			}
		}
		if (!videoFragment.isDone()) {
			if (!audioFragment.isDone()) {
				// The track with the earlier head flushes first, ties going to video; the other
				// follows if the first is done, the other has flushed fewer than 4 fragments, or
				// its head is now no later. Example: video head 2.0 and audio 2.1 flush video; if
				// video then holds samples from 2.5, audio also flushes. An empty track reports 0,
				// wins the comparison but cannot flush, so past its first four fragments the other
				// track waits.
				if (videoFragment.getInterleavePosition() <= audioFragment
						.getInterleavePosition()) {
					videoFragment.flushIfReady();
					if (videoFragment.isDone()
							|| audioFragment.getFlushAsap()
							|| audioFragment.getInterleavePosition() <= videoFragment
									.getInterleavePosition()) {
						audioFragment.flushIfReady();
					}
				} else {
					audioFragment.flushIfReady();
					if (audioFragment.isDone()
							|| videoFragment.getFlushAsap()
							|| videoFragment.getInterleavePosition() <= audioFragment
									.getInterleavePosition()) {
						videoFragment.flushIfReady();
					}
				}
			} else {
				videoFragment.flushIfReady();
			}
		} else {
			audioFragment.flushIfReady();
		}

	}

	/**
	 * Moves every buffer the builder has queued to the raw output, stopping at the first null from
	 * poll.
	 */
	private void flushBuilder() throws IOException {
		while (true) {
			ByteBuffer data = builder.poll();
			if (data == null) {
				break;
			}
			raw.writeBuffer(data);
		}
	}

	/**
	 * Buffers one track's samples in parallel arrays that start at 128 slots and double when full,
	 * and serves them to the builder as a TrackIndex during a flush.
	 */
	class TrackFragment implements Mp4Builder.TrackIndex {

		/**
		 * Example: a 400 ms streamed fragment gets an mdat of at least 2400 bytes.
		 */
		private static final int MIN_BYTES_PER_MS = 6;
		private boolean flushing;
		/**
		 * Index of the latest sample that may start a fragment, or -1 before the first sync point;
		 * non-final flushes cut just before it.
		 */
		private int lastSyncPointIndex=-1;
		private boolean inputFinished;
		private double inputEndTime;
		private int capacity;
		private int count;
		private double[] displayTimestamps;
		private long[] sampleOffsets;
		private boolean[] syncPoints;
		private ByteBuffer[] samples;
		private int flushCount;
		private boolean discardGopIfPossible;
		private ArrayList<DataWrittenListener> afterFlushListeners = new ArrayList<>();

		public TrackFragment() {
			capacity = 128;
			displayTimestamps = new double[capacity];
			sampleOffsets = new long[capacity];
			syncPoints = new boolean[capacity];
			samples = new ByteBuffer[capacity];
		}

		/**
		 * The argument lets a caller treat the track as finished before inputFinished has run.
		 */
		public boolean isTrackEmpty(boolean isInputFinished) {
			return (isInputFinished || inputFinished) && count == 0
					&& flushCount == 0;
		}

		public void addDataWrittenListener(DataWrittenListener listener) {
			// While a fragment is pending, the listener is attached to raw only after that
			// fragment is written.
			if (!isReadyToFlush()) {
				raw.addDataWrittenListener(listener);
			} else {
				afterFlushListeners.add(listener);
			}
		}

		boolean isDone() {
			return count == 0 && inputFinished;
		}

		public double getInterleavePosition() {
			// Zero for an empty buffer, so an empty track sorts first in the interleave checks.
			return count == 0 ? 0 : displayTimestamps[0];
		}

		public boolean getFlushAsap() {
			return flushCount < 4;
		}

		@Override
		public int getSampleCount() {
			if (!flushing) {
				// Live stream interface.
				return 0;
			}
			// During a flush, all samples once input has ended, otherwise those before the latest
			// sync point.
			return inputFinished ? count : lastSyncPointIndex;
		}

		public void inputFinished(double inputEndTime) {
			inputFinished = true;
			inputEndTime += timestampOffset;
			// Example: a last sample at 5.00 and an end time of 4.98 give 5.01.
			if (count > 0 && displayTimestamps[count - 1] > 0.0
					&& inputEndTime < displayTimestamps[count - 1] + 0.01) {
				// Keep the end time just after the last sample.
				inputEndTime = displayTimestamps[count - 1] + 0.01;
			}
			this.inputEndTime = inputEndTime;
		}

		public boolean isReadyToFlush() {
			if (inputFinished) {
				return count > 0;
			}
			// Example: with maxMoofCount 3, a streaming track stops after two fragments and keeps
			// the rest until input ends.
			if (flushCount + 1 >= maxMoofCount) {
				// We're flushing the last batch.
				return false;
			}
			// Example: a head at 1.0 with a sync point at 1.4 is ready, one at 1.3 is not.
			return lastSyncPointIndex > 0
					&& displayTimestamps[lastSyncPointIndex]
							- displayTimestamps[0] > 0.35;
		}

		@Override
		public long getSampleDisplayPts(int i, int timebase) {
			// Indexes at or past count give the input end time; in a non-final flush, index
			// lastSyncPointIndex gives the next fragment's first timestamp. Example: 1.2345 s at
			// timebase 90000 is 111105.
			return Math
					.round((i < count ? displayTimestamps[i] : inputEndTime)
							* timebase);
		}

		@Override
		public long getSampleOffset(int i) {
			return sampleOffsets[i];
		}

		@Override
		public int getSampleLength(int i) {
			return samples[i].remaining();
		}

		@Override
		public boolean getSampleIsSyncPoint(int i) {
			return syncPoints[i];
		}

		@Override
		public long getTotalSampleSize() {
			return Arrays.stream(samples).filter(Objects::nonNull)
					.mapToLong(l -> l.remaining()).sum();
		}

		public void flushIfReady() {
			if (!isReadyToFlush()) {
				return;
			}
			writeHeaderIfRequired(null);
			// Must be set before getSampleCount is read, since it returns 0 otherwise.
			flushing = true;
			discardGopIfPossible = false;
			++flushCount;
			try {
				int count = getSampleCount();
				long size = layoutSamples();
				if (!inputFinished) {
					// The output is being streamed in real time: throttle so
					// that we don't send
					// data much faster than the real time playback rate.
					int fragmentDurationMs = (int) Math.min(1000,
							1000.0 * (displayTimestamps[count] - displayTimestamps[0]));
					// The duration runs to sample count, here lastSyncPointIndex, the next
					// fragment's first sample, and is capped at 1000 ms.
					int minSize = fragmentDurationMs * MIN_BYTES_PER_MS;
					size = Math.max(minSize, size);
				}
				mdatAllocator.setMdatSize(size);
				builder.startNextFragment();
				for (int i = 0; i < count; ++i) {
					flushBuilder();
					builder.addMdatData(samples[i]);
				}
				try {
					builder.mdatComplete();
				} catch (IOException e) {
					throw new Error(e);
				}
				flushBuilder();

				afterFlushListeners.forEach(raw::addDataWrittenListener);
				afterFlushListeners.clear();
				// Reached only on success; after an IOException the samples stay buffered and the
				// error goes to raw.
				shiftSamples(count);
				return;
			} catch (IOException e) {
				raw.writeError(e, false, "Failed to write frame data");
			} finally {
				flushing = false;
			}
		}

		private long layoutSamples() {
			long offset = 0;
			// Example: sizes 100 and 50 give offsets 0 and 100 and a total of 150.
			for (int i = 0, count = getSampleCount(); i < count; ++i) {
				sampleOffsets[i] = offset;
				offset += samples[i].remaining();
			}
			return offset;
		}

		/**
		 * Offsets are not moved because layoutSamples recomputes them each flush; after a
		 * non-final flush lastSyncPointIndex becomes 0, the sync sample now at the head.
		 */
		private void shiftSamples(int n) {
			if (n < count) {
				int remaining = count - n;
				System.arraycopy(displayTimestamps, n, displayTimestamps, 0,
						remaining);
				System.arraycopy(samples, n, samples, 0, remaining);
				System.arraycopy(syncPoints, n, syncPoints, 0, remaining);
			}
			count -= n;
			lastSyncPointIndex -= n;
		}

		public void addSample(double displayTimestamp, ByteBuffer sample,
				boolean syncPoint, boolean discardIfPossible) {
			if (!syncPoint && lastSyncPointIndex == -1) {
				// The first key frame has not been seen yet
				return;
			}
			// lastSyncPointIndex needs no reset, since this sync sample sets it to 0 below.
			if (discardGopIfPossible && syncPoint
					&& includeNoDisplayFramesThreshold != null
					&& displayTimestamp < includeNoDisplayFramesThreshold) {
				// If this is the first key frame after some dropped pictures,
				// check whether it's worth keeping the look-ahead frames.
				// It's not if the portion not to be dropped is too short.
				// Discard this GOP.
				count = 0;
				discardGopIfPossible = false;
			}

			if (count == capacity) {
				grow();
			}
			int i = count++;
			if ((flushCount == 0 && i == 0 && zeroFirstTimestamp)
					|| displayTimestamp < 0.0) {
				// Clamp to zero for the first sample or negative timestamps.
				displayTimestamps[i] = 0.0;
			} else {
				displayTimestamps[i] = displayTimestamp;
			}
			// Only the very first sample of the track can arm the GOP discard.
			if (flushCount == 0 && i == 0 && discardIfPossible) {
				discardGopIfPossible = true;
			}
			samples[i] = sample;
			syncPoints[i] = syncPoint;
			
			// Force a break if the Duration reaches 2.5 seconds, regardless of sync points. 
			if(allowMidGopBreaks && !syncPoint && i > 0 && displayTimestamps[i ] - displayTimestamps[0] > 2.5) {
				// This only moves the cut point; syncPoints[i] stays false. Example: head 10.0 and
				// a sample at 12.6 force a break.
				syncPoint = true;
			}
			
			if (syncPoint) {
				lastSyncPointIndex = i;
			}
		}

		private void grow() {
			capacity = capacity << 1;
			displayTimestamps = Arrays.copyOf(displayTimestamps, capacity);
			sampleOffsets = Arrays.copyOf(sampleOffsets, capacity);
			samples = Arrays.copyOf(samples, capacity);
			syncPoints = Arrays.copyOf(syncPoints, capacity);
		}
	}
}
