/*
 * Adds a send-only back-channel media section with G.711 audio to a session description, then
 * passes the audio metadata and RTP format to a callback. Format ids come from a dynamic allocator
 * that starts at the given id.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.codec.RtspCodecStore;
import com.albenex.pss.manager.webserver.rtsp.codec.RtspG711Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;

import java.util.function.BiConsumer;

/**
 * A factory that generates the client back-channel audio codec and format.
 *
 */
public class RtspBackChannelAudioMetaFactory {
    public static void applyBackChannelToSessionDescription(SessionDescription sd, int startingDynamicFormatId, BiConsumer<RtspAudioStreamMetadata, RtpFormatInfo> receiver) throws Throwable {
        SdpFormatInfo sdpinfo = new SdpFormatInfo(0);

        RtspAudioStreamMetadata metadata = RtspG711Codec.INSTANCE.getAudioStreamMetadata(sdpinfo);
        // A new allocator starts at startingDynamicFormatId on each call, so the caller picks an
        // id past any ids already in use.
        DynamicFormatAllocator dfa = new DynamicFormatAllocator(startingDynamicFormatId);
        RtpFormatInfo format = RtspCodecStore.getFormatInfo(metadata, dfa);

        // startMedia runs before addFormat and the rate and direction setters, so these apply to
        // the new back-channel section; the receiver is told only after all of them succeed.
        sd.startMedia("backchannel", "backchannel");
        sd.addFormat(format);
        sd.setRateKbps(64);
        sd.setDirection(MediaDirection.SENDONLY);
        receiver.accept(metadata, format);
    }
}
