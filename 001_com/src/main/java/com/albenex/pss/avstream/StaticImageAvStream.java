/*
 * A source stream that repeatedly emits one fixed video frame and an optional audio fragment. The
 * constructor builds stream metadata from the supplied image and audio. When a message is given
 * along with video, it also builds a text-annotation command, which the base class obtains through
 * getTranscodeRedactCommandString. connect starts a fixed-delay timer and sends one frame at once,
 * and stopIfRequired and close cancel the timer.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfig.Annotation;
import com.albenex.pss.manager.export.AnnotationConfig.AnnotationKeyFrame;
import com.albenex.pss.manager.export.AnnotationConfig.AnnotationType;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.util.redact.RedactFilterFrameCommand;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.geom.Rectangle2D;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StaticImageAvStream extends BaseSourceAvStream {
    /**
     * Null while idle; connect schedules a new timer only when this is null.
     */
    private ScheduledFuture<?> timer;
    private byte[] videoFrame;
    private byte[] audioFrame;
    /**
     * Delay between repeated sends in milliseconds; when null, only the single immediate send on
     * connect happens.
     */
    private Integer interval;
    private String redactCommandString;
    /**
     * Keeps the immediate send from connect and the timer sends from running at the same moment.
     */
    private Object sendFrameMutex = new Object();
    private StaticImageWithMetadata image;
    private AudioFragmentWithMetadata audio;
    
    public StaticImageAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, StaticImageWithMetadata image, AudioFragmentWithMetadata audio, String message, Integer interval, AvStreamMetadata streamMeta) {
        super(executor, codecManager, name, null);
        if (image != null) {
            videoMeta = new RtspVideoStreamMetadata(image.getVideoMeta(), 1000, null);
            videoFrame = image.getFrame();
        }
        if (audio != null) {
            audioMeta = new RtspAudioStreamMetadata(audio.getAudioMeta(), 1000, null);
            audioFrame = audio.getFrame();
        }
        this.image = image;
        this.audio = audio;
        this.streamMeta = streamMeta;
        this.interval = interval;
        redactCommandString = getRedactCommandForMessage(message);
    }
    
    @Override
    public synchronized void close() {
        if (timer != null) {
            timer.cancel(false);
        }
    }
    
    @Override
    protected boolean isStreamAvailable() {
        return true;
    }
    
    @Override
    protected synchronized void connect() {
        if ((interval != null) && (timer == null)) {
            timer = executor.scheduleWithFixedDelay(()-> {sendFrame(false);}, interval, interval, TimeUnit.MILLISECONDS);
        }
        // Sends a frame at once with newOnly set, so a new receiver does not wait a full interval
        // for its first picture.
        executor.execute(()->{sendFrame(true);});
    }
    
    @Override
    protected void stopIfRequired() {
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
    }
    
    @Override
    protected String getTranscodeRedactCommandString() {
        return redactCommandString;
    }
    
    public  StaticImageWithMetadata getImageWithMetadata() {
        return image;
    }
    
     public AudioFragmentWithMetadata getAudioFragmentWithMetadata() {
         return audio;
     }

    @Override
    protected void receiveTimeout(int secsElapsed) {
    }
    
    /**
     * Wraps the stored arrays without copying them and releases each buffer through its frame
     * metadata callback; audio goes out only on timer ticks, never on the newOnly send.
     */
    private void sendFrame(boolean newOnly) {
        synchronized(sendFrameMutex) {
            if (videoFrame != null) {
                ByteBuf frame = Unpooled.wrappedBuffer(videoFrame);
                outputVideoFrame(new RtspFrameMeta(true, System.currentTimeMillis(), frame::release), frame, newOnly);
            }
            if (audioFrame != null && !newOnly) { // don't send an audio frame to normal clients. either no update, or "seeked" update
                ByteBuf frame = Unpooled.wrappedBuffer(audioFrame);
                outputAudioFrame(new RtspFrameMeta(true, System.currentTimeMillis(), frame::release), frame);
            }
        }
    }
    
    private String getRedactCommandForMessage(String message) {
        // Needs video metadata for the frame size, so there is no overlay without a message or
        // without an image.
        if ((message == null) || (videoMeta == null)) {
            return null;
        }
        
        // A single zero-size text keyframe at (0.5, 0.5) with no transform; the iterator is
        // evaluated at time 0.
        AnnotationKeyFrame keyFrame = new AnnotationKeyFrame();
        keyFrame.setBounds(new Rectangle2D.Double(0.5, 0.5, 0, 0));
        
        Annotation annotation = new Annotation();
        annotation.type = AnnotationType.TEXT;
        annotation.text = message;
        annotation.keyFrames = new AnnotationKeyFrame[] {keyFrame};
        
        AnnotationConfig config = new AnnotationConfig();
        config.annotations = new Annotation[] {annotation};
        
        
        AnnotationConfigIterator it = new AnnotationConfigIterator(config, 0.0);
        it.setTime(0.0);
        
        RedactFilterFrameCommand cmd = new RedactFilterFrameCommand(
                new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null), 
                videoMeta.getSafeFrameSize(),
                null,
                it.getZoomFactor());
        it.getVideoRedactions(cmd);
        
        return cmd.toRedactCommandArgs(true);
    }
}
