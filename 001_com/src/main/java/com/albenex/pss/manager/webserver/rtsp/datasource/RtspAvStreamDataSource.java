/*
 * Adapts a live AvStream into an RTSP data source that many client playbacks share. setListener
 * registers a frameless receiver whose first metadata becomes the baseline reported to the source
 * listener; later metadata that differs from it closes the whole source. play creates a DataStream
 * per client, which registers its own frame receiver and forwards frames to its stream listener.
 * streamCount is a reference count shared by both: setListener takes one reference and each play
 * takes one, and the transition to zero closes the source and notifies its listener. setListener
 * must run before play, because play returns null while no metadata receiver exists.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.Arrays;

public class RtspAvStreamDataSource implements RtspDataSource {
  private static final Log LOG = Log.makeLog();
  private static final boolean DEBUG_TIMING = false;
  /**
   * When true, the initial reference taken in setListener is released on a timer after the first
   * metadata arrives.
   */
  private static final boolean KEEP_STREAMS_OPEN = true;

  // For keepStreamsOpen, how long to keep other streams running after the first stream starts
  private static final int KEEP_STREAMS_OPEN_SECONDS = 5;

  private final String name;
  private final ScheduledExecutorService executor;
  private final AvStreamBackChannelGroup backChannelGroup;
  private AvStream src;
  private boolean ownSrc;
  private AvStreamConstraints constraints;
  private RtspDataSourceListener sourceListener;
  private AvStreamReceiverWrapper metadataListener;
  private Runnable audit;
  private RtspVideoStreamMetadata originalVideoMeta;
  private RtspAudioStreamMetadata originalAudioMeta;
  /**
   * Counts the initial reference plus each open DataStream; it reaching zero triggers
   * killDataSource("unused").
   */
  private AtomicInteger streamCount = new AtomicInteger(0);

  public RtspAvStreamDataSource(String name,
      ScheduledExecutorService executor,
      AvStream src,
      boolean ownSrc,
      AvStreamConstraints constraints,
      Runnable audit,
      AvStreamBackChannelGroup backChannelGroup) {
    // An owned source must be a ManagedAvStream because close casts it to close it.
    assert !ownSrc || src instanceof ManagedAvStream;
    this.name = name;
    this.executor = executor;
    this.src = src;
    this.ownSrc = ownSrc;
    this.constraints = constraints;
    this.audit = audit;
    this.backChannelGroup = backChannelGroup;
  }

  @Override
  public void close() {
    // Nulling the field also makes later play calls return null, so no new streams attach after
    // close.
    AvStreamReceiverWrapper mdl = metadataListener;
    metadataListener = null;
    if (mdl != null) {
      src.removeStreamReceiver(mdl);
    }
    if (ownSrc) {
      ((ManagedAvStream) src).close();
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public AvStreamBackChannelGroup getBackChannelGroup() {
    return backChannelGroup;
  }

  @Override
  public void setListener(RtspDataSourceListener listener) {
    sourceListener = listener;
    // Works on a clone so turning off frames for the metadata receiver leaves the shared
    // constraints used by play unchanged.
    AvStreamConstraints c = constraints.clone();
    c.wantFrames = false;
    // Holds the source open until the timer fires, even if no client has played yet.
    addDataStream();
    AtomicBoolean gotMeta = new AtomicBoolean();
    metadataListener = new AvStreamReceiverWrapper(new AvStreamReceiver() {
      @Override
      public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {}

      @Override
      public void streamStopped(String error) {}

      @Override
      public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
        // Only the first metadata sets the baseline and starts the timer; each later restart of
        // the source is compared against it.
        if (gotMeta.compareAndSet(false, true)) {
          if (KEEP_STREAMS_OPEN) {
            executor.schedule(() -> {
              // Drop the initial reference taken in setListener once the source has stayed open for a few seconds
              removeDataStream();
            }, KEEP_STREAMS_OPEN_SECONDS, TimeUnit.SECONDS);
          }
          RtspDataSourceListener l = sourceListener;
          if (l != null) {
            // The baseline is recorded only while a listener is attached, since areCompatibleMetas
            // compares against these fields.
            originalVideoMeta = videoMeta;
            originalAudioMeta = audioMeta;
            l.streamMeta(videoMeta, audioMeta, null);
          }
        } else {
          // Both tracks are checked here, so any change in either one closes the source for every
          // client.
          String incompatible = areCompatibleMetas(videoMeta, true, audioMeta, true);
          if (incompatible != null) {
            killDataSource(incompatible);
          }
        }
      }

      @Override
      public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {}
    }, c);
    src.addStreamReceiver(metadataListener);
  }

  /**
   * Returns null when the new metadata matches the baseline, otherwise a reason string. A track
   * whose flag is false is skipped entirely. For video only presence and codec are compared.
   */
  private String areCompatibleMetas(RtspVideoStreamMetadata videoMeta,
      boolean wantVideo,
      RtspAudioStreamMetadata audioMeta,
      boolean wantAudio) {

    if (wantVideo) {
      if (videoMeta != null && originalVideoMeta == null) {
        return "video started";
      } else if (videoMeta == null && originalVideoMeta != null) {
        return "video stopped";
      } else if (videoMeta != null && videoMeta.codec != originalVideoMeta.codec) {
        return "video codec changed " + originalVideoMeta.codec + "->" + videoMeta.codec;
      }
    }

    if (wantAudio) {
      if (audioMeta != null && originalAudioMeta == null) {
        return "audio started";
      } else if (audioMeta == null && originalAudioMeta != null) {
        return "audio stopped";
      } else if (audioMeta != null) {
        if (audioMeta.codec != originalAudioMeta.codec) {
          return "audio codec changed " + originalAudioMeta.codec + "->" + audioMeta.codec;
        } else
          switch (audioMeta.codec.dbValue()) {
          case Codec.AAC_ID:
            if (!Arrays.areEqual(audioMeta.codecData, originalAudioMeta.codecData)) {
              return "audio AAC extra data changed";
            }
            break;
          case Codec.ALAW_ID:
          case Codec.ULAW_ID:
            if (audioMeta.channels != originalAudioMeta.channels) {
              return "audio channels changed " + originalAudioMeta.channels + "->" + audioMeta.channels;
            } else if (audioMeta.sampleRate != originalAudioMeta.sampleRate) {
              return "audio frequency changed " + originalAudioMeta.sampleRate + "->" + audioMeta.sampleRate;
            }
            break;
          default:
            break;
          }
      }
    }
    return null;
  }

  @Override
  public RtspDataStream play(RtspRange range,
      RtspIdentity identity,
      boolean wantAudio,
      boolean wantVideo) throws InvalidRangeException {
    // Null before setListener or after close.
    if (metadataListener == null) {
      return null;
    } else {
      // The reference is released in DataStream.close, which must run exactly once per stream for
      // the count to balance.
      addDataStream();
      AvStreamConstraints c = constraints.clone();
      // A client can only narrow the source constraints: if the source has wantAudio false, a
      // request with wantAudio true still yields false.
      c.wantAudio &= wantAudio;
      c.wantVideo &= wantVideo;
      return new DataStream(c);
    }
  }

  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public AvStream getSource() {
    return src;
  }

  private void addDataStream() {
    streamCount.incrementAndGet();
  }

  private void removeDataStream() {
    // Only the decrement that lands on zero kills the source; further decrements just go negative.
    if (streamCount.decrementAndGet() == 0) {
      killDataSource("unused");
    }
  }

  /**
   * Clearing sourceListener before notifying ensures sourceClosed is delivered at most once, even
   * if several paths kill the source.
   */
  private void killDataSource(String reason) {
    close();
    RtspDataSourceListener l = sourceListener;
    sourceListener = null;
    if (l != null) {
      l.sourceClosed(reason);
    }
  }

  /**
   * One client playback; frames reach its listener only after setListener registers the receiver.
   */
  private class DataStream implements RtspDataStream {
    private RtspTimingAnalyzer debugTiming;
    private long lastVideoTimestamp;
    private long lastAudioTimestamp;
    /**
     * Guards close so playbackEnded and removeDataStream run only once per stream.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    private AvStreamReceiverWrapper rxWrapper;
    private RtspDataStreamListener listener;

    DataStream(AvStreamConstraints constraints) {
      rxWrapper = new AvStreamReceiverWrapper(new AvStreamReceiver() {
        @Override
        public void streamStopped(String error) {}

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
          // Only check that the new stream still matches the original one
          String incompatible = areCompatibleMetas(videoMeta, constraints.wantVideo, audioMeta, constraints.wantAudio);
          if (incompatible != null) {
            close(incompatible);
          } else {
            listener.subSourceStarted(videoMeta, audioMeta, new Date());
            audit.run();
            LOG.info("RTSP stream %s play started %s %s", name, (videoMeta == null) ? "nv" : videoMeta.codec, (audioMeta == null) ? "na" : audioMeta.codec);
            if (debugTiming != null) {
              debugTiming.setVideo(videoMeta);
              debugTiming.setAudio(audioMeta);
            }
          }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
          // Kept so playbackEnded can report where the stream stopped.
          lastVideoTimestamp = frameMeta.timestamp;
          if (debugTiming != null) {
            debugTiming.addVideoPacket(frameMeta, frame.readableBytes());
          }
          listener.videoStreamFrame(frameMeta, frame);
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
          lastAudioTimestamp = frameMeta.timestamp;
          if (debugTiming != null) {
            debugTiming.addAudioPacket(frameMeta, frame.readableBytes());
          }
          listener.audioStreamFrame(frameMeta, frame);
        }
      }, constraints);
    }

    @Override
    public void setListener(RtspDataStreamListener listener) {
      this.listener = listener;
      // The listener is assigned before the receiver is registered, because frame callbacks
      // dereference it straight away.
      src.addStreamReceiver(rxWrapper);
      listener.playbackStarted(null);
    }

    @Override
    public void close() {
      close("closed");
    }

    private void close(String reason) {
      if (closed.compareAndSet(false, true)) {
        LOG.info("Closing RTSP playback %s: %s", name, reason);
        if (debugTiming != null) {
          debugTiming.close();
        }
        src.removeStreamReceiver(rxWrapper);
        // Only the reason "closed" maps to CLOSED; any other reason, such as a metadata mismatch,
        // maps to ERROR. Timestamps are narrowed from long to int.
        listener.playbackEnded(StringUtil.areEqual("closed", reason) ? RtspDataStreamEndReason.CLOSED : RtspDataStreamEndReason.ERROR, reason, (int) lastVideoTimestamp, (int) lastAudioTimestamp);
        // Releasing this stream's reference may close the whole source if it was the last one.
        removeDataStream();
      }
    }

    /**
     * A live source has no sync point to seek to, so this does nothing and the stream reports no
     * flow control.
     */
    @Override
    public void requestSync() {}

    @Override
    public boolean isFlowControlled() {
      return false;
    }
  }
}
