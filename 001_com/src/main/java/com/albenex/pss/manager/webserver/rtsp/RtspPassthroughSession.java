/*
 * Forwards a session's play, pause and teardown requests to the upstream server under the id from
 * getClientSessionId. Upstream errors are only logged with the local session id.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import java.util.function.Consumer;

public abstract class RtspPassthroughSession<TStream extends RtspStream> extends RtspSession<TStream> {

    private static final Log LOG = Log.makeLog();

    private RtspClient client;

    protected abstract String getClientSessionId();

    public RtspPassthroughSession(RtspGlobals rtsp, RtspEndpoint endpoint, String sessionId, RtspIdentity identity,
            RtspClient client) {
        super(rtsp, endpoint, sessionId, identity, null);
        this.client = client;
    }

    @Override
    public void play(RtspRange range, double speed, int cseq, RtspIdentity identity,
            Consumer<RtspRange> onRangeAvailable) {

        client.play(getClientSessionId(), range.toString(), (rtpInfo, error) -> {
            if (error != null) {
                LOG.error(getSessionId() + ": " + error);
            }
        });
        // The range is reported as npt=0- at once, without waiting for the upstream reply.
        onRangeAvailable.accept(RtspRange.NPT(0, null));
    }

    @Override
    public void pause(Runnable onPaused) {
        client.pause(getClientSessionId(), error -> {
            if (error != null) {
                LOG.error(getSessionId() + ": " + error);
            }
            // onPaused runs after the upstream reply, even when it carries an error.
            onPaused.run();
        });
    }

    public void teardown() {
        client.teardown(getClientSessionId(), error -> {
            if (error != null) {
                LOG.error(getSessionId() + ": " + error);
            }
        });
    }

    public void play(RtspRange range, Consumer<String> rtpInfoReceiver) {
        client.play(getClientSessionId(), range.toString(), (rtpInfo, error) -> {
            if (error != null) {
                LOG.error(getSessionId() + ": " + error);
            }
            // The upstream RTP-Info is passed on even when an error was logged.
            rtpInfoReceiver.accept(rtpInfo);
        });
    }

    @Override
    public void close() {
        // Closing sends the same upstream teardown as teardown.
        client.teardown(getClientSessionId(), error -> {
            if (error != null) {
                LOG.error(getSessionId() + ": " + error);
            }
        });
    }
}
