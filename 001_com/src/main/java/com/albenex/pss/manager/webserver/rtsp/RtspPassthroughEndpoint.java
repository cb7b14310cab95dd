/*
 * Exposes a path on an upstream RTSP server as a local endpoint by relaying requests through one
 * RtspClient, started in the constructor and stopped by close. DESCRIBE is forwarded and its
 * answer parsed into a session description, and each session sets up its streams on the upstream
 * server.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

public class RtspPassthroughEndpoint implements RtspEndpoint {

    private RtspGlobals rtsp;

    private RtspClient client;

    public RtspPassthroughEndpoint(RtspGlobals rtsp, InetSocketAddress address, String path) {
        this.rtsp = rtsp;
        this.client = new RtspClient(rtsp.nettyEventLoopGroup, address, "/" + path, null, null);
        this.client.start();
    }

    @Override
    public void getSessionDescription(InetAddress localAddress, RtspIdentity identity,
            Consumer<SessionDescription> handler) {
        client.describe((description, status) -> handler.accept(SessionDescription.fromString(description)));
    }

    @Override
    public boolean supportTransportScheme(RtspTransportScheme transport) {
        // Only unicast UDP with a client RTP port is accepted.
        return transport.getRoutingScheme() == RtspTransportScheme.RoutingScheme.unicast
                && transport.getLowerTransport() == RtspTransportScheme.LowerTransport.udp
                && transport.getClientRtpPort() != null;
    }

    @Override
    public RtspSession<?> createSession(String sessionId, RtspIdentity identity) {
        return new Session(sessionId, identity);
    }

    @Override
    public String getPath() {
        return this.client.getPath();
    }

    protected RtspClient getClient() {
        return this.client;
    }

    @Override
    public void close() {
        this.client.stop();
    }

    private class Session extends RtspPassthroughSession<RtspStream> {

        private String clientSessionId;

        public Session(String sessionId, RtspIdentity identity) {
            super(RtspPassthroughEndpoint.this.rtsp, RtspPassthroughEndpoint.this, sessionId, identity,
                    RtspPassthroughEndpoint.this.client);
        }

        @Override
        protected void createStream(String streamId, RtspTransportScheme clientTransportSpec,
                RtspInterleavedChannel interleaveChannel, InetAddress clientAddress, RtpPacketizer.RtpMode mode,
                Consumer<RtspStream> streamReceiver) throws InterruptedException, IOException {

            // Each stream is set up upstream under its stream id, reusing the upstream session id
            // once one is known.
            RtspPassthroughEndpoint.this.client.setup("/" + streamId, clientTransportSpec, clientSessionId,
                    (sessionId, transport, error) -> {

                // A failed setup yields null to the receiver.
                if (transport == null) {
                    streamReceiver.accept(null);
                    return;
                }

                // The first successful setup fixes the upstream session id that later setups and
                // play, pause and teardown use.
                if (this.clientSessionId == null) {
                    this.clientSessionId = sessionId;
                }

                streamReceiver.accept(new RtspStream(this, streamId, transport));
            });
        }

        @Override
        protected String getClientSessionId() {
            return clientSessionId;
        }
    }
}
