/*
 * Gives each caller identity its own data-source endpoint, created lazily through the resolver and
 * cached in a map guarded by its own lock. Every lookup first closes and evicts cached endpoints
 * that report an error, so a later request rebuilds them. Session description and session creation
 * both go through that lookup and yield null when the resolver has no data source. The
 * back-channel request flag is pushed to every cached endpoint and applied to each new one.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.manager.webserver.rtsp.RtspEndpoint;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspSession;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public class RtspSecuredDataSourceEndpoint implements RtspEndpoint {
    private static final Log LOG = Log.makeLog();

    private final RtspGlobals rtsp;
    private final String path;
    private final boolean supportsOnvifReplay;
    /**
     * Stays true when there is no logic object to read settings from.
     */
    private boolean backChannelAudioEnabled = true;
    private boolean backChannelRequested;
    private final boolean supportsBackChannel;
    private final Function<RtspIdentity, RtspDataSource> dataSourceResolver;
    private final HashMap<RtspIdentity, RtspDataSourceEndpoint> endpoints = new HashMap<>();

    public RtspSecuredDataSourceEndpoint(
        RtspGlobals rtsp,
        String path,
        boolean supportsOnvifReplay,
        boolean supportsBackChannel,
        Function<RtspIdentity, RtspDataSource> dataSourceResolver
    ) {
        this.rtsp = rtsp;
        this.path = path;
        this.supportsOnvifReplay = supportsOnvifReplay;
        this.supportsBackChannel = supportsBackChannel;
        this.dataSourceResolver = dataSourceResolver;

        if (rtsp.logic != null) {
            this.backChannelAudioEnabled = rtsp.logic.getSettings().isRtspBackChannelAudioEnabled();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (endpoints) {
            for (RtspDataSourceEndpoint ep : endpoints.values()) {
                ep.close();
            }
        }
    }

    @Override
    public void getSessionDescription(
        InetAddress localAddress,
        RtspIdentity identity,
        Consumer<SessionDescription> sdReceiver
    ) {
        RtspDataSourceEndpoint ep = getEndpoint(identity);
        if (ep == null) {
            // No data source for this identity: the receiver gets null instead of a description.
            sdReceiver.accept(null);
        } else {
            ep.getSessionDescription(localAddress, identity, sdReceiver);
        }
    }

    @Override
    public RtspSession<?> createSession(String sessionId, RtspIdentity identity) {
        RtspDataSourceEndpoint ep = getEndpoint(identity);
        // Session is an inner class bound to the identity's endpoint and its back-channel group.
        return ep == null ? null : ep.new Session(this, sessionId, identity, ep.getBackChannelGroup());
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean supportTransportScheme(RtspTransportScheme scheme) {
        return RtspDataSourceEndpoint.isSupportedTransportScheme(scheme);
    }

    @Override
    public boolean supportsSecurity() {
        return true;
    }

    private RtspDataSourceEndpoint getEndpoint(RtspIdentity identity) {
        synchronized (endpoints) {
            // Evicting failed endpoints before the lookup means an identity whose endpoint errored
            // gets a fresh one below.
            endpoints.values().removeIf(ep -> {
                if (ep.hasError()) {
                    ep.close();
                    return true;
                }
                return false;
            });

            RtspDataSourceEndpoint ep = endpoints.get(identity);
            if (ep == null) {
                RtspDataSource ds = dataSourceResolver.apply(identity);
                if (ds == null) {
                    LOG.info("Failed to create endpoint for %s %s", path, identity);
                    return null;
                }
                LOG.info("Created endpoint for %s %s", path, identity);

                ep = new RtspDataSourceEndpoint(rtsp, path, ds, supportsOnvifReplay);
                // New endpoints take the current flag, since earlier setBackChannelRequested calls
                // only reached endpoints existing then.
                ep.setBackChannelRequested(backChannelRequested);
                endpoints.put(identity, ep);
            } else {
                LOG.info("Reusing endpoint for %s %s", path, identity);
            }

            return ep;
        }
    }

    @Override
    public boolean supportsOnvifReplay() {
        return supportsOnvifReplay;
    }

    @Override
    public boolean supportsRtspBackChannel() {
        // Both the settings switch and the constructor flag must allow it.
        return backChannelAudioEnabled && supportsBackChannel;
    }

    @Override
    public boolean isBackChannelRequested() {
        return backChannelRequested;
    }

    @Override
    public void setBackChannelRequested(boolean b) {
        // With back-channel audio disabled in settings the request flag is never set, so it stays
        // false.
        if (!backChannelAudioEnabled) {
            return;
        }

        backChannelRequested = b;
        synchronized (endpoints) {
            for (RtspDataSourceEndpoint ep : endpoints.values()) {
                ep.setBackChannelRequested(b);
            }
        }
    }
}
