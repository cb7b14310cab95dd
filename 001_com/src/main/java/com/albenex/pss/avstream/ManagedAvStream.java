/*
 * Adds lifecycle control (start, close), parameter and mute settings to a stream. The error
 * listener methods, the error query and the power mode default to doing nothing, so
 * implementations may ignore them.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.AvStreamError;

public interface ManagedAvStream extends AvStream {
    public enum PowerMode {
        MAYBE_ON,
        ON,
        OFF
    }
    
    public void setParameters(boolean wantVideo, Boolean fullResolution, Boolean fullFps, StreamLatencyParams latency);
    public void setMuteMask(int muteMask);
    
    public void start();
    public void close();
    
    public default void addListener(AvErrorListener listener) {}
    public default void removeListener(AvErrorListener listener) {}
    public default AvStreamError getError() {return null;}
    public default void setPowerMode(PowerMode powerMode) {}
}
