/*
 * Describes one slice of an uploaded file, namely its position, byte range and id, along with its
 * upload status and the MD5 the client declared. UploadFile.createFile builds the chunks and
 * ChunkedFileUploadService updates them.
 */
package com.albenex.pss.importer.chunked;

public class FileChunk {
    private final int index;
    private final String chunkId;
    private final long offset;
    private final long size;

    private String md5;
    private UploadStatus status;
    /**
     * A flag, not a blocking lock: lock marks the chunk as being written by one request.
     */
    private boolean locked;

    /**
     * Every chunk starts Queued; md5 stays null until an upload supplies one.
     */
    public FileChunk(int index, long offset, long size, String chunkId) {
        this.index = index;
        this.offset = offset;
        this.size = size;
        this.chunkId = chunkId;
        this.status = UploadStatus.Queued;
    }

    public int getIndex() {
        return index;
    }

    public String getChunkId() {
        return chunkId;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }

    public boolean isComplete() {
        return this.status == UploadStatus.Complete;
    }

    /**
     * A second lock while the flag is set throws IllegalStateException instead of waiting, so a
     * concurrent upload of the same chunk is rejected at once.
     */
    public synchronized void lock() {
        if (locked) {
            throw new IllegalStateException("Chunk is already locked");
        }
        this.locked = true;
    }

    /**
     * Throws if the chunk is not locked, so unlock must only follow a successful lock.
     */
    public synchronized void unlock() {
        if (!locked) {
            throw new IllegalStateException("Chunk is not locked");
        }
        this.locked = false;
    }
}
