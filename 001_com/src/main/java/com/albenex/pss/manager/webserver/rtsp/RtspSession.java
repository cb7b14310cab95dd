/*
 * Keeps the per-client state of one RTSP session: the RTP streams that subclasses build through
 * createStream, a keep-alive timestamp, the identity it holds a reference to, and an optional
 * audio back-channel stream attached to a talk group. setupStream wraps the subclass factory and
 * records each stream it creates in a shared synchronized set. close tears all of this down.
 * Playback control through play and pause is left to subclasses.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.BackChannelAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.logic.device.stream.AvStreamGroupTalkToken;
import com.albenex.pss.manager.webserver.rtsp.datasource.InvalidRangeException;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public abstract class RtspSession<TStream extends RtspStream> implements Closeable {

    private static final Log LOG=Log.makeLog();
    
    public static final double FULL_SPEED=1e6;
    public static final double REALTIME_SPEED=1.0;
    
    final RtspGlobals rtsp;
    private final RtspEndpoint endpoint;    
    private final String sessionId;
    /**
     * The set locks on itself, so compound steps such as the copy-and-clear in close take that
     * same lock to stay atomic against concurrent adds.
     */
    private final Set<TStream> streams=Collections.synchronizedSet(new HashSet<>());
    private final AvStreamBackChannelGroup backChannelGroup;
    /**
     * Set together with backChannelStream by createBackStream, and released and cleared by that
     * stream's close callback while holding the session lock.
     */
    private AvStreamGroupTalkToken backChannelToken;
    private BackChannelAvStream backChannelStream;
    /**
     * Wall-clock milliseconds, set at construction and refreshed by touch.
     */
    private long lastTouchTime;
    private RtspIdentity identity;
    /**
     * Starts true and is cleared by the first TCP stream set up, and nothing sets it back. One TCP
     * stream therefore stops the whole session from expiring, even if its other streams use UDP.
     */
    private boolean requiresKeepAlives=true;
    
    protected RtspSession(RtspGlobals rtsp,RtspEndpoint endpoint,String sessionId,RtspIdentity identity,AvStreamBackChannelGroup backChannelGroup) {
        this.rtsp=rtsp;
        this.endpoint=endpoint;
        this.sessionId=sessionId;
        this.identity=identity;
        this.backChannelGroup=backChannelGroup;
        lastTouchTime=System.currentTimeMillis();
    }
    
    public RtspGlobals getGlobals() {
        return rtsp;
    }
    
    public RtspEndpoint getEndpoint() {
        return endpoint;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Linear scan of the set under its own locking; returns the first stream whose id matches, or
     * null when none does.
     */
    public TStream findStream(String streamId) {
        return streams.stream().filter(s->StringUtil.areEqual(s.streamId,streamId)).findFirst().orElse(null);
    }
    
    public void removeStream(RtspStream stream) {
        streams.remove(stream);
    }
    
    /**
     * Returns the live synchronized set, not a copy, so callers that iterate it must synchronize
     * on it themselves.
     */
    public Collection<TStream> getStreams() {
        return streams;
    }
    
    /**
     * Hands streamReceiver either the new stream or null. It gets null when createStream throws,
     * and also when the subclass passes null back; only non-null streams are added to the set.
     */
    public void setupStream(String streamId,RtspTransportScheme clientTransport,RtspInterleavedChannel interleaveChannel,InetAddress clientAddress,RtpPacketizer.RtpMode mode,Consumer<RtspStream> streamReceiver) {
        if (clientTransport.getLowerTransport()==RtspTransportScheme.LowerTransport.tcp) {
            requiresKeepAlives=false;
        }
        try {
            createStream(streamId,clientTransport,interleaveChannel,clientAddress,mode,(s)-> {
                if (s!=null) {
                    synchronized (streams) {
                        streams.add(s);
                    }
                }
                streamReceiver.accept(s);
            });
        } catch (Throwable t) {
            LOG.error(t,"Failed to create RTP stream for %s/%s",endpoint.getPath(),streamId);
            streamReceiver.accept(null);
        }
    }
    
    protected abstract void createStream(String streamId,RtspTransportScheme clientTransport,RtspInterleavedChannel interleaveChannel,InetAddress clientAddress,RtpPacketizer.RtpMode mode,Consumer<TStream> streamReceiver) throws InterruptedException, IOException;
    public abstract void play(RtspRange range,double speed,int flags,RtspIdentity playIdentity,Consumer<RtspRange> playback) throws InvalidRangeException;
    public abstract void pause(Runnable callback);
    
    /**
     * Copies and clears the set under the lock, then closes each stream outside it. The back
     * channel is closed before the RTP streams. The identity reference is released and then
     * nulled, so a second close does not release it again.
     */
    @Override public void close() throws IOException {
        Set<TStream> copy;
        synchronized (streams) {
            copy=new HashSet<>(streams);
            streams.clear();
        }
        if (backChannelStream!=null) {
            backChannelStream.close();
            backChannelStream=null;
        }
        for (TStream stream:copy) {
            stream.close();
        }
        if (identity!=null) {
            identity.releaseRef();
            identity=null;
        }
    }
    
    public void touch() {
        lastTouchTime=System.currentTimeMillis();
    }
    
    public long getLastTouchTime() {
        return lastTouchTime;
    }
    
    public RtspIdentity getIdentity() {
        return identity;
    }
    
    public boolean canExpire() {
        return requiresKeepAlives;
    }
    
    void createBackStream(String name,AudioStreamMetadata meta,ScheduledExecutorService executor,CodecManager codecManager) {
        // The close callback runs when the back-channel stream shuts down and gives the talk token
        // back to the group, locking on the session so it cannot race another release.
        BackChannelAvStream newBackChannelStream=new BackChannelAvStream(executor,codecManager,name,()->{
            synchronized (RtspSession.this) {
                if (backChannelToken!=null) {
                    backChannelToken.release();
                    backChannelToken=null;
                }
            }
        });
        // A null token means the group refused the stream; the session then keeps no back channel,
        // and hasBackChannelStream stays false.
        final AvStreamGroupTalkToken token=backChannelGroup.attachStream(newBackChannelStream);
        if (token==null) {
            LOG.warn("failed to attach to back channel stream");
            return;
        }
        backChannelToken=token;
        backChannelStream=newBackChannelStream;
        // Codec, sample rate, sample size and channel count are forwarded only after the stream
        // and token are stored.
        backChannelStream.metadataReceived(meta.codec,meta.sampleRate,meta.sampleBits,meta.channels);
    }
    
    public AvStreamBackChannelGroup getBackChannelGroup() {
        return backChannelGroup;
    }

    public boolean hasBackChannelStream() {
        return (backChannelStream!=null);
    }
    
    public BackChannelAvStream getBackChannelStream() {
        return backChannelStream;
    }
    
}
