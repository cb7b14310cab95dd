/*
 * Describes one file to upload: the source file, its name on the target, its size, and the chunk
 * size that the server assigns later.
 */
package com.albenex.pss.manager.logic.justizbox;

import java.io.File;

public class JustizboxUpload {

    private final File file;
    private final String targetFileName;
    private final Long size;
    private long chunkSize;

    public JustizboxUpload(File file, String targetFileName) {
        this.file = file;
        // The size is read once here. File.length returns 0 for a missing file, and later changes
        // to the file are not seen.
        this.size = file.length();
        this.targetFileName = targetFileName;
    }

    public File getFile() {
        return file;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public Long getSize() {
        return size;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }
}
