/*
 * Ties a session to the tracking id parsed from a location URL, and collects the details of files
 * added to it. The tracking id is the URL's last path segment, and any parse failure is rethrown
 * as a RuntimeException naming the URL.
 */
package com.albenex.pss.manager.logic.cryptshare;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TransferSession {
    public CryptshareSession session;
    public String trackingId;
    public List<FileTransferDetails> files;

    /**
     * Starts with an empty mutable list so addFile can append at once; from relies on this
     * constructor for that.
     */
    public TransferSession() {
        this.files = new ArrayList<>();
    }

    public static TransferSession from(CryptshareSession session, String locationUrl) {
        TransferSession transferSession = new TransferSession();
        transferSession.session = session;
        try {
            URL url = new URL(locationUrl);
            String[] pathParts = url.getPath().split("/");
            transferSession.trackingId = pathParts[pathParts.length-1];
            return transferSession;
        } catch (Exception e) {
            throw new RuntimeException("Invalid URL : " + locationUrl, e);
        }
    }

    public void addFile(FileTransferDetails transferFile) {
        this.files.add(transferFile);
    }
}
