/*
 * Discards the bytes of an ID3 tag that follow its header; start must be called with a parsed
 * header first.
 */
package com.albenex.pss.util.mp3;

import java.nio.ByteBuffer;

/** Parser for ID3 frames */
public class Id3Parser {
    private int bytesRemaining;
    
    public void start(Id3FrameInfo frameInfo) {
        // The header was already consumed while searching for sync.
        bytesRemaining = frameInfo.getLength() - Id3FrameInfo.HEADER_LEN;
    }
    
    public int getBytesRemaining() {
        return bytesRemaining;
    }
    
    public boolean wantBytes() {
        return bytesRemaining > 0;
    }
    
    public void parse(ByteBuffer bb) {
        // Discard unused bytes
        if (bytesRemaining > 0) {
            // Capped by the buffer, so a tag spanning several buffers takes several calls.
            int skip = Math.min(bytesRemaining, bb.remaining());
            bb.position(bb.position() + skip);
            bytesRemaining -= skip;
        }
    }
}
