/*
 * Wraps another video source and passes its metadata reads and close straight through, but filters
 * the frames it delivers. Once an audio frame arrives whose display time is more than 30 seconds
 * past the requested start, it reports a fake error through finished. After that it drops every
 * later frame and the inner source's own finished call.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;

import java.nio.ByteBuffer;

/** Test class that wraps another RandomAccessVideoSource to play normally but generate an error after 30s. */
public class ErrorAfter30sVideoSource implements RandomAccessVideoSource {
	private RandomAccessVideoSource src;

	public ErrorAfter30sVideoSource(RandomAccessVideoSource src) {
		this.src = src;
	}

	public String toString() {
		return String.format("Bad %s", src);
	};

	public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
		src.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, new VideoFrameReceiver() {
			// Set once the fake error has been sent; it silences this receiver for the rest of the
			// read.
			boolean done;
			
			@Override
			public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
				if (done) {
					return;
				}
				// Here flags is the frame's own flags, not the request flags, and only audio
				// frames can trigger the error. For example, with startTime 10, an audio frame at
				// 40.5 triggers it, while a video frame at 50 still passes.
				if ((flags & AUDIO) != 0 && frameDisplayTime > startTime+30.0) {
					done = true;
					vfr.finished(0.0, "fake error "+frameDisplayTime+">"+startTime+"+30", flags);
					return;
				}
				vfr.receiveFrame(frameDisplayTime, frameDisplaySeq, frame, flags);
			}

			@Override
			public void finished(double lastFrameTimeIncluded, String error, int flags) {
				// Once the fake error has been sent, the inner source's completion is dropped so
				// the receiver does not get a second finished call.
				if (done) {
					return;
				}
				vfr.finished(lastFrameTimeIncluded, error, flags);
			}
		}, flowControl, metrics);
	}

	public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
		src.readMetadata(flags, vmr, metrics);
	}

	public void close() {
		src.close();
	}
}
