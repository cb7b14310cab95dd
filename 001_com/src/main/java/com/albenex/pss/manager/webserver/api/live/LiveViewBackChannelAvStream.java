/*
 * Audio-only source stream fed by outside code rather than by a connection. A caller first reports
 * the format through streamManifestReceived, which sets audioMeta and publishes it, and then
 * pushes timestamped buffers through audioBufferReceived. The stream always reports itself
 * available, and its connect and timeout hooks do nothing. Stopping closes the stream and reports
 * it gone.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.ScheduledExecutorService;

public class LiveViewBackChannelAvStream extends BaseSourceAvStream {
    private final static Log LOG = Log.makeLog();
    private final static int TIMEBASE = 1000;
    /**
     * Callback run on the first close, whether close is called directly or through stopIfRequired.
     */
    private final Runnable onClose;
    private boolean closed = false;

    public LiveViewBackChannelAvStream(
        ScheduledExecutorService executor,
        CodecManager codecManager,
        String name,
        Runnable onClose
    ) {
        super(executor, codecManager, name, null);

        this.onClose = onClose;
    }

    @Override
    protected boolean isStreamAvailable() {
        return true;
    }

    @Override
    protected void connect() {
    }

    @Override
    protected void stopIfRequired() {
        close();

        reportStreamGone("stopped");
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
    }

    /**
     * The closed flag makes close idempotent, so onClose runs at most once even when
     * stopIfRequired and an outside caller both close the stream.
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            onClose.run();
        }
    }

    /**
     * Replaces any earlier metadata. Each call publishes the new format through outputMeta.
     */
    public void streamManifestReceived(Codec codec, int sampleRate, int sampleBits, int channels) {
        AudioStreamMetadata asm = new AudioStreamMetadata(codec, sampleRate, sampleBits, channels, AudioStreamChannelMode.NORMAL, null, null);
        audioMeta = new RtspAudioStreamMetadata(asm, TIMEBASE, null);
        outputMeta();
    }

    public void audioBufferReceived(long timestamp, ByteBuf buffer) {
        // Buffers are dropped until a manifest has arrived. For example, a manifest with channels
        // 2 or sampleBits 0 causes every later buffer to be discarded with a warning.
        if (audioMeta == null || audioMeta.channels != 1 || audioMeta.sampleBits == 0) {
            LOG.warn("Ignoring audio buffer for incorrectly configured stream");
            return;
        }

        RtspFrameMeta meta = new RtspFrameMeta(true, timestamp, () -> { });
        outputAudioFrame(meta, buffer);
    }
}
