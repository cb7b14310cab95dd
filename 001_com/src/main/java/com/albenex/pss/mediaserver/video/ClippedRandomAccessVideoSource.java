/*
 * Shows a time window of another source as a source of its own that starts at zero. Times passed
 * in are shifted forward by clipToStartOffset and times reported back are shifted back by the same
 * amount. clip() folds a clip of a clip into one wrapper around the inner source. Metadata is cut
 * with meta.clipped, and the passthrough manifest periods are trimmed to the window, with partial
 * periods added at its edges.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod.PassthroughPeriodType;
import com.albenex.pss.util.CollectionUtil;

import java.nio.ByteBuffer;
import java.util.List;

public class ClippedRandomAccessVideoSource implements RandomAccessVideoSource {
  private final RandomAccessVideoSource source;
  private final double clipToStartOffset;
  private final double clipToEndOffset;
  private final double duration;

  /**
   * Negative inputs are clamped to 0. Nesting example: an inner clip at offset 10 with duration
   * 30, clipped at 5 for 40, becomes min(40, 30-5)=25 at offset 15 on the inner source.
   */
  public static ClippedRandomAccessVideoSource clip(RandomAccessVideoSource source, double clipToStartOffset,
                                                    double clipToDuration) {
    clipToStartOffset = Math.max(0, clipToStartOffset);
    clipToDuration = Math.max(0, clipToDuration);
    if (source instanceof ClippedRandomAccessVideoSource) {
      var srcClip = (ClippedRandomAccessVideoSource) source;
      clipToDuration = Math.min(clipToDuration, srcClip.duration - clipToStartOffset);
      clipToStartOffset += srcClip.clipToStartOffset;
      return new ClippedRandomAccessVideoSource(srcClip.source, clipToStartOffset, clipToDuration);
    }
    return new ClippedRandomAccessVideoSource(source, clipToStartOffset, clipToDuration);
  }

  private ClippedRandomAccessVideoSource(RandomAccessVideoSource source, double clipToStartOffset, double clipToDuration) {
    this.source = source;
    this.clipToStartOffset = clipToStartOffset;
    this.clipToEndOffset = clipToStartOffset + clipToDuration;
    this.duration = clipToDuration;
  }

  @Override
  public void close() {
    this.source.close();
  }

  @Override
  public void readFrames(double startTime, double duration, double truncateStart,
                         double truncateEnd, int flags, int maxFps,
                         VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
    // Moves the request onto the source's timeline; duration is a length and needs no shift.
    truncateStart += this.clipToStartOffset;
    truncateEnd += this.clipToStartOffset;
    startTime += this.clipToStartOffset;
    // Intersects the caller's window with the clip: offset 10, end 40 and caller window 0..50
    // become 10..60, then 10..40.
    this.source.readFrames(startTime, duration,
            Math.max(truncateStart, this.clipToStartOffset),
            Math.min(truncateEnd, this.clipToEndOffset),
            flags, maxFps, new VideoFrameReceiver() {
              @Override
              public void receiveFrame(double frameTime, int displaySeqNo, ByteBuffer frame, int flags) {
                vfr.receiveFrame(frameTime - ClippedRandomAccessVideoSource.this.clipToStartOffset,
                        displaySeqNo, frame, flags);
              }

              @Override
              public void finished(double lastFrameTimeIncluded, String error, int flags) {
                vfr.finished(lastFrameTimeIncluded - ClippedRandomAccessVideoSource.this.clipToStartOffset,
                        error, flags);
              }
            }, flowControl, metrics);
  }

  @Override
  public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
    this.source.readMetadata(flags, (meta, error, rxFlags) -> {
      // The flags passed in are returned, not the ones the source replied with. meta may be
      // null when the source reports an error.
      vmr.receiveMeta(meta == null ? null : meta.clipped(this.clipToStartOffset, this.duration), error, flags);
    }, metrics);
  }

  @Override
  public String toString() {
    return String.format("%s clip (%.2f - %.2f)", this.source, this.clipToStartOffset, this.clipToEndOffset);
  }

  @Override
  public void readPassthroughManifestPeriods(RandomAccessVideoSource.ManifestPeriodsReceiver receiver, Metrics metrics) {
    // An error, null or empty period list gives null periods, with the source's error, which may
    // be null.
    this.source.readPassthroughManifestPeriods((periods, error) -> {
      if (error != null || periods == null || periods.isEmpty()) {
        receiver.gotManifestPeriods(null, error);
        return;
      }

      // Find periods that enclose the clip.

      double startClipRemaining = this.clipToStartOffset;
      int startPeriod = 0, numPeriods = periods.size();
      double prePeriodsDuration = 0;

      // A BLANK period cut at a clip boundary keeps its type in the partial period
      // added there; anything else becomes MISSING.
      var prePeriodType = PassthroughPeriodType.MISSING;

      // Skips whole periods before the clip start. For periods 4, 6, 5, 8 and offset 7, the first
      // leaves 3, the second covers it and gives prePeriodsDuration 3, and startPeriod ends at 2,
      // past the cut period.
      while (startClipRemaining > 1e-6 && startPeriod < numPeriods) {
        var p = periods.get(startPeriod);
        double periodDuration = p.duration;
        if (periodDuration >= startClipRemaining) {
          prePeriodsDuration = periodDuration - startClipRemaining;
          if (p.type == PassthroughPeriodType.BLANK) {
            prePeriodType = p.type;
          }
          startClipRemaining = 0;
        } else {
          startClipRemaining -= periodDuration;
        }
        ++startPeriod;
      }

      // Continuing the example with duration 12: post is 9, period 5 fits and leaves 4, and period
      // 8 does not fit, so endPeriod is 3.
      double postPeriodsDuration = this.duration - prePeriodsDuration;
      var postPeriodType = PassthroughPeriodType.MISSING;
      int endPeriod = startPeriod;

      while (postPeriodsDuration > 1e-6 && endPeriod < numPeriods) {
        var p = periods.get(endPeriod);
        double periodDuration = p.duration;
        // A period up to 1e-6 longer than the remainder still counts as whole.
        if (periodDuration - 1e-6 < postPeriodsDuration) {
          ++endPeriod;
          postPeriodsDuration -= periodDuration;
        } else {
          if (p.type == PassthroughPeriodType.BLANK) {
            postPeriodType = p.type;
          }
          break;
        }
      }

      // When the list runs out, the remainder is dropped rather than padded.
      if (endPeriod == numPeriods) {
        // No periods left to cover the remaining duration.
        postPeriodsDuration = 0;
      }

      // When no whole period lies inside the clip, one MISSING period spans the full clip and the
      // edge parts are dropped.
      if (startPeriod >= endPeriod) {
        receiver.gotManifestPeriods(CollectionUtil.list(new PassthroughPeriod(this.duration, null,
              PassthroughPeriodType.MISSING)), null);
      } else {
        // subList is a view, so the edge periods are inserted into the list the source supplied,
        // which must therefore be modifiable; the example yields 3, 5, 4, summing to 12.
        List<PassthroughPeriod> subPeriods = periods.subList(startPeriod, endPeriod);
        if (prePeriodsDuration > 0) {
          subPeriods.add(0, new PassthroughPeriod(prePeriodsDuration, null, prePeriodType));
        }
        // A remainder of up to 1ms is treated as rounding error.
        if (postPeriodsDuration > 1e-3) {
          subPeriods.add(new PassthroughPeriod(postPeriodsDuration, null, postPeriodType));
        }
        receiver.gotManifestPeriods(subPeriods, null);
      }
    }, metrics);
  }

  @Override
  public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
    // Segment names belong to the source, so segment requests pass through unchanged.
    return this.source.getDashPassthroughSegmentStream(filename, isVideo);
  }
}
