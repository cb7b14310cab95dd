/*
 * Upload chunk: an upload link plus a start offset, a length and counters.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

import com.albenex.pss.manager.logic.ccvault2.upload.FileUploadLink;
import com.google.gson.annotations.SerializedName;

public class Chunk extends FileUploadLink {
	
    /**
     * Reading also accepts start or offset as the JSON name.
     */
    @SerializedName(value = "chunkStart", alternate = { "start", "offset" })
	public long chunkStart;

	public long length;
	
	public Long chunkNumber;
	
	public long _bytesProcessed;

    @Override
    public String toString() {
        // Start 100 with length 50 prints as 100 -> 150.
        return String.format("%d -> %d", this.chunkStart, this.chunkStart + this.length);
    }
	
}
