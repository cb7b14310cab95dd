package com.albenex.pss.manager.logic.filestore;

import java.io.File;
import java.io.IOException;

/**
 * A local directory where drivers stage files, for example before an upload.
 */
public class FileStoreTempDir {

    private final File dir;

    public FileStoreTempDir(File dir) throws IOException {
        // An existing directory is reused as it is.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create temp directory " + dir);
        }
        this.dir = dir;
    }

    /**
     * A new, empty, uniquely named file for staging the named store file; the caller deletes it.
     */
    public File getTempFile(String name) throws IOException {
        // Only the last part of the name is used, so the temporary file never names a
        // subdirectory.
        String base = name.substring(name.lastIndexOf('/') + 1);
        // Only safe characters of the name are kept, as a hint when looking at the directory.
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() > 40) {
            // The end of the name is kept so the extension survives; a 50-character base loses its
            // first 10 characters.
            base = base.substring(base.length() - 40);
        }
        return File.createTempFile("fs-", "-" + base, dir);
    }
}
