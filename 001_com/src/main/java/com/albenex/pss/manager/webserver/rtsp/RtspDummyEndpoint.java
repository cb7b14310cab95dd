/*
 * Stands in for a real media source at a given path. It accepts every transport scheme and builds
 * a fixed session description with one MPEG-4 video track and one A-law audio track. The sessions
 * it creates hand back bare RtspStream objects and answer play and pause at once, without sending
 * any media.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.codec.RtspCodecStore;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.net.InetAddress;
import java.util.function.Consumer;

import org.bouncycastle.util.encoders.Hex;

public class RtspDummyEndpoint implements RtspEndpoint {
    private static Log LOG = Log.makeLog();

    private final RtspGlobals rtsp;
    private String path;

    public RtspDummyEndpoint(RtspGlobals rtsp, String path) {
        this.rtsp = rtsp;
        this.path = path;
    }

    /**
     * Session whose streams have no media source behind them; play always reports an NPT range
     * that starts at 0 with no end, and pause completes immediately.
     */
    class Session extends RtspSession<RtspStream> {
        public Session(String sessionId, RtspIdentity identity) {
            super(RtspDummyEndpoint.this.rtsp, RtspDummyEndpoint.this, sessionId, identity, null);
        }

        @Override
        protected void createStream(String streamId, RtspTransportScheme clientTransport,
                RtspInterleavedChannel interleaveChannel, InetAddress clientAddress,
                RtpPacketizer.RtpMode mode, Consumer<RtspStream> streamReceiver)
        {
            // The interleaved channel, client address and RTP mode are ignored; the stream gets
            // only its session, id and client transport.
            streamReceiver.accept(new RtspStream(this, streamId, clientTransport));
        }

        @Override
        public void play(RtspRange range, double speed, int cseq, RtspIdentity identity,
                Consumer<RtspRange> onRangeAvailable)
        {
            // TODO: bug - not honouring range
            onRangeAvailable.accept(RtspRange.NPT(0.0, null));
        }

        @Override
        public void pause(Runnable onPaused) {
            onPaused.run();
        }
    }

    @Override
    public boolean supportTransportScheme(RtspTransportScheme transport) {
        return true;
    }

    @Override
    public void getSessionDescription(InetAddress localAddress, RtspIdentity identity,
            Consumer<SessionDescription> sdReceiver)
    {
        // Fixed values for the origin and session info lines; they do not depend on the identity
        // or the path.
        String sessionId = "1461232101166863";
        String sessionName = "Sample Test Live View";
        String sessionDescription = "Live";

        SessionDescription sd = new SessionDescription();
        // A single allocator serves both tracks, so their dynamic format numbers come from the
        // same pool.
        DynamicFormatAllocator dfa = new DynamicFormatAllocator();
        try {
            sd.setOrigin(sessionId, localAddress);
            sd.setSessionInfo(sessionName, sessionDescription);

            sd.setAttribute("type", "broadcast");
            sd.setAttribute("control", "*");
            sd.setAttribute("range", "npt=0-");

            // The format and rate calls that follow each startMedia describe that track, so they
            // must stay in this order.
            sd.startMedia("video", "track1");
            sd.addFormat(RtspCodecStore.getFormatInfo(new VideoStreamMetadata(Codec.MPEG4, null, null, 1.0, Hex.decode("000001B003000001B50800000101000001200084586A28A02170A21F")), dfa));
            sd.setRateKbps(700);

            sd.startMedia("audio", "track2");
            sd.addFormat(RtspCodecStore.getFormatInfo(new AudioStreamMetadata(Codec.ALAW, 8000, 8, 1, null, null), dfa));
            sd.setRateKbps(64);
        }
        catch (Throwable t) {
            // On any failure the receiver gets null instead of a partial description; it is called
            // exactly once on either path.
            LOG.error(t, "Error creating session description");
            sd = null;
        }
        sdReceiver.accept(sd);
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Nothing is held, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    public RtspSession<?> createSession(String sessionId, RtspIdentity identity) {
        return new Session(sessionId, identity);
    }
}
