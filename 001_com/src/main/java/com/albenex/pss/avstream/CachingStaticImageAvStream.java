/*
 * Serves receivers that ask for a bluescreen by reusing a small set of cached
 * StaticImageAvStreams, each built from one captured image and audio fragment. A receiver that an
 * existing cached stream satisfies is attached to it at once. Otherwise the receiver waits in a
 * queue while a single probe receiver takes one frame of each missing kind from the raw source
 * stream. A cached stream is then built, and every pending receiver it satisfies is attached to
 * it. Only one probe runs at a time, and each probe's completion or failure clears it and starts
 * the next queued request; the queue, map and list are changed under this object's monitor.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;

public class CachingStaticImageAvStream implements AvStream {
    private static final Log LOG = Log.makeLog();
    private String name;
    /**
     * True when a non-empty message was supplied; it makes every probe request that video is
     * always transcoded.
     */
    private boolean hasMessage;
    /**
     * Raw source built from the original image, a large silent u-law fragment and the message,
     * ticking every 50 ms; only probes subscribe to it, never the receivers themselves.
     */
    private StaticImageAvStream src;
    /**
     * Receivers that no cached stream satisfies yet, in arrival order; the head is the one the
     * next probe works for.
     */
    private Queue<AvStreamReceiverWrapper> pendingListeners = new LinkedList<>();
    /**
     * Records which cached stream feeds each attached receiver so removal detaches it from the
     * right stream.
     */
    private HashMap<AvStreamReceiverWrapper, StaticImageAvStream> attachedListeners = new HashMap<>();
    /**
     * Kept in creation order, so every lookup returns the first cached stream that fits.
     */
    private ArrayList<StaticImageAvStream> cachedStreams = new ArrayList<>();
    /**
     * Non-null while a capture is running; pumpStreamCreation refuses to start a second probe
     * while it is set.
     */
    private AvStreamReceiverWrapper probe;
    private AvStreamMetadata streamMeta;
    
    public CachingStaticImageAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, StaticImageWithMetadata img, String message, AvStreamMetadata streamMeta) {
        this.name = name;
        this.hasMessage = StringUtil.isNotEmpty(message);
        this.src = new StaticImageAvStream(executor, codecManager, name + "-raw", img, AudioFragmentWithMetadata.BIG_SILENT_ULAW, message, 50, streamMeta);
        this.streamMeta = streamMeta;
    }
    
    /**
     * Closes the raw and cached streams and forgets all receivers without notifying them; the
     * probe reference is dropped because its source has just been closed.
     */
    public synchronized void shutdown() {
        src.close();
        pendingListeners.clear();
        attachedListeners.clear();
        for (StaticImageAvStream s : cachedStreams) {
            s.close();
        }
        cachedStreams.clear();
        probe = null;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    
    @Override
    public synchronized void addStreamReceiver(AvStreamReceiverWrapper listener) {
        AvStreamConstraints c = listener.getStreamConstraints();
        if (!c.bluescreen) {
            return;
        }
        StaticImageAvStream s = findMatchingStream(c);
        if (s != null) {
            attachedListeners.put(listener, s);
            s.addStreamReceiver(listener);
        }
        else {
            pendingListeners.add(listener);
            
            // Even without a full match, an image or audio fragment from another cached stream (or
            // the shared silent fragment) may be reusable.
            StaticImageWithMetadata img = findExistingImage(c);
            AudioFragmentWithMetadata audio = findExistingAudioFragment(c);

           // A needed part is still missing, so the listener stays queued until a probe captures
           // it; if a probe is already busy, the pump returns and the listener waits its turn.
           if ((c.wantVideo && img == null) || (c.wantAudio && audio == null)) {
                pumpStreamCreation();
            }
            else {
                // we have both an image and an audio fragment for this attached listener... create a stream
                createCachedStream(img, audio, listener);
            }            
            
        }
    }
    
    @Override
    public synchronized void removeStreamReceiver(AvStreamReceiverWrapper listener) {
        // A receiver that is not attached may still be waiting in the queue, so it is removed from
        // there instead.
        StaticImageAvStream s = attachedListeners.remove(listener);
        if (s == null) {
            pendingListeners.remove(listener);
        }
        else {
            s.removeStreamReceiver(listener);
        }
    }
    
    /**
     * Caller must hold this object's monitor; does nothing while a probe is active or nothing is
     * pending.
     */
    private void pumpStreamCreation() {
        if ((probe != null) || pendingListeners.isEmpty()) {
            return;
        }
        
        AvStreamReceiverWrapper listener = pendingListeners.peek();
        AvStreamConstraints listenerConstaints = listener.getStreamConstraints();
        
        // Works on a clone so the flags changed below do not alter the receiver's own constraints.
        AvStreamConstraints c = listenerConstaints.clone();
        StaticImageWithMetadata img = findExistingImage(c);
        AudioFragmentWithMetadata audio = findExistingAudioFragment(c);
        c.wantFrames = true;
        // The probe asks only for parts that are not already available; e.g. a receiver wanting
        // video and audio where the shared silent fragment fits ends with wantAudio false, so only
        // an image is captured.
        c.wantVideo = c.wantVideo && img == null;
        c.wantAudio = c.wantAudio && audio == null;
        if (hasMessage) {
            c.vtranscode = AvStreamConstraints.Transcode.ALWAYS;
        }
        
        // Both parts already exist (the cache may have grown since this listener was queued), so
        // no probe is needed.
        if (!c.wantVideo && !c.wantAudio) {
            createCachedStream(img, audio, listener);  
            return;
        }
        
        LOG.info("Creating new cached stream for %s %s %s", 
                    name,
                    c.wantVideo ? c.getTranscodeStreamDescription(true) : "-", 
                    c.wantAudio ? c.getTranscodeStreamDescription(false) : "-"); 
            
        // The probe keeps the first video and first audio frame it receives, then builds the
        // cached stream from them plus any reused part.
        probe = new AvStreamReceiverWrapper(new AvStreamReceiver() {
            RtspVideoStreamMetadata thisVideoMeta;
            RtspAudioStreamMetadata thisAudioMeta;
            StaticImageWithMetadata newImg = img;
            AudioFragmentWithMetadata newAudio = audio;
            boolean finished;
            @Override
            public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                // Copies the readable bytes out before releasing the frame metadata, so the saved
                // image does not depend on the buffer afterwards.
                byte[] data = new byte[frame.readableBytes()];
                frame.getBytes(frame.readerIndex(), data);
                frameMeta.release();

                if (newImg == null) { // only create one image
                    newImg = new StaticImageWithMetadata(thisVideoMeta, data);  
                }
                finishCreationIfDone();
            }

            @Override
            public void streamStopped(String error) {
                LOG.error("Stream stopped creating cached stream %s %s: %s",
                        name, 
                        c.getTranscodeStreamDescription(true),
                        error);
                // Once completion or failure has been handled, later stop notices are ignored.
                if (finished) {
                    return;
                }
                finished = true;
                // The failed listener is dropped from the queue and gets no stream; the next
                // pending request is then started.
                src.removeStreamReceiver(probe);
                synchronized(CachingStaticImageAvStream.this) {
                    probe = null;
                    pendingListeners.remove(listener);
                    pumpStreamCreation();
                }
            }
            
            @Override
            public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
                // The metadata stored here is attached to the frames captured afterwards.
                this.thisVideoMeta = videoMeta;
                this.thisAudioMeta = audioMeta;
            }
            
            @Override
            public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                byte[] data = new byte[frame.readableBytes()];
                frame.getBytes(frame.readerIndex(), data);
                frameMeta.release();
                
                if (newAudio == null) {  // only save one fragment
                    newAudio = new AudioFragmentWithMetadata(thisAudioMeta, data);
                }
                finishCreationIfDone();
            }

            private void finishCreationIfDone() {
                // Completes only once every part this probe requested has been captured, and only
                // once.
                if (finished || (c.wantAudio && newAudio == null) ||
                        (c.wantVideo && newImg == null)) {
                    return;
                }
                finished = true;

                LOG.info("Created new cached stream for %s %s",
                        name,
                        c.getTranscodeStreamDescription(true));
                
                // The probe leaves the raw source outside the monitor, then clears the busy flag
                // and builds the stream under it.
                src.removeStreamReceiver(probe);
                synchronized(CachingStaticImageAvStream.this) {
                    probe = null;
                    createCachedStream(newImg, newAudio, listener);    
                    pumpStreamCreation();
                }
            }

            
        }, c);
        src.addStreamReceiver(probe);
    }
    
    protected void createCachedStream(StaticImageWithMetadata img, AudioFragmentWithMetadata audio, AvStreamReceiverWrapper madeFor) {
        // Cached streams get no codec manager or message and emit every 250 ms.
        StaticImageAvStream s = new StaticImageAvStream(src.executor, null, name + "-cached", img, audio, null, 250, streamMeta);
        
        cachedStreams.add(s);
        // Attaches the receiver the stream was made for, plus any other pending receiver whose
        // video and audio constraints it also meets, taking each off the queue.
        for (Iterator<AvStreamReceiverWrapper> it = pendingListeners.iterator(); it.hasNext(); ) {
            AvStreamReceiverWrapper listener = it.next();
            AvStreamConstraints c = listener.getStreamConstraints();
            if (listener == madeFor || (isVideoMatch(c, s) && isAudioMatch(c, s))){
                it.remove();
                attachedListeners.put(listener, s);
                s.addStreamReceiver(listener);
            }
        }
    }
    
    /**
     * A receiver that wants no video matches any stream; otherwise the stream must have video
     * metadata that the constraints accept.
     */
    private boolean isVideoMatch(AvStreamConstraints c, StaticImageAvStream s) {
        if (!c.wantVideo) {
            return true;
        }
        if (s.videoMeta != null && (c == null || c.isVideoAcceptable(s.videoMeta, streamMeta))) {
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as isVideoMatch, applied to the audio metadata.
     */
    private boolean isAudioMatch(AvStreamConstraints c, StaticImageAvStream s){
        if (!c.wantAudio) {
            return true;
        }
        if (s.audioMeta != null && (c == null || c.isAudioAcceptable(s.audioMeta))) {
            return true;
        }
        return false;
    }
    
    private StaticImageAvStream findMatchingStream(AvStreamConstraints c) {
        for (StaticImageAvStream s : cachedStreams) {
            if (isVideoMatch(c, s) && isAudioMatch(c, s)) {
                return s;
            }
        }
        return null;
    } 
    
    /**
     * Returns the image of the first cached stream whose video fits, or null when video is not
     * wanted or none fits.
     */
    private StaticImageWithMetadata findExistingImage(AvStreamConstraints c) {
        if (!c.wantVideo) {
            return null;
        }
        
        for (StaticImageAvStream s : cachedStreams) {
            if (isVideoMatch(c, s)) {
                return s.getImageWithMetadata();
            }
        }
        return null;
    }
    
    private AudioFragmentWithMetadata findExistingAudioFragment(AvStreamConstraints c) {
        if (!c.wantAudio) {
            return null;
        }
        
        // The shared silent fragment is preferred; cached streams are searched only when its
        // metadata is not acceptable.
        if (c.isAudioAcceptable(AudioFragmentWithMetadata.SILENT_ULAW.getAudioMeta())) {
           return AudioFragmentWithMetadata.SILENT_ULAW; // use shared silent audio unless it doesn't meet constraints
        }
        
        for (StaticImageAvStream s : cachedStreams) {
            if (isAudioMatch(c, s)) {
                return s.getAudioFragmentWithMetadata();
            }
        }      
        
        return null;
    } 
}
