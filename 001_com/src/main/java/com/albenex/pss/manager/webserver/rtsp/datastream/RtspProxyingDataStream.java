/*
 * Forwarding decorator that sits between a data stream and its listener. Control calls (close,
 * requestSync, isFlowControlled) go down to the wrapped stream, and every event goes up unchanged
 * to the listener. Subclasses override single event methods to alter the flow and inherit the
 * rest. It becomes the wrapped stream's listener only in setListener, so that call must come
 * before the wrapped stream delivers events, since listener is null until then.
 */
package com.albenex.pss.manager.webserver.rtsp.datastream;

import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamEndReason;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.util.Date;

public class RtspProxyingDataStream implements RtspDataStream, RtspDataStreamListener {

    /**
     * The upstream source; set in the constructor and not reassigned in this class.
     */
    protected RtspDataStream stream;
    protected RtspDataStreamListener listener;

    public RtspProxyingDataStream(RtspDataStream stream) {
        this.stream = stream;
    }

    @Override
    public void setListener(RtspDataStreamListener listener) {
        this.listener = listener;
        // The listener is stored before this object registers on the wrapped stream, so events
        // routed through here find it set.
        stream.setListener(this);
    }

    @Override
    public void close() {
        stream.close();
    }

    @Override
    public void requestSync() {
        stream.requestSync();
    }

    @Override
    public boolean isFlowControlled() {
        return stream.isFlowControlled();
    }

    @Override
    public void playbackStarted(RtspRange range) {
        listener.playbackStarted(range);
    }

    @Override
    public void playbackEnded(RtspDataStreamEndReason endReason,
                              String error,
                              int videoTimestamp,
                              int audioTimestamp) {
        listener.playbackEnded(endReason, error, videoTimestamp, audioTimestamp);
    }

    @Override
    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        listener.audioStreamFrame(frameMeta, frame);
    }

    @Override
    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        listener.videoStreamFrame(frameMeta, frame);
    }

    @Override
    public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start) {
        listener.subSourceStarted(videoMeta, audioMeta, start);
    }

    @Override
    public void subSourceStatusChanged(RtspSubSourceStatusChange change,
                                       long paddedEndTimestamp,
                                       Runnable currentSourceConsumed) {
        // Both the timestamp and the currentSourceConsumed callback are passed on untouched for
        // the downstream listener to handle.
        listener.subSourceStatusChanged(change, paddedEndTimestamp, currentSourceConsumed);
    }
}
