/*
 * Produces black H.264 video by cycling through the fixed frames in H264BlackVideo, one pass per
 * GOP_LEN_SECS-second GOP, up to a set duration. readFrames checks the flags, moves the start to
 * the nearest GOP boundary, works out the end time and hands off to a FrameProducer. The producer
 * pushes frames to the receiver in batches granted by the flow control and resumes on the executor
 * when no reads are granted.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.util.h264.H264BlackVideo;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/** Generates a black segment of video. */
public class BlackSegmentVideoSource implements RandomAccessVideoSource {
  public static final int WIDTH = 112;
  public static final int HEIGHT = 64;

  /** Duration of GOP/segment in seconds. */
  public static final int GOP_LEN_SECS = 2;

  /**
   * Integer division, so an odd FRAME_COUNT gives a truncated rate.
   */
  public static final int FPS = H264BlackVideo.FRAME_COUNT / GOP_LEN_SECS;

  private static final double INTER_FRAME_GAP = 1.0 / FPS;

  /** Nominal bitrate (10x FPS bytes per second). */
  public static final int BPS = 10 * FPS * 8;

  /**
   * Any option bit inside this mask makes readFrames fail.
   */
  private static final int INVALID_OPTIONS = 0xf80000;

  private final double videoDuration;
  private final Executor executor;

  public BlackSegmentVideoSource(double videoDuration, Executor executor) {
    this.videoDuration = videoDuration;
    this.executor = executor;
  }

  @Override
  public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
              VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
    // With no video requested the read ends at once, with time 0 and no error.
    if ((flags & VIDEO) == 0) {
      vfr.finished(0, null, flags);
      return;
    }

    if ((flags & FIRST_FRAME_OPTIONS) != NEAREST_SEGMENT) {
      vfr.finished(0, "Only NEAREST_SEGMENT seek mode is supported, not " +
              (flags & 0x7f00), flags);
      return;
    }

    if ((flags & BlackSegmentVideoSource.INVALID_OPTIONS) != 0) {
      vfr.finished(0, "Invalid readFrames() option " + (flags & BlackSegmentVideoSource.INVALID_OPTIONS), flags);
      return;
    }

    // Only a clip window covering all of 0..duration is accepted.
    if (clipStart > 0 || clipEnd < duration) {
      vfr.finished(0, "Clipping not supported", flags);
      return;
    }

    // Rounds to the nearest GOP, so the start can move forward: 3.1 s gives round(1.55)=2 and t=4,
    // while 2.9 s gives round(1.45)=1 and t=2.
    long startCycle = Math.round(startTime / GOP_LEN_SECS);

    double t = startCycle * GOP_LEN_SECS;

    // With ADJUST_DURATION the duration runs from the aligned start: startTime 3.1, duration 5
    // gives 9 instead of 8.1.
    double endTime = ((flags & ADJUST_DURATION) != 0 ?
            t + duration : startTime + duration);

    if ((flags & 0x60000) != 0) {
      // Rounds the end up to a GOP boundary: 8.1 becomes ceil(4.05)*2 = 10.
      endTime = Math.ceil(endTime / GOP_LEN_SECS) * GOP_LEN_SECS;
    }

    // Never produces frames past the source's own duration.
    endTime = Math.min(endTime, this.videoDuration);

    new FrameProducer(t, endTime, vfr, flowControl).go();
  }

  /**
   * Holds the position across resumed calls: gopStart and frameIndexInGop locate the next frame,
   * and frameIndex counts every frame sent.
   */
  private class FrameProducer {
    double gopStart;
    int frameIndexInGop;
    int frameIndex;
    double endTime;
    VideoFrameReceiver vfr;
    ReadFrameFlowControl flowControl;

    public FrameProducer(double gopStartTime, double endTime, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl) {
      this.gopStart = gopStartTime;
      this.endTime = endTime;
      this.vfr = vfr;
      this.flowControl = flowControl;
    }

    public synchronized void go() {
      while (true) {
        // When no reads are granted go returns; the callback handed to flowControl runs go again
        // on the executor.
        int numReads = flowControl.requestReadCount(100, 5, () -> executor.execute(this::go));
        if (numReads == 0) {
          return;
        }
        for (int i = 0; i < numReads; i++) {
          double ft = gopStart + frameIndexInGop * INTER_FRAME_GAP;
          // The 1 ms margin absorbs floating-point drift in ft; reads granted but not used are
          // handed back before finishing.
          if (ft + 0.001 >= endTime) {
            flowControl.allowReads(numReads - i);
            vfr.finished(endTime, null, 2);
            return;
          }
          // Only the first frame of each GOP is flagged as a sync frame.
          boolean sync = (frameIndexInGop == 0);
          vfr.receiveFrame(ft, frameIndex++,
                  ByteBuffer.wrap(H264BlackVideo.FRAMES[frameIndexInGop++]),
                  2 | (sync ? 96 : 0));
          // Timestamps restart from the new gopStart after each GOP, so the error from adding
          // INTER_FRAME_GAP does not build up across GOPs.
          if (frameIndexInGop >= H264BlackVideo.FRAME_COUNT) {
            frameIndexInGop = 0;
            gopStart += GOP_LEN_SECS;
          }
        }
      }
    }
  }

  @Override
  public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
    // Reports no audio, and reports video only when the VIDEO flag is set.
    VideoSourceMetadata.Builder metadata = VideoSourceMetadata.build().
            duration(this.videoDuration).
            externalMetadata(new VideoSourceExternalMetadata(0L, 0L));

    if ((flags & VIDEO) != 0) {
      metadata.video(H264BlackVideo.getMetadata());
    }

    vmr.receiveMeta(metadata.toMeta(), null, flags);
  }

  /**
   * Holds no stream, so there is nothing to release.
   */
  @Override
  public void close() {
  }
}
