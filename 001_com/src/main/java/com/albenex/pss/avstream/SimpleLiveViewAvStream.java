/*
 * Live-view wrapper that passes receiver add and remove calls straight to its source. It reports
 * fixed answers: never flip, at most 31 fps for live view and thumbnails, and thumbnails not
 * limited to I-frames.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

/* just passes through calls to source stream. no final constraints are applied */
public class SimpleLiveViewAvStream implements LiveViewAvStream {
    /**
     * Every receiver call goes straight to this stream.
     */
    private AvStream src;
    
    public SimpleLiveViewAvStream(AvStream src) {
        this.src = src;
    }
    
    @Override
    public AvStream getSrc() {
        return src;
    }
    
    @Override
    public void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        src.addStreamReceiver(listenerWrapper);
    }

    @Override
    public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        src.removeStreamReceiver(listenerWrapper);
    }

    @Override
    public boolean shouldHflip(RtspVideoStreamMetadata videoMeta) {
        return false;
    }

    @Override
    public int getMaxThumbnailFps() {
        return 31;
    }

    @Override
    public int getMaxFps() {
        return 31;
    }

    @Override
    public boolean getIframeOnlyThumbnails() {
        return false;
    }
}
