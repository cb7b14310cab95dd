package com.albenex.pss.manager.webserver.rtsp.datasource;

/**
 * A data stream which can be paused and resumed.
 */
public interface RtspResumableDataStream {
    /**
     * Pauses delivery of frames, keeping the current position.
     */
    void pause();
    void resume();
}
