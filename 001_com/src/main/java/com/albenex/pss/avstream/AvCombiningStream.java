/*
 * Merges two streams into one by attaching a receiver to each: video frames pass through
 * unchanged, and audio timestamps are moved onto the video's clock. connect attaches both
 * receivers once under the shared mutex. stopIfRequired detaches them; close does too and also
 * drops the source references, after which connect does nothing. Combined metadata is emitted once
 * both sides have reported theirs. Audio frames are dropped until video has started, and either
 * source stopping while attached reports the combined stream gone.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Combines a video stream and an audio stream into one.
 *
 *   Audio timestamps are shifted by the difference between the video and audio stream epochs;
 *   video is passed through unchanged.
 *
 */
public class AvCombiningStream extends BaseSourceAvStream {
	/**
	 * The video source is asked for untranscoded video only, with no audio.
	 */
	private static final AvStreamConstraints VIDEO_CONSTRAINTS = new AvStreamConstraints() {{
		wantAudio = false;
		vtranscode = Transcode.NEVER;
	}};

	/**
	 * The audio source is asked for untranscoded audio only, with no video.
	 */
	private static final AvStreamConstraints AUDIO_CONSTRAINTS = new AvStreamConstraints() {{
		wantVideo = false;
		atranscode = Transcode.NEVER;
	}};

	private AvStream videoStream;
	private AvStream audioStream;

	private AvStreamReceiverWrapper videoReceiver;
	private AvStreamReceiverWrapper audioReceiver;

	/**
	 * Start instants reported by each source; the audio offset is computed only once both are set.
	 */
	private Instant videoEpoch;
	private Instant audioEpoch;
	/**
	 * Amount, in audio clock units, added to each audio timestamp; it stays 0 until both epochs
	 * are known.
	 */
	private long audioTimestampOffset;

	private boolean attached;

	public AvCombiningStream(ScheduledExecutorService executor, AvStream videoStream, AvStream audioStream, Object mutex) {
		super(executor, null, "combine " + videoStream + " + " + audioStream, mutex);
		assert audioStream != null;
		assert videoStream != null;
		this.audioStream = audioStream;
		this.videoStream = videoStream;
		setParameters(false, true, true, null);
	}

	@Override
	protected boolean isStreamAvailable() {
		return videoMeta != null && audioMeta != null;
	}

	@Override
	protected Instant calculateStreamEpochForReceiver(long timestampOffsetMs) {
		// The video source's epoch serves as the combined stream's epoch, so receiver offsets are
		// measured from the video start.
		return videoEpoch.plusMillis(timestampOffsetMs);
	}

	@Override
	protected void connect() {
		synchronized (mutex) {
			// attached prevents adding the receivers twice. After close, videoStream is null, so a
			// closed stream cannot reattach.
			if (!attached && videoStream != null) {
				attached = true;
				// New wrappers are made on each attach, so the later removal uses the same
				// instances that were added.
				createReceivers();
				videoStream.addStreamReceiver(videoReceiver);
				audioStream.addStreamReceiver(audioReceiver);
			}
		}
	}

	@Override
	public void close() {
		synchronized (mutex) {
			if (attached) {
				attached = false;
				videoStream.removeStreamReceiver(videoReceiver);
				audioStream.removeStreamReceiver(audioReceiver);
			}
			// Cleared even when not attached, so the stream is unusable after close.
			videoStream = null;
			audioStream = null;
			videoMeta = null;
			audioMeta = null;
		}
	}

	@Override
	protected void receiveTimeout(int secsElapsed) {
		// receive timeouts are ignored
	}

	@Override
	protected void stopIfRequired() {
		// Unlike close, this keeps the source references, so connect can attach again later.
		synchronized (mutex) {
			if (attached) {
				attached = false;
				videoStream.removeStreamReceiver(videoReceiver);
				audioStream.removeStreamReceiver(audioReceiver);
				videoMeta = null;
				audioMeta = null;
			}
		}

		// Reported outside the lock, even if the stream was already detached.
		reportStreamGone("stopped");
	}

	private void computeAudioOffset() {
		// Converts the epoch gap into audio clock ticks: audio starting 40 ms after video with an
		// 8000 Hz clock gives 40*8000/1000 = 320. Multiplying before dividing keeps the
		// millisecond precision, and the offset is negative if audio started first.
		audioTimestampOffset = (Duration.between(videoEpoch, audioEpoch).toMillis() * audioMeta.clock) / 1000;
	}

	private void createReceivers() {
		videoReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
			@Override
			public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
				synchronized (mutex) {
					AvCombiningStream.this.videoMeta = videoMeta;
					AvCombiningStream.this.streamMeta = streamMeta;
					// Metadata is output only once both sides have started; the field is checked
					// because the argument here is the video source's audio metadata, which
					// VIDEO_CONSTRAINTS asks to be absent.
					if (AvCombiningStream.this.audioMeta!=null)
						outputMeta();
				}
			}

			@Override
			public void streamStarted(Instant streamEpoch) {
				synchronized (mutex) {
					videoEpoch = streamEpoch;
					if (audioEpoch!=null) {
						computeAudioOffset();
					}
				}
			}

			@Override
			public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				// Video frames are forwarded as they arrive, without taking the lock.
				outputVideoFrame(frameMeta, frame, false);
			}

			@Override
			public void streamStopped(String error) {
				// Once detached, stop notifications from this source are ignored.
				if (attached) {
					synchronized (mutex) {
						videoMeta = null;
						videoEpoch = null;
					}
					reportStreamGone(error);
				}
			}

			@Override
			public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				// Released because the frame is dropped here.
				frameMeta.release();
				// video stream has no audio data
			}
		}, VIDEO_CONSTRAINTS);

		audioReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
			@Override
			public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
				synchronized (mutex) {
					AvCombiningStream.this.audioMeta = audioMeta;
					// Checks the combined stream's videoMeta field, not the audio source's
					// video metadata parameter.
					if (AvCombiningStream.this.videoMeta!=null)
						outputMeta();
				}
			}

			@Override
			public void streamStarted(Instant streamEpoch) {
				synchronized (mutex) {
					audioEpoch = streamEpoch;
					if (videoEpoch!=null) {
						computeAudioOffset();
					}
				}
			}

			@Override
			public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				// audio stream has no video data
				frameMeta.release();
			}

			@Override
			public void streamStopped(String error) {
				if (attached) {
					synchronized (AvCombiningStream.this.mutex) {
						audioMeta = null;
						audioEpoch = null;
					}
					AvCombiningStream.this.reportStreamGone(error);
				}
			}

			@Override
			public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				synchronized (mutex) {
					// Audio arriving before the video epoch is known has no common time base, so
					// it is discarded.
					if (videoEpoch==null) {
						frameMeta.release();
						// video not started yet
						return;
					}
					// A zero offset keeps the original metadata. Otherwise a copy carries the
					// shifted timestamp and the old meta's release, so releasing the copy still
					// releases the original. For example, timestamp 16000 with offset 320 becomes
					// 16320.
					if (audioTimestampOffset!=0) {
						frameMeta = new RtspFrameMeta(frameMeta.iframe,
							frameMeta.timestamp + audioTimestampOffset,
							frameMeta::release
						);
					}
				}
				// Output happens outside the lock, once the timestamp has been adjusted.
				outputAudioFrame(frameMeta, frame);
			}
		}, AUDIO_CONSTRAINTS);
	}
}
