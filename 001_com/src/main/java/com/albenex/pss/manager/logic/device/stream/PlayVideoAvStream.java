package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.util.Log;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays a video from a VideoSourceBuilder as a stream, outputting its frames
 * at the times they should be displayed.
 */
public class PlayVideoAvStream extends BaseSourceAvStream {
	private static final Log LOG = Log.makeLog();
	private static final int VIDEO_CLOCK = 90000; /* All video source frame times are translated to this */
	
	/**
	 * Set when the object is created; startPlayingVideo uses it to skip the time that passed
	 * before playback began.
	 */
	private long startTime = System.currentTimeMillis();
	
	/* The VideoSource instance is created in connect() and closed in closeStream() */
	private RandomAccessVideoSource videoSource;
	
	/* Frame times are in seconds since media start. Playing timestamps
	 * are in ms since epoch. This is the epoch time in ms corresponding to start of
	 * media. 
	 */
	private long basePlayTime;
	
	private final VideoSourceBuilder videoSourceBuilder;

	public PlayVideoAvStream(ScheduledExecutorService executor,
			CodecManager codecManager,
			String name, VideoSourceBuilder videoSourceBuilder) {
		super(executor, codecManager, name, null);
		this.videoSourceBuilder = videoSourceBuilder;
	}

	@Override
	public void close() {
		closeStream();
	}

	@Override
	protected boolean isStreamAvailable() {
		return true;
	}

	@Override
	protected void connect() {
		if (videoSource == null) {
			LOG.info("%s: get video meta", name);
			try {
				videoSource = videoSourceBuilder.build();
			} catch (FileStoreUnavailableException e) {
				LOG.error(e, "%s: Error playing video", name);
				return;
			}
			// The metadata callback may come on another thread. It checks again under the mutex
			// that the stream should still connect and that videoSource is still set, because
			// closeStream may have run in the meantime.
			videoSource.readMetadata(67, new VideoSourceMetadataReceiver() {
				@Override
				public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
					synchronized (mutex) {
						if (error != null) {
							LOG.error("%s: Error fetching video meta: %s", name, error);
							return;
						}
						if (metadata.video != null) {
							videoMeta = new RtspVideoStreamMetadata(metadata.video, VIDEO_CLOCK, null);
						}
						if (metadata.audio != null) {
							audioMeta = new RtspAudioStreamMetadata(metadata.audio, metadata.audio.sampleRate, null);
						}
						
						if (!shouldConnect() || videoSource == null
								|| (videoMeta == null && audioMeta == null)) {
							LOG.info("%s: Not playing video", name);
							return;
						}
						
						outputMeta();
						startPlayingVideo(metadata.duration);
					}
				}
			}, null);
		}
	}
	
	/* Run code at the given time from start of playtime. Runs immediately if the
	 * playtime is already in the past. 
	 */
	private void atTime(RandomAccessVideoSource playSource, double time, Runnable action) {
		long now = System.currentTimeMillis();
		long actionTime = basePlayTime + (long)(time * 1000);
		long delay = actionTime - now;
		
		synchronized (mutex) {
			// Actions from a source that has since been closed or replaced are dropped. The check
			// is repeated when a scheduled action fires, because the source may change while it
			// waits.
			if (playSource != videoSource) {
				return;
			}
			
			if (delay > 0) {
				executor.schedule(() -> {
					synchronized (mutex) {
						if (playSource != videoSource) {
							return;
						}
					}
					action.run();
				}, delay, TimeUnit.MILLISECONDS);
				return;
			}
		}
		// Runs outside the mutex when the time has already passed.
		action.run();
	}
	
	private void startPlayingVideo(double videoDuration) {
		long now = System.currentTimeMillis();
		long offsetMs = now - startTime;
		// Delays shorter than 750 ms are ignored and playback starts at the beginning of the
		// media. Longer delays skip ahead by that much, for example 2000 ms starts at 2.0 s.
		if (offsetMs < 750) {
			offsetMs = 0;
		}
		double startOffset = offsetMs / 1000.;
		
		LOG.info("%s: start video playback @%s %s %s", name, offsetMs,
				videoMeta != null ? videoMeta.codec : "",
				audioMeta != null ? audioMeta.codec : "");
		if (startOffset >= videoDuration) {
			/* Video has played to the end */
			return;
		}
		
		/* Epoch time of media time zero, chosen so that the frame at startOffset
		 * plays 500ms from now.
		 */
		basePlayTime = now + 500 - (long)(startOffset * 1000);
		RandomAccessVideoSource thisSource = videoSource;
		final ReadFrameFlowControl audioFlowControl = new ReadFrameFlowControl(40);
		final ReadFrameFlowControl videoFlowControl = new ReadFrameFlowControl(20);
		VideoFrameReceiver listener = new VideoFrameReceiver() {
			@Override
			public void receiveFrame(double frameDisplayTime, int frameDisplaySeq,
					ByteBuffer frame, int flags) {
				/* Bit 0x1 marks an audio frame, bit 0x40 a sync frame */
				if ((flags & AUDIO) == 0) {
					atTime(thisSource, frameDisplayTime, () -> {
						// Timestamps are relative to startOffset, so the first frame sent has
						// timestamp 0; a frame 1 s later has 90000 on the 90 kHz clock.
						long timestamp = (long)((frameDisplayTime - startOffset) * VIDEO_CLOCK);
						boolean sync = (flags & DECODE_SYNC) != 0;
						RtspFrameMeta meta = new RtspFrameMeta(sync, timestamp,
								() -> videoFlowControl.allowReads(1));
						outputVideoFrame(meta, Unpooled.wrappedBuffer(frame), false);
					});
				} else {
					atTime(thisSource, frameDisplayTime, () -> {
						// Audio timestamps count in samples; at 48000 Hz a frame 0.5 s after the
						// start has timestamp 24000.
						long timestamp = (long)((frameDisplayTime - startOffset) * audioMeta.sampleRate);
						RtspFrameMeta meta = new RtspFrameMeta(true, timestamp,
								() -> audioFlowControl.allowReads(1));
						outputAudioFrame(meta, Unpooled.wrappedBuffer(frame));
					});
				}
			}

			@Override
			public void finished(double lastFrameTimeIncluded, String error, int flags) {
				synchronized (mutex) {
					if (thisSource != videoSource) {
						return;
					}
				}
				
				/* Report the stream gone shortly after the last frame has played. */
				atTime(thisSource, lastFrameTimeIncluded + 0.1, () -> {
					reportStreamGone(error != null ? error : (flags & EOF) != 0 ?
							"end of file" : "unknown");
				});
			}
		};
		if (videoMeta != null) {
			videoSource.readFrames(startOffset, videoDuration, 0, 365 * 24 * 3600,
					258, 0,
					listener, videoFlowControl, null);
		}
		if (audioMeta != null) {
			videoSource.readFrames(startOffset, videoDuration, 0, 365 * 24 * 3600,
					2049, 0,
					listener, audioFlowControl, null);
		}
	}
	
	@Override
	protected void receiveTimeout(int secsElapsed) {
		/* Do nothing here */
	}

	@Override
	protected void stopIfRequired() {
		synchronized (mutex) {
			closeStream();
		}
		
		// Reported after the source is closed, so any scheduled frames that are still pending find
		// a changed source and are dropped.
		super.reportStreamGone("stopped");
	}

	private void closeStream() {
		synchronized (mutex) {
			if (videoSource != null) {
				videoSource.close();
			}
			videoSource = null;
		}
	}
}
