/*
 * Contract for a media source that RTSP clients reach by path. It reports which transports it
 * supports, delivers a session description asynchronously through a consumer, and creates
 * sessions. The default methods declare no security, ONVIF replay or back-channel support, and the
 * back-channel request flag stays false unless an implementation overrides the pair.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.function.Consumer;

public interface RtspEndpoint extends Closeable {
    public boolean supportTransportScheme(RtspTransportScheme transport);
    public void getSessionDescription(InetAddress localAddress, RtspIdentity identity,
            Consumer<SessionDescription> sdReceiver);
    public RtspSession<?> createSession(String sessionId, RtspIdentity identity);

    public String getPath();

    public default boolean supportsSecurity() {
        return false;
    }

    public default boolean supportsOnvifReplay() {
        return false;
    }

    public default boolean supportsRtspBackChannel() {
        return false;
    }

    public default boolean isBackChannelRequested() {
        return false;
    }

    public default void setBackChannelRequested(boolean b) {
    }
}
