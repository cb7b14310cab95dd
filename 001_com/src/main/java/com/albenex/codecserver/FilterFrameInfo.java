/*
 * Per-frame filter settings whose flags field holds the flag bits below. create() sets only
 * ENCODE_FRAME_FLAG (flags 1) and the given sequence number, and leaves crop, redact and eq null.
 */
package com.albenex.codecserver;

public class FilterFrameInfo {
    public static class FilterFrameEqArgs {
        public String contrast;
        public String saturation;
        public String brightness;
        public String gamma;
    }

    /**
     * The flags are distinct powers of two so they can be combined with |; ENCODE_FRAME_FLAG
     * together with FORCE_IFRAME_FLAG gives 5.
     */
    public static final int ENCODE_FRAME_FLAG = 1;
    public static final int REPLACE_IF_MISSING_FLAG = 2;
    public static final int FORCE_IFRAME_FLAG = 4;

    public int flags;
    public int frameDisplaySeq;
    public String crop;
    public String redact;
    public FilterFrameEqArgs eq;

    public static FilterFrameInfo create(int frameDisplaySeq) {
        FilterFrameInfo result = new FilterFrameInfo();

        result.flags |= ENCODE_FRAME_FLAG;
        result.frameDisplaySeq = frameDisplaySeq;

        return result;
    }

    public boolean getEncodeFrame() {
        return (flags & ENCODE_FRAME_FLAG) != 0;
    }
}
