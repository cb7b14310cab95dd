/*
 * Fans one incoming audio/video source out to many receivers and manages the source's connection,
 * timing and liveness for subclasses that supply the actual transport. Receivers are registered
 * under a shared mutex, and the first frame or metadata after each (re)start builds a routing list
 * that feeds each receiver directly or hands it to a transcoder chosen from its constraints. Frame
 * delivery decides under the mutex which receivers need a start notice, base timestamps or the
 * frame, then makes those calls after releasing the mutex. A fixed-rate heartbeat checks the frame
 * flags that the output methods set, raising timeouts or sending keep-alives. Reconnects are
 * scheduled with a growing backoff that any received frame resets.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.avstream.timing.RtcAlignedNanoSource;
import com.albenex.pss.avstream.timing.StreamGroupTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamNanoSource;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class BaseSourceAvStream implements ManagedAvStream
{
    private static final int HEARTBEAT_INTERVAL_SECS = 2;
    /**
     * Timing note on the no-frame limit: the timeout fires on the fifth consecutive empty tick,
     * because the check is strictly greater than this value.
     */
    private static final int MAX_NO_FRAME_HEARTBEATS = 4; // We will drop data after (4+1)*2 secs == 10 secs
    /**
     * At the 2 second tick this means a keep-alive roughly every 30 seconds of healthy traffic.
     */
    private static final int HEARTBEATS_BETWEEN_KEEP_ALIVES = 15;
    private static final int MIN_BACKOFF_SECS = 1, MAX_BACKOFF_SECS = 20;

    private static final Log LOG = Log.makeLog();

    protected final ScheduledExecutorService executor;
    protected final String name;
    protected LocalVideoInputAuth auth;
    protected VideoDar dar;
    private boolean keepConnected;
    /**
     * Reconnect delay in seconds for the non-ON power path of handleOffline; it grows by 2 per
     * failure up to MAX_BACKOFF_SECS and is reset by every received frame.
     */
    private long backoff = MIN_BACKOFF_SECS;

    /**
     * Guards the receiver lists and routing state; it may be shared with the caller so several
     * objects serialise on one lock.
     */
    protected final Object mutex;

    private final ArrayList<AvStreamReceiverWrapper> streamReceivers = new ArrayList<AvStreamReceiverWrapper>();
    /**
     * Receivers fed directly by this stream, or null until the first frame or metadata after a
     * (re)start builds it; reportStreamGone clears it so routing is rebuilt for the next stream.
     */
    private ArrayList<AvStreamReceiverWrapper> thisStreamReceivers;
    /**
     * Null when no codec manager is given, in which case every receiver is fed verbatim.
     */
    private StreamTranscoderStore transcoders;
    private ConcurrentLinkedDeque<AvStreamReceiversListener> receiverListeners = new ConcurrentLinkedDeque<>();

    protected Boolean enableAudio;
    protected Boolean enableVideo;
    protected StreamLatencyParams latency = StreamLatencyParams.DEFAULT;
    protected RtspAudioStreamMetadata audioMeta;
    protected RtspVideoStreamMetadata videoMeta;
    protected AvStreamMetadata streamMeta = new AvStreamMetadata(false, SimpleTransformMatrix.IDENT);
    private Boolean isPassthroughCertified;
    private boolean reportedStream;

    protected StreamGroupTimestampConditioner tscondGroup;
    private ScheduledFuture<?> heartbeatTimer;
    /**
     * Consecutive heartbeats without expected frames, and heartbeats left before the next
     * keep-alive.
     */
    private int noFrameIntervalCount, heartbeatsToNextKeepAlive;
    /**
     * Set by the output methods and cleared by each heartbeat, so they mean "frames seen since the
     * last tick".
     */
    private boolean receivedVideoFrames, receivedAudioFrames;

    private PowerMode powerMode = PowerMode.MAYBE_ON;
    /**
     * One bit per audio channel, bit 0 being the first interleaved channel; any set bit silences
     * that channel.
     */
    private int mutedMask = 0;

    public BaseSourceAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, Object mutex)
    {
        this.executor = executor;
        this.name = name;
        // A caller-supplied mutex lets this stream share locking with its owner; otherwise a
        // private lock is used.
        this.mutex = (mutex != null) ? mutex : new Object();

        if (codecManager != null) transcoders = new StreamTranscoderStore(this, executor, codecManager);
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public void setParameters(boolean keepConnected, Boolean audio, Boolean video, StreamLatencyParams latency)
    {
        // OR-ing makes keepConnected sticky: once any caller asks for it, later calls cannot turn
        // it off.
        this.keepConnected |= keepConnected;
        // Only the first non-null audio and video choices take effect; later values are ignored
        // once set.
        if (enableAudio == null) this.enableAudio = audio;
        if (enableVideo == null) this.enableVideo = video;
        if (latency != null) this.latency = latency;
    }

    @Override
    public synchronized void setMuteMask( int mask )
    {
        mutedMask = mask;
    }

    public void setAuth(LocalVideoInputAuth auth)
    {
        this.auth = auth;
    }

    public void setDar(VideoDar dar)
    {
        this.dar = dar;
    }

    public void setPassthroughCertified(Boolean passthroughCertified)
    {
        this.isPassthroughCertified = passthroughCertified;
    }

    public VideoDar getDar()
    {
        return dar;
    }

    @Override
    public void start()
    {
        connectIfRequired();
    }

    @Override
    public void setPowerMode(PowerMode powerMode)
    {
        if (powerMode != this.powerMode)
        {
            this.powerMode = powerMode;
            // Switching to OFF stops the source; any other mode change zeroes the backoff so the
            // next plain retry in handleOffline is scheduled without delay.
            if (powerMode == PowerMode.OFF)
            {
                stopIfRequired();
            }
            else
            {
                backoff = 0;
                connectIfRequired();
            }
        }
    }

    protected void connectIfRequired()
    {
        synchronized (mutex)
        {
            // Runs under the mutex so the decision and the connect see a consistent receiver list.
            if (shouldConnect()) connect();
        }
    }

    protected abstract boolean isStreamAvailable();
    /**
     * Default: metadata may be sent early only while the stream is available; subclasses can
     * override.
     */
    protected boolean canSendEarlyMeta()
    {
        return isStreamAvailable();
    }
    protected void receiverAdded()
    {
    }
    protected abstract void connect();
    protected abstract void stopIfRequired();
    protected void sendKeepAlive()
    {
    }
    protected abstract void receiveTimeout(int interval);

    protected String getTranscodeRedactCommandString()
    {
        return null;
    }

    /**
     * Returns the wall-clock instant of stream timestamp 0 for a receiver, shifted by
     * timestampOffsetMs when a group conditioner has an epoch; otherwise it estimates it from an
     * RTC-aligned clock minus the initial latency.
     */
    protected Instant calculateStreamEpochForReceiver(long timestampOffsetMs)
    {
        if (tscondGroup != null)
        {
            Instant epoch = tscondGroup.getEpoch();
            if (epoch != null) return epoch.plusMillis(timestampOffsetMs);
        }

        // Up to three attempts, each with a fresh RTC-aligned source, before falling back to the
        // local clock.
        for (int i = 0; i < 3; ++i)
        {
            try
            {
                // Video latency applies whenever video metadata exists; audio latency is used only
                // for audio-only streams.
                Duration startLatency = (videoMeta == null) ? latency.audioInitialLatency : latency.videoInitialLatency;

                long initialLatencyMs = startLatency.toMillis();
                StreamNanoSource tin = RtcAlignedNanoSource.getNewSource();

                // use the time the stream started - base of timestamp 0 - rather than arrived time
                long arrivedMs = tin.currentTimeMillis();

                return Instant.ofEpochMilli(arrivedMs - initialLatencyMs);
            }
            catch (StreamSynchronizationLost e)
            {
                // will recreate stream synchronization object and try again
            }
        }

        // failed a few times, give up
        return Instant.now();
    }

    @Override
    public void addStreamReceiver(AvStreamReceiverWrapper listener)
    {
        boolean fireHasStreamReceiversUpdated;
        synchronized (mutex)
        {
            // Captured before the add so listeners are told only on the transition from no
            // receivers to some.
            fireHasStreamReceiversUpdated = streamReceivers.isEmpty();
            streamReceivers.add(listener);

            // Connecting is queued on the executor instead of called directly, so it runs after
            // this method releases the mutex.
            executor.execute(this::connectIfRequired);
            // If routing is already built, the newcomer is routed now instead of waiting for the
            // next rebuild.
            if (thisStreamReceivers != null)
            {
                // already started - let's setup their stream
                setupStreamForListener(listener);

                if (canSendEarlyMeta())
                {
                    // already started - let's send them our metadata since they may not get it from us normally
                    if (thisStreamReceivers.contains(listener)) executor.execute(this::outputMeta);
                }
            }
            receiverAdded();
        }
        if (fireHasStreamReceiversUpdated)
        {
          // Fired outside the mutex so listener callbacks cannot deadlock against the stream lock.
          fireReceiversUpdated();
        }
    }

    @Override
    public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper)
    {
        boolean fireHasStreamReceiversUpdated = false;
        synchronized (mutex)
        {
            // Null or unknown receivers are ignored and trigger nothing.
            if (listenerWrapper != null && streamReceivers.remove(listenerWrapper))
            {
                if (thisStreamReceivers != null) thisStreamReceivers.remove(listenerWrapper);
                if (transcoders != null) transcoders.removeReceiver(listenerWrapper);

                // Stopping is queued on the executor when neither keepConnected nor any remaining
                // receiver needs the source.
                if (!shouldConnect()) executor.execute(this::stopIfRequired);
                // True only when the last receiver was just removed, mirroring the first-receiver
                // notice in addStreamReceiver.
                fireHasStreamReceiversUpdated = streamReceivers.isEmpty();
            }
        }
        if (fireHasStreamReceiversUpdated)
        {
          fireReceiversUpdated();
        }
    }

    public void addAvStreamReceiverListener(AvStreamReceiversListener listener)
    {
      // The concurrent deque lets listeners be added and iterated without holding the mutex.
      receiverListeners.add(listener);
    }

    public boolean hasStreamReceivers()
    {
      return streamReceivers.size() > 0;
    }

    private void fireReceiversUpdated()
    {
      receiverListeners.forEach(l -> l.hasStreamReceiversUpdated());
    }

    protected boolean shouldConnect()
    {
        // OFF always wins; otherwise connect when forced by keepConnected or when anyone is
        // listening.
        return powerMode != PowerMode.OFF && (keepConnected || !streamReceivers.isEmpty());
    }

    protected boolean reportedStream()
    {
        return reportedStream;
    }

    /**
     * Offers the current video/audio metadata to each directly routed receiver; those that accept
     * are sent a stream-start notice outside the mutex.
     */
    protected void outputMeta()
    {
        ArrayList<AvStreamReceiverWrapper> sendStarting = null;

        synchronized (mutex)
        {
            if (!canSendEarlyMeta()) return;
            if (thisStreamReceivers == null) buildThisStreamReceivers();

            for (AvStreamReceiverWrapper rr : thisStreamReceivers)
            {
                // Each receiver decides from which media kinds are present whether it still needs
                // a start notice.
                if (rr.beforeSendMeta(videoMeta != null, audioMeta != null))
                {
                    if (sendStarting == null) sendStarting = new ArrayList<>();
                    sendStarting.add(rr);

                    if (!reportedStream) setStreamReported();
                }
            }
        }
        if (sendStarting != null) sendStreamStarting(sendStarting);
    }


    /**
     * Releases frameMeta on every path, including the early return when the stream is unavailable;
     * newStreamsOnly is passed through to each receiver's decision.
     */
    protected void outputVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame, boolean newStreamsOnly)
    {
        ArrayList<AvStreamReceiverWrapper> sendStarting = null, setBasetimes = null, sendFrame = null;

        synchronized (mutex)
        {
            if (!isStreamAvailable())
            {
                frameMeta.release();
                return;
            }
            if (thisStreamReceivers == null) buildThisStreamReceivers();
            receivedVideoFrames = true;
            // Any frame proves the source is alive, so the reconnect backoff restarts at its
            // minimum.
            resetBackoffTimer();

            for (AvStreamReceiverWrapper rr : thisStreamReceivers)
            {
                // bit 1: send stream start, bit 4: set base timestamps, bit 2: send frame
                int send = rr.beforeSendVideoFrame(frameMeta.iframe, newStreamsOnly);
                // Example: a result of 7 sets all three bits, and the receiver gets the start
                // notice, then base timestamps, then this frame, in that order, because the three
                // lists are processed in that sequence.
                if ((send & 1) != 0)
                {
                    if (sendStarting == null) sendStarting = new ArrayList<>();
                    sendStarting.add(rr);
                    if (!reportedStream) setStreamReported();
                }
                if ((send & 4) != 0)
                {
                    if (setBasetimes == null) setBasetimes = new ArrayList<>();
                    setBasetimes.add(rr);
                }
                if ((send & 2) != 0)
                {
                    if (sendFrame == null) sendFrame = new ArrayList<>();
                    sendFrame.add(rr);
                }
            }
        }
        // Receiver callbacks run after the mutex is released, using lists collected under it.
        if (sendStarting != null) sendStreamStarting(sendStarting);

        if (setBasetimes != null)
        {
            for (AvStreamReceiverWrapper rr : setBasetimes)
            {
                LOG.info( "%s: firstStreamFrame( %s, %s )", name,
                        videoMeta == null ? "null" : videoMeta.codec + " " + videoMeta.getSafeFrameSize().width + "x" + videoMeta.getSafeFrameSize().height,
                        audioMeta == null ? "null" : audioMeta.codec + "@" + audioMeta.sampleRate + "Hz"
                );
                // Base timestamps are derived from this frame's timestamp, making it the
                // receiver's time origin.
                setReceiverWrapperBasetimes(rr, frameMeta.timestamp, true);
            }
        }

        if (sendFrame != null) for (AvStreamReceiverWrapper r : sendFrame) r.sendVideoStreamFrame(frameMeta, frame);
        // Released only after every receiver has been handed the frame.
        frameMeta.release();
    }

    /**
     * Converts a first-frame timestamp into matching video and audio clock values plus an epoch;
     * the video branch needs videoMeta non-null and the audio branch needs audioMeta non-null.
     */
    private void setReceiverWrapperBasetimes(AvStreamReceiverWrapper receiver, long frameTime, boolean video)
    {
        long videoFrameTime, audioFrameTime, msFrameTime;
        if (video)
        {
            videoFrameTime = frameTime;
            // Example: video clock 90000, audio clock 48000, frameTime 180000 gives audio
            // 180000*48000/90000 = 96000 and 180000*1000/90000 = 2000 ms; multiplying first keeps
            // integer precision.
            audioFrameTime = (audioMeta != null) ? (frameTime * audioMeta.clock / videoMeta.clock) : 0;
            msFrameTime = frameTime * 1000 / videoMeta.clock;
        }
        else
        {
            // Without video, the video base is 0 and the millisecond offset comes from the audio
            // clock.
            videoFrameTime = 0;
            audioFrameTime = frameTime;
            msFrameTime = frameTime * 1000 / audioMeta.clock;
        }

        Instant epoch = calculateStreamEpochForReceiver(msFrameTime);
        receiver.setBaseTimestamps(videoFrameTime, audioFrameTime, epoch);
    }

    private void sendStreamStarting(ArrayList<AvStreamReceiverWrapper> sendNew)
    {
        LOG.info("%s: streamStarting( %s, %s, %s )", name,
                videoMeta == null ? "null" : videoMeta.codec + " " + videoMeta.getSafeFrameSize().width + "x" + videoMeta.getSafeFrameSize().height,
                audioMeta == null ? "null" : audioMeta.codec + "@" + audioMeta.sampleRate + "Hz",
                streamMeta == null ? "null" : streamMeta.transform
        );

        // Every receiver gets the same current metadata snapshot, including the transform from
        // streamMeta.
        for (AvStreamReceiverWrapper r : sendNew) r.sendStreamStarting(videoMeta, audioMeta, streamMeta);
    }

    /**
     * Silences muted channels in place in an interleaved WAV-style buffer and returns false for
     * codecs it cannot mask.
     */
    private boolean applyPartialMute(ByteBuf frame)
    {
        int channel = 0;

        switch( audioMeta.codec.dbValue() )
        {
            case Codec.PCM_S16LE_ID:
            // 16-bit interleaved samples
            for( int i = frame.readerIndex(); i < frame.writerIndex(); i += 2 )
            {
                // Example: with 2 channels and mask 0b10, every second 16-bit sample (the second
                // channel) is zeroed.
                if( (mutedMask & (1 << channel)) != 0 ) frame.setShort( i, 0 ); 
                channel = ( channel + 1 ) % audioMeta.channels;
            }
            return true;

            case Codec.ULAW_ID:
            // 8-bit interleaved samples
            for( int i = frame.readerIndex(); i < frame.writerIndex(); i++ )
            {
                // In G.711 mu-law, 0xFF encodes a zero sample, so this writes silence rather than
                // a byte of value zero.
                if( (mutedMask & (1 << channel)) != 0 ) frame.setByte( i, 0xff );
                channel = ( channel + 1 ) % audioMeta.channels;
            }
            return true;

            // For other codecs the caller drops the whole frame instead of sending it unmasked.
            default:
            // we can only mask muted channels on WAV codecs here!
            return false;
        }
    }

    /**
     * Applies partial muting first, then follows the same start, base-time and frame dispatch as
     * video frames.
     */
    protected void outputAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame)
    {
        // Muting runs before taking the mutex and modifies the frame buffer receivers will see.
        if( mutedMask != 0 )
        {
            if( !applyPartialMute( frame ) )
            {
                frameMeta.release();
                return;
            }
        }

        ArrayList<AvStreamReceiverWrapper> sendStarting = null, setBasetimes = null, sendFrame = null;

        synchronized (mutex)
        {
            if (!isStreamAvailable())
            {
                frameMeta.release();
                return;
            }
            receivedAudioFrames = true;
            resetBackoffTimer();
            if (thisStreamReceivers == null) buildThisStreamReceivers();

            for (AvStreamReceiverWrapper rr : thisStreamReceivers)
            {
                // bit 1: send stream start, bit 4: set base timestamps, bit 2: send frame
                int send = rr.beforeSendAudioFrame(videoMeta == null);
                if ((send & 1) != 0)
                {
                    if (sendStarting == null) sendStarting = new ArrayList<>();
                    sendStarting.add(rr);
                    if (!reportedStream) setStreamReported();
                }
                if ((send & 4) != 0)
                {
                    if (setBasetimes == null) setBasetimes = new ArrayList<>();
                    setBasetimes.add(rr);
                }
                if ((send & 2) != 0)
                {
                    if (sendFrame == null) sendFrame = new ArrayList<>();
                    sendFrame.add(rr);
                }
            }
        }
        if (sendStarting != null) sendStreamStarting(sendStarting);

        if (setBasetimes != null)
        {
            for (AvStreamReceiverWrapper rr : setBasetimes)
            {
                LOG.info( "%s: firstStreamFrame( %s, %s )", name, 
                        videoMeta == null ? "null" : videoMeta.codec + " " + videoMeta.getSafeFrameSize().width + "x" + videoMeta.getSafeFrameSize().height,
                        audioMeta == null ? "null" : audioMeta.codec + "@" + audioMeta.sampleRate + "Hz"
                );
                // Video stays at base 0 here; the audio clock supplies the millisecond offset.
                setReceiverWrapperBasetimes(rr, frameMeta.timestamp, false);
            }
        }

        if (sendFrame != null) for (AvStreamReceiverWrapper r : sendFrame) r.sendAudioStreamFrame(frameMeta, frame);
        frameMeta.release();
    }

    /**
     * Called under the mutex at most once per stream; it copies the passthrough certification,
     * when set, onto the video metadata.
     */
    private void setStreamReported()
    {
        reportedStream = true;
        if (isPassthroughCertified != null && videoMeta != null) videoMeta.setPassthroughCertified(isPassthroughCertified);
    }

    /**
     * Splits notification so the receiver decisions run under the mutex and the stop calls run
     * outside it.
     */
    protected void reportStreamGone(String error)
    {
        ArrayList<AvStreamReceiverWrapper> sendClosed;
        synchronized (mutex)
        {
            sendClosed = startReportStreamGone(error);
        }
        completeReportStreamGone(sendClosed);
    }

    /**
     * Subclasses already holding the mutex can call this and later call completeReportStreamGone
     * after releasing it; the inner synchronized re-enters the same monitor.
     */
    protected ArrayList<AvStreamReceiverWrapper> startReportStreamGone(String error)
    {
        synchronized (mutex)
        {
            if (transcoders != null) transcoders.disconnectAll();
            reportedStream = false;
            // Clearing routing and the reported flag makes the next frame or metadata rebuild
            // routing and re-announce the stream.
            thisStreamReceivers = null;

            ArrayList<AvStreamReceiverWrapper> sendClosed = null;
            // Asks every registered receiver, not only the directly routed ones, whether it needs
            // a stop notice.
            for (AvStreamReceiverWrapper rr : streamReceivers)
            {
                if (rr.beforeSendStop(error))
                {
                    if (sendClosed == null) sendClosed = new ArrayList<>();
                    sendClosed.add(rr);
                }
            }
            return sendClosed;
        }
    }

    protected void completeReportStreamGone(ArrayList<AvStreamReceiverWrapper> sendClosed)
    {
        if (sendClosed!= null) for (AvStreamReceiverWrapper r : sendClosed) r.sendStop();
    }

    protected void startHeartbeatTimer()
    {
        // Cancels any existing timer first, so only one heartbeat schedule runs at a time.
        stopHeartbeatTimer();
        heartbeatsToNextKeepAlive = HEARTBEATS_BETWEEN_KEEP_ALIVES;
        noFrameIntervalCount = 0;
        // The first tick comes one interval after start, not immediately.
        heartbeatTimer = executor.scheduleAtFixedRate(this::heartbeat, HEARTBEAT_INTERVAL_SECS, HEARTBEAT_INTERVAL_SECS, TimeUnit.SECONDS);
    }

    protected void stopHeartbeatTimer()
    {
        if (heartbeatTimer != null)
        {
            // Passing false lets a heartbeat already running finish rather than interrupting it.
            heartbeatTimer.cancel(false);
            heartbeatTimer = null;
        }
    }

    protected void heartbeat()
    {
        synchronized (mutex)
        {
            // A media kind counts as expected only when its metadata exists, so audio-only or
            // video-only streams are not penalised for the absent kind.
            if ((videoMeta != null && !receivedVideoFrames) || (audioMeta != null && !receivedAudioFrames))
            {
                noFrameIntervalCount++;
                // Once the limit is passed, receiveTimeout is called on every further empty tick
                // until frames arrive or the timer stops.
                if (noFrameIntervalCount > MAX_NO_FRAME_HEARTBEATS) receiveTimeout(MAX_NO_FRAME_HEARTBEATS+4);
                // could be a long time between keyframes(if we are waiting for one), so don't send keep-alives if the stream has actually stopped and this is clear
            }
            else
            {
                noFrameIntervalCount = 0;
                // Keep-alives go out only while frames are flowing, and at most once every 15
                // healthy ticks.
                if (--heartbeatsToNextKeepAlive <= 0)
                {
                    sendKeepAlive();
                    heartbeatsToNextKeepAlive = HEARTBEATS_BETWEEN_KEEP_ALIVES;
                }
            }
            // Clearing at the end means the next tick only sees frames that arrive in the coming
            // interval.
            receivedVideoFrames = receivedAudioFrames = false;
        }
    }

    private void resetBackoffTimer()
    {
        backoff = MIN_BACKOFF_SECS;
    }

    /**
     * Schedules a reconnect attempt: 200 ms on an immediate retry, a fixed 1 s when power mode is
     * ON, otherwise the growing backoff.
     */
    protected void handleOffline(boolean retryImmediately)
    {
        long nextBackoffMs;
        if( retryImmediately )
        {
            nextBackoffMs = 200;
        }
        else if( powerMode == PowerMode.ON )
        {
            nextBackoffMs = 1000;
        }
        else
        {
            nextBackoffMs = backoff * 1000;
            // Starting from 1, successive waits are 1, 3, 5 ... 19, then 20 seconds for every
            // later failure.
            backoff = Math.min(backoff + 2, MAX_BACKOFF_SECS);
        }
        executor.schedule(this::connectIfRequired, nextBackoffMs, TimeUnit.MILLISECONDS);
    }

    private void buildThisStreamReceivers()
    {
        thisStreamReceivers = new ArrayList<>();
        // Iterates a copy, so the live receiver list can change during setup without disturbing
        // this loop.
        for (AvStreamReceiverWrapper receiver : new ArrayList<>(streamReceivers)) setupStreamForListener(receiver);
    }

    /**
     * Routes one receiver: directly into thisStreamReceivers when it has no constraints or needs
     * no transcoding, otherwise to a transcoder or combined stream that re-sends to it.
     */
    private void setupStreamForListener(AvStreamReceiverWrapper receiver)
    {
        AvStreamConstraints constraints = receiver.getStreamConstraints();
        if (constraints == null)
        {
            thisStreamReceivers.add(receiver);
        }
        else
        {
            AvStream videoStream = null;

            // A media kind is considered only when this source has it and the receiver wants it.
            if (videoMeta != null && constraints.wantVideo)
            {
                if (transcoders != null && constraints.shouldTranscodeVideo(videoMeta, streamMeta))
                {
                    videoStream = transcoders.getVideoTranscoder(videoMeta, streamMeta, constraints);
                }
                else
                {
                    videoStream = this;
                }
            }

            AvStream audioStream = null;
            if (audioMeta != null && constraints.wantAudio)
            {
                if (transcoders != null && constraints.shouldTranscodeAudio(audioMeta))
                {
                    audioStream = transcoders.getAudioTranscoder(constraints);
                }
                else
                {
                    audioStream = this;
                }
            }

            // Receivers matched by neither kind are left unrouted and receive nothing from this
            // source.
            if (videoStream == null && audioStream == null)
            {
                // no stream
                LOG.info("setup %s %s -> no stream", name, constraints);
            }
            else if ((videoStream == this || videoStream == null) && (audioStream == this || audioStream == null))
            {
                // stream available directly
                LOG.info("setup %s %s -> verbatim", name, constraints);
                thisStreamReceivers.add(receiver);
            }
            else if (videoStream != null && audioStream != null)
            {
                LOG.info("setup %s %s -> splice(%s %s)", name, constraints, videoStream, audioStream);
                // Both kinds are wanted and at least one goes through a transcoder, so the two are
                // spliced into one stream; this branch needs transcoders, which holds because only
                // transcoders can yield a stream other than this.
                AvStream combined = transcoders.getCombinedStream(videoStream, audioStream);
                combined.addStreamReceiver(receiver);
            }
            else
            {
                // one stream is available directly, another via a transcoder
                AvStream stream = videoStream == null ? audioStream : videoStream;
                LOG.info("setup %s %s -> single %s", name, constraints, stream);
                stream.addStreamReceiver(receiver);
            }
        }
    }

    /**
     * Callback fired outside the mutex when the receiver list goes from empty to non-empty or
     * back; it carries no arguments, so implementations query hasStreamReceivers.
     */
    public static interface AvStreamReceiversListener
    {
        public void hasStreamReceiversUpdated();
    }
}
