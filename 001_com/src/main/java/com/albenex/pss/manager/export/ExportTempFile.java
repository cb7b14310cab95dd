/*
 * Reference-counted temp file or directory produced by an export task. Callers take local
 * references for raw File access or readable references for a file-store view of files only. When
 * both counts reach zero, the file is deleted if init settings allow, or a derived instance
 * releases its hold on its source. The path is assigned lazily by the first target getter, using
 * the task's helper.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
 * Temporary export file or directory. Tracks local and readable references and releases the file
 * once the last reference is released.
 */
public class ExportTempFile {

    private static final Log LOG = Log.makeLog();

    private ExportTask task;

    private boolean directory;
    private String description;
    private long estimatedSize;
    private boolean directAccess; //requires direct access to the file

    /**
     * Outstanding references of each kind; the file is freed only when both drop to zero.
     */
    private int localRefCount;
    private int readableRefCount;

    private ExportTempFileLocalReference srcRef; //shares the file of an earlier reference
    private File file;

    public ExportTempFile(ExportTask task, boolean directory, String description, long estimatedSize, boolean directAccess) {
        // A directory is only usable through direct access, so it must request it.
        assert !directory || directAccess;
        this.task = task;
        this.directory = directory;
        this.description = description;
        this.estimatedSize = estimatedSize;
        this.directAccess = directAccess;
    }

    public ExportTempFile(ExportTask task, ExportTempFile src, long additionalSize) {
        assert src.directory;
        assert src.directAccess;
        this.task = task;
        this.directory = src.directory;
        this.description = src.description;
        this.estimatedSize = src.estimatedSize + additionalSize;
        this.directAccess = src.directAccess;
        // Holding a local reference on src keeps the source directory alive until this instance
        // releases it in releaseRef.
        this.srcRef = src.getLocalReference();
    }

    public boolean requireDirectAccess() {
        return directAccess;
    }

    public ExportTask getGenerator() {
        return task;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public ExportTempFileReadableReference getReadableReference() {
        // Readable references only apply to files, since getFile wraps a single file.
        assert !directory;
        readableRefCount++;
        return new ExportTempFileReadableReference(this);
    }

    public ExportTempFileLocalReference getLocalReference() {
        localRefCount++;
        return new ExportTempFileLocalReference(this);
    }

    public File getLocalFile() {
        assert(localRefCount > 0);
        // A derived instance resolves its path through the source on first use.
        if (file == null && srcRef != null) {
            file = srcRef.getLocalFile();
        }
        assert(file != null);
        return file;
    }

    public ExclusiveFileStoreFile getFile() {
        assert(readableRefCount > 0);
        if (file == null && srcRef != null) {
            file = srcRef.getLocalFile();
        }
        assert(file != null);

        // Builds a new local file-store view on each call.
        return ExclusiveFileStoreFile.createLocal(file);
    }

    /**
     * Example: with one local and one readable reference, releasing the local one leaves the
     * counts at 0 and 1 and nothing is freed; releasing the readable one then frees the file.
     */
    public void releaseRef(boolean localRef) {
        if (localRef) {
            localRefCount--;
        }
        else {
            readableRefCount--;
        }

        if (localRefCount == 0 && readableRefCount == 0) {
            if (srcRef != null) {
                srcRef.release();
                srcRef = null;
                file = null;
            }
            else if (file != null) {
                // Deletion depends on the deleteExportTempDirs setting; otherwise the file stays
                // on disk and only the path is forgotten.
                if (task.helper.getInitSettings().deleteExportTempDirs()) {
                    if (directory) {
                        IoUtil.deleteDir(file);
                    }
                    else {
                        file.delete();
                    }
                }
                file = null;
            }
        }
    }

    /**
     * The first call assigns a numbered temp path, and later calls return that same path whatever
     * their arguments.
     */
    public File getTargetFile(String name, String extension) {
        assert !directory;
        assert srcRef == null;
        if (file == null) {
            file = task.helper.getExportTempFile(name, extension);
        }
        return file;
    }

    File getNamedTargetFile(String fileName, boolean expectExists) {
        assert !directory;
        assert srcRef == null;
        if (file == null) {
            file = task.helper.getNamedTempFile(fileName, expectExists);
        }
        return file;
    }

    File getTargetDirectory(String name) throws IOException {
        assert directory;
        if (file == null) {
            if (srcRef != null) {
                file = srcRef.getLocalFile();
            }
            else {
                file = task.helper.getExportTempFile(name, null);
                file.mkdirs();
                // Catches a failed mkdirs, and a directory that already existed passes.
                if (!file.isDirectory()) {
                    throw new IOException("Cannot create directory " + file);
                }
            }
        }
        return file;
    }

    /**
     * Fails when no path was ever assigned, the path is missing, a directory is not a directory,
     * or a file is empty; for a file it also reads one byte to confirm it can be read.
     */
    public void checkFileExists() throws IOException {
        if (file == null) {
            throw new IOException("Export did not create " + description);
        }

        if (!file.exists()) {
            throw new IOException(description + " " + file.getPath() + " not found");
        }

        if (directory) {
            if (!file.isDirectory()) {
                throw new IOException(description + " " + file.getPath() + " is not a directory");
            }
        }
        else {
            long len = file.length();
            if (len <= 0) {
                throw new FileNotFoundException("Empty " + description + ": " + file.getPath());
            }
            InputStream is = new FileInputStream(file);
            try {
                is.read();
            } finally {
                IoUtil.close(is);
            }
            LOG.info("File %s exists and has positive length %s (est %s) and can be read", file.getPath(), len, estimatedSize);
        }
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    /**
     * Adds a local count with no reference object behind it, so releasing every reference handed
     * out still leaves the local count at one and the file is not freed by those releases.
     */
    public void deferAutoDeleteUntilJobComplete() {
        localRefCount++;
    }
}
