package com.albenex.pss.manager.logic.filestore;

/**
 * Size of a stored file: the bytes written, and the space it takes in its file space once
 * rounded up to whole clusters.
 */
public class FileSpaceFileSize {

    private final long size;
    /**
     * E.g. 5000 bytes with 4096-byte clusters take 8192 on disk; with 1-byte clusters both are
     * equal.
     */
    private final long sizeOnDisk;

    public FileSpaceFileSize(long size, long sizeOnDisk) {
        this.size = size;
        this.sizeOnDisk = sizeOnDisk;
    }

    public long getSize() {
        return size;
    }

    public long getSizeOnDisk() {
        return sizeOnDisk;
    }

    @Override
    public String toString() {
        return size + " (" + sizeOnDisk + " on disk)";
    }
}
