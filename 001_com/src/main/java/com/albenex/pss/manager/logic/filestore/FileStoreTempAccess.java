package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives a local file with the content of a file store file, for programs that need a path (such as
 * ffmpeg). A store with direct access hands out its own file; otherwise the content is copied to
 * a temporary file, which close() deletes.
 */
public class FileStoreTempAccess implements Closeable {

    private static final Log LOG = Log.makeLog();

    private final File localFile;
    private final boolean isCopy;
    private FileLockHolder lockHolder;

    /**
     * @param tmpDir Directory for the temporary copy.
     * @param file File to access; it must stay locked while this access is open.
     * @param lockHolder Lock that this access releases when closed, or null.
     */
    FileStoreTempAccess(File tmpDir, FileStoreFile file, FileLockHolder lockHolder) throws IOException, FileStoreUnavailableException {
        // The lock is stored first so that close() can release it if the constructor fails.
        this.lockHolder = lockHolder;
        boolean done = false;
        try {
            File direct = file.getDirectAccessFile();
            if (direct != null) {
                localFile = direct;
                isCopy = false;
            } else {
                // The name goes at the end of the temporary file name, so its extension survives
                // for programs that go by extension.
                localFile = File.createTempFile("access-", "-" + file.nameWithoutPath().replaceAll("[^A-Za-z0-9._-]", "_"), tmpDir);
                isCopy = true;
                try (InputStream is = file.read(); java.io.FileOutputStream os = new java.io.FileOutputStream(localFile)) {
                    IoUtil.copyInputStreamToOutputStream(is, os, 65536);
                } catch (IOException e) {
                    // A partial copy is removed here; close() then finds no file and logs nothing.
                    IoUtil.deleteFile(localFile);
                    throw e;
                }
            }
            done = true;
        } finally {
            if (!done) {
                // This covers every failure, not only IOException. localFile may still be null
                // here, which close() allows for.
                close();
            }
        }
    }

    public File getLocalFile() {
        return localFile;
    }

    public String getLocalPath() {
        return localFile.getPath();
    }

    /**
     * The local file, as a file store file that can be read like the original.
     */
    public FileStoreFile getTempLocalFileStoreFile() {
        return LockedFileStoreFile.createLocal(localFile);
    }

    @Override
    public void close() {
        // A direct file belongs to the store and is never deleted here.
        if (isCopy && localFile != null && localFile.exists() && !IoUtil.deleteFile(localFile)) {
            LOG.error("Cannot delete temporary copy %s", localFile);
        }
        FileLockHolder holder = lockHolder;
        // The lock is cleared before it is released, so a second close does not release it again.
        lockHolder = null;
        if (holder != null) {
            holder.close();
        }
    }
}
