package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file in a file space. Holds no lock: see LockedFileStoreFile.
 */
public class FileStoreFile extends FileStoreNode implements FileStoreReadable {

    FileStoreFile(FileStoreController store, String name) {
        super(store, name);
    }

    @Override
    public InputStream read() throws FileNotFoundException, FileStoreUnavailableException {
        // Offset 0 and a null length read the whole file.
        return store.read(name, 0, null);
    }

    /**
     * Opens a stream over length bytes from offset (to the end if length is null).
     */
    public InputStream readSlice(long offset, Long length) throws FileNotFoundException, FileStoreUnavailableException {
        return store.read(name, offset, length);
    }

    public MediaServerStream readMedia() throws FileStoreUnavailableException {
        return store.readMedia(name);
    }

    @Override
    public long getLength() throws FileNotFoundException, FileStoreUnavailableException {
        return store.getLength(name);
    }

    public boolean exists() throws FileStoreUnavailableException {
        return store.fileExists(name);
    }

    /**
     * @return the local file holding this file's bytes, or null if the store has none.
     */
    public File getDirectAccessFile() throws FileStoreUnavailableException {
        return store.getDirectAccessFile(name);
    }

    public boolean fileCopyVerificationRequired() {
        return store.fileCopyVerificationRequired();
    }

    /**
     * The last component of the path.
     */
    public String nameWithoutPath() {
        return getFileName();
    }

    /**
     * The directory holding this file.
     */
    public FileStoreDir parent() {
        // A null parent means the file sits at the top of the space, named by the empty path.
        String parent = parentPath(name);
        return new FileStoreDir(store, parent == null ? "" : parent);
    }

    /**
     * Copies the content of this file to a local file, replacing it.
     */
    public void copyTo(File dest) throws IOException {
        // Both streams are closed on every path; the copy uses a 64 KiB buffer.
        try (InputStream is = read(); OutputStream os = new FileOutputStream(dest)) {
            IoUtil.copyInputStreamToOutputStream(is, os, 65536);
        }
    }

    /**
     * A range of this file, taken without any lock of its own.
     */
    public FileStoreFileSlice unsafeSlice(long offset, long length) {
        // Not checked against the file length, so the caller must give a range inside the file.
        return new FileStoreFileSlice(this, offset, length);
    }

    @Override
    public FileStoreReadable slice(long offset, Long length) {
        // A known length gives a slice with fixed bounds.
        if (length != null) {
            return unsafeSlice(offset, length);
        }
        // Inside the anonymous class, getLength() and read() would call its own methods, so the
        // file is captured under a separate name.
        FileStoreFile file = this;
        // The length to the end is only known once the file is asked for it.
        return new FileStoreReadable() {
            @Override
            public long getLength() throws FileNotFoundException, FileStoreUnavailableException {
                // Asked on each call, so the result follows the file's current length.
                return file.getLength() - offset;
            }

            @Override
            public InputStream read() throws FileNotFoundException, FileStoreUnavailableException {
                return file.readSlice(offset, null);
            }

            @Override
            public FileStoreReadable slice(long offset2, Long length2) {
                // Offsets add up: slice(10, null).slice(5, 20) reads 20 bytes from byte 15 of the
                // file.
                return file.slice(offset + offset2, length2);
            }
        };
    }
}
