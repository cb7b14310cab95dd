package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Gives a local file to write a file store file through, for programs that need a path. With a
 * store that has direct access the file is written in place; otherwise it is written to a
 * temporary file that commit() copies into the store. Closing without a commit deletes what was
 * written.
 */
public class FileStoreTempWriteAccess implements Closeable {

    private final ExclusiveFileStoreFile file;
    private final File localFile;
    private final boolean isCopy;
    private boolean committed;

    FileStoreTempWriteAccess(File tmpDir, ExclusiveFileStoreFile file) throws IOException, FileStoreUnavailableException {
        this.file = file;
        File direct = file.getDirectAccessFile();
        if (direct != null) {
            // The parent is created so that the program can write the file in place.
            File parent = direct.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder " + parent);
            }
            localFile = direct;
            isCopy = false;
        } else {
            localFile = File.createTempFile("write-", "-" + file.nameWithoutPath().replaceAll("[^A-Za-z0-9._-]", "_"), tmpDir);
            isCopy = true;
        }
    }

    public File getLocalFile() {
        return localFile;
    }

    /**
     * Stores what has been written to the local file.
     */
    public FileSpaceFileSize commit() throws IOException, FileStoreUnavailableException {
        // A direct write is already in place, so only its size and the space it consumes are
        // worked out.
        FileSpaceFileSize size = isCopy ? file.copyFrom(localFile) : new FileSpaceFileSize(localFile.length(), file.store.getSpaceConsumed(localFile.length()));
        // This is set only after a successful copy or size check, so a failed commit still counts
        // as uncommitted in close().
        committed = true;
        return size;
    }

    @Override
    public void close() {
        if (isCopy) {
            // The temporary copy is always deleted, since after commit its content is in the
            // store.
            IoUtil.deleteFile(localFile);
        } else if (!committed) {
            // An uncommitted direct write leaves a partial file in the store, which is removed.
            file.deleteNow();
        }
    }
}
