/*
 * Hands out consecutive RTP payload format numbers, starting at 96 unless another start is given.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

public class DynamicFormatAllocator {
    private int nextDynamicFormat = 96;
    
    public DynamicFormatAllocator() {
    }
    public DynamicFormatAllocator(int startFormat) {
        nextDynamicFormat = startFormat;
    }
    
    public int allocDynamicFormat() {
        // Returns the current number and then advances it, so successive calls give 96, then 97.
        return nextDynamicFormat++;
    }
}
