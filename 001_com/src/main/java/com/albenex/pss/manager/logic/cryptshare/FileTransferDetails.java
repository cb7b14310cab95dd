/*
 * Combines the file metadata returned when a file entry is created with the file id taken from the
 * URL the server returned for it.
 */
package com.albenex.pss.manager.logic.cryptshare;

import com.albenex.pss.manager.logic.cryptshare.dto.ResponseTransferFileCreationOptionsDto;

import java.net.URL;

public class FileTransferDetails {
    public String fileId;
    public String fileName;
    public long size;
    public String checksum;

    public static FileTransferDetails from(ResponseTransferFileCreationOptionsDto options, String fileUrl) {
        FileTransferDetails details = new FileTransferDetails();

        try {
            URL url = new URL(fileUrl);
            // The id is the last path segment: /transfers/t1/files/f9 gives f9, and a trailing
            // slash changes nothing because split drops trailing empty strings.
            String[] pathParts = url.getPath().split("/");
            details.fileId = pathParts[pathParts.length-1];
        } catch (Exception e) {
            throw new RuntimeException("Invalid URL : " + fileUrl, e);
        }
        // options.data is read outside the try, so a response without data surfaces as a plain
        // NullPointerException rather than the wrapped error.
        details.fileName = options.data.fileName;
        details.size = options.data.size;
        details.checksum = options.data.checksum;
        return details;
    }
}
