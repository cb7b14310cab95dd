/*
 * Holds the RTP identity of one stream in a session: its ids, the client transport, and randomly
 * seeded sequence number, timestamp base and SSRC, as RTP expects for its starting values.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;

import java.io.Closeable;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class RtspStream implements Closeable {
    
    private static final Random RANDOM=new Random();

    String sessionId;
    String streamId;
    RtspTransportScheme transport;
    AtomicInteger seqNo;
    protected long baseTimestamp;
    int ssrc;
    
    public RtspStream(RtspSession<?> session,String streamId,RtspTransportScheme clientTransport) {
        this.sessionId=session.getSessionId();
        this.streamId=streamId;
        // The mask keeps the starting sequence number within 0..65535, the range of the 16-bit RTP
        // sequence field.
        this.seqNo=new AtomicInteger(RANDOM.nextInt()&0xffff);
        // The long mask keeps the 32-bit value unsigned; for example, a random -1 becomes
        // 4294967295.
        this.baseTimestamp=(long)(RANDOM.nextInt())&0xffffffffL;
        this.ssrc=RANDOM.nextInt();
        this.transport=clientTransport;
    }
    
    /**
     * Interleaving needs both TCP and an interleave channel in the transport; TCP without a
     * channel counts as not interleaved.
     */
    public boolean isInterleaved() {
        return (transport.getLowerTransport()==RtspTransportScheme.LowerTransport.tcp && transport.getRtpInterleaveChannel()!=null);
    }

    public RtspTransportScheme getResponseTransport() {
        return transport;
    }

    @Override public void close() {} // Give overriding classes a chance
    
}
