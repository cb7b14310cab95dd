/*
 * Records the stream index of a block that its job is still waiting on.
 */
package com.albenex.pss.manager.logic.evidencecom.chunker;

public class UploadChunk {

    public int index;
    
    public UploadChunk(int index) {
        this.index = index;
    }
}
