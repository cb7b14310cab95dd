/*
 * Holds the decoded metadata of one QBox stream, either audio (sample rate, sample size, channels)
 * or video (width, height, gop, frameticks), with the kind fixed at construction. Instances come
 * only from the static factories, which read fields in order from a CommsByteBuffer or, for video,
 * take them as arguments; the getters then check that the field belongs to the instance's kind.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;

public class QBoxMetaInfo implements QBoxConstants {
    
    /**
     * Selects which group of fields is meaningful; the other group stays at zero.
     */
    private enum InfoType {AUDIO,VIDEO};
    final InfoType infoType;
    
    long sampleRate;
    long sampleSize;
    long channels;
    
    long width;
    long height;
    long gop;
    long frameticks;
    
    private QBoxMetaInfo(InfoType infoType) {
        this.infoType = infoType;
    }
            
    
    /**
     * Reads rate, size and channels in that order, then skips a further 4 without storing them so
     * the buffer is left after them.
     */
    public static QBoxMetaInfo parseAudio(CommsByteBuffer buffer) {
        QBoxMetaInfo meta = new QBoxMetaInfo(InfoType.AUDIO);
        meta.sampleRate = buffer.getUnsignedInt();
        meta.sampleSize = buffer.getUnsignedInt();
        meta.channels = buffer.getUnsignedInt();
        buffer.skip(4);
        return meta;
    }

    public static QBoxMetaInfo parseVideo(CommsByteBuffer buffer) {
        QBoxMetaInfo meta = new QBoxMetaInfo(InfoType.VIDEO);
        meta.width = buffer.getUnsignedInt();
        meta.height = buffer.getUnsignedInt();
        meta.gop = buffer.getUnsignedInt();
        meta.frameticks = buffer.getUnsignedInt();
        return meta;
    }
    
    public static QBoxMetaInfo mkVideo(long width,long height,long gop,long frameticks) {
        QBoxMetaInfo meta = new QBoxMetaInfo(InfoType.VIDEO);
        meta.width = width;
        meta.height = height;
        meta.gop = gop;
        meta.frameticks = frameticks;
        return meta;
    }

    public boolean isVideo() {
        return infoType == InfoType.VIDEO;
    }
    
    public boolean isAudio() {
        return infoType == InfoType.AUDIO;
    }
    
    /**
     * Checked only by the assert statement, so with assertions disabled a call on an audio
     * instance returns 0 instead of failing.
     */
    public long getWidth() {
        assert(isVideo());
        return width;
    }

    public long getHeight() {
        assert(isVideo());
        return height;
    }
    
    public long getSampleRate() {
        assert(isAudio());
        return sampleRate;
    }
        
    public long getSampleSize() {
        assert(isAudio());
        return sampleSize;
    }
        
    public long getChannels() {
        assert(isAudio());
        return channels;
    }
        
    /**
     * Unlike the other getters, this check always runs and throws a RuntimeException naming the
     * actual kind.
     */
    public long getFrameticks() {
        assertType(InfoType.VIDEO);
        return frameticks;
    }

    private void assertType(InfoType type) {
        if(infoType != type) {
            throw new RuntimeException("Wrong type - this meta info is for "+infoType);
        }
    }
    
    /**
     * Starts with a space so it can be appended to other dump text.
     */
    public String toDump() {
        if(infoType == InfoType.VIDEO) {
            return String.format(" width=%d, height=%d, gop=%d, frameticks=%d",width,height,gop,frameticks);
        } else {
            return String.format(" samplerate=%d, samplesize=%d, channels=%d",sampleRate,sampleSize,channels);
        }
    }
}
