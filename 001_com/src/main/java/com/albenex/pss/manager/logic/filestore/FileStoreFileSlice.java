package com.albenex.pss.manager.logic.filestore;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A byte range [offset, offset + length) of a file store file.
 */
public class FileStoreFileSlice implements FileStoreReadable {

    protected final FileStoreFile file;
    protected final long offset;
    protected final long length;

    FileStoreFileSlice(FileStoreFile file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public InputStream read() throws FileNotFoundException, FileStoreUnavailableException {
        // The length is fixed at creation; bytes added to the file later stay outside the slice.
        return file.readSlice(offset, length);
    }

    /**
     * A range within this slice; offset is relative to the start of this slice, and a null length
     * runs to the end of this slice.
     */
    @Override
    public FileStoreFileSlice slice(long offset, Long length) {
        // Bounds are checked against this slice, not the file; an offset equal to this.length
        // gives an empty slice.
        if (offset < 0 || offset > this.length || (length != null && (length < 0 || offset + length > this.length))) {
            throw new IllegalArgumentException("Cannot slice " + offset + "+" + length + " from " + this.length + " byte slice");
        }
        // E.g. slice(10, null) on a slice at offset 100 of length 50 gives offset 110 and length
        // 40.
        return new FileStoreFileSlice(file, this.offset + offset, length == null ? this.length - offset : length);
    }

    @Override
    public String toString() {
        return file + "[" + offset + "+" + length + "]";
    }
}
