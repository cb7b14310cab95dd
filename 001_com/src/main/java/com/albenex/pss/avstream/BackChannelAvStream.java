/*
 * An audio-only stream fed by direct calls rather than a connection. metadataReceived builds audio
 * metadata with a timebase of 1000, prepares a matching silent frame and publishes the metadata.
 * audioBufferReceived then passes buffers to the base-class output, standing in silence for a null
 * buffer. Frames are forwarded only once metadata with one channel and a nonzero sample size
 * exists. Stopping closes the stream, which runs onClose once, and reports the stream gone.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.SilentAudioFrameFactory;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCounted;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;

public class BackChannelAvStream extends BaseSourceAvStream {
  private static final Log LOG = Log.makeLog();
  private static final int TIMEBASE = 1000;

  private final Runnable onClose;
  /**
   * Ensures onClose runs at most once, whether it is reached through close or through
   * stopIfRequired.
   */
  private boolean closed = false;

  private ByteBuffer silentFrame;

  public BackChannelAvStream(
      ScheduledExecutorService executor, CodecManager codecManager, String name, Runnable onClose) {
    super(executor, codecManager, name, null);
    this.onClose = onClose;
  }

  @Override
  protected boolean isStreamAvailable() {
    return true;
  }

  /**
   * There is nothing to connect to; data arrives only through the public receive methods.
   */
  @Override
  protected void connect() {}

  @Override
  protected void stopIfRequired() {
    close();
    reportStreamGone("stopped");
  }

  @Override
  protected void receiveTimeout(int secsElapsed) {}

  @Override
  public void close() {
    if (!closed) {
      closed = true;
      onClose.run();
    }
  }

  public void metadataReceived(Codec codec, int sampleRate, int sampleBits, int channels) {
    AudioStreamMetadata asm =
        new AudioStreamMetadata(
            codec, sampleRate, sampleBits, channels, AudioStreamChannelMode.NORMAL, null, null);

    audioMeta = new RtspAudioStreamMetadata(asm, TIMEBASE, null);
    // The silent frame is built from this metadata, so a later metadata call replaces both.
    silentFrame = SilentAudioFrameFactory.getSilentFrame(audioMeta);

    outputMeta();
  }

  public void audioBufferReceived(long timestamp, ByteBuf buffer) {
    // The buffer's own release becomes the meta's release callback, so releasing the meta frees
    // the buffer; a null buffer gets a no-op callback.
    RtspFrameMeta meta =
        new RtspFrameMeta(
            true, timestamp, buffer == null ? (() -> {}) : ((ReferenceCounted) buffer)::release);
    // a missing buffer is sent as silence
    if (buffer == null) {
      // wrappedBuffer shares silentFrame's bytes instead of copying them.
      audioBufferReceived(meta, Unpooled.wrappedBuffer(silentFrame));
    } else {
      audioBufferReceived(meta, buffer);
    }
  }

  public void audioBufferReceived(RtspFrameMeta meta, ByteBuf buffer) {
    // A rejected frame releases its meta so the buffer reference it holds is not leaked.
    if (audioMeta == null || audioMeta.channels != 1 || audioMeta.sampleBits == 0) {
      LOG.warn("Ignoring audio buffer for incorrectly configured stream");
      meta.release();
    } else {
      outputAudioFrame(meta, buffer);
    }
  }
}
