package com.albenex.pss.manager.model.evidence;

import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;

import java.util.ArrayList;
import java.util.List;

/**
 * This is  the body of the PATCH request that is sent to complete the upload
 *
 * <p>
 * The file names and checksums are rolled into a single PATCH once the file is
 * uploaded.
 *
 */
public class MultiFileCompleteAdto implements UploadCompletionChecksum {

    /**
     * All uploaded files and associated checksums
     */
    public List<FileChecksumAdto> files;

    /**
     * The list is created lazily, so files stays null until the first add and a PATCH with no
     * files sends no list.
     */
    public void add(FileChecksumAdto file) {
        if ( files == null ) {
            files = new ArrayList<>();
        }
        files.add(file);
    }
}
