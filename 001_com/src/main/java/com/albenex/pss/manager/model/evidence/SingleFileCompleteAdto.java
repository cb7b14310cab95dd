package com.albenex.pss.manager.model.evidence;

import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;

/**
 * This is the body of the PATCH request that is sent to complete the upload
 *
 * <p>
 * The file name and checksum are rolled into a single PATCH once the file is
 * uploaded.
 *
 */
public class SingleFileCompleteAdto implements UploadCompletionChecksum {

    /**
     * Name of the file without any preceding dirs, eg, "device.iv"
     */
    public String name;
    /**
     * Both digests are sent so the server can verify the upload after it completes.
     */
    public ChecksumValueAdto checksum;
}
