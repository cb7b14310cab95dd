/*
 * Holds the index of a chunk that its job still expects to finish.
 */
package com.albenex.pss.manager.logic.justizbox.chunker;

public class UploadChunk {
    public int index;

    public UploadChunk(int index) {
        this.index = index;
    }
}
