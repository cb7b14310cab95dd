/*
 * Wraps a transfer id taken from the last path segment of a transfer URL, and rethrows a malformed
 * URL as an unchecked exception naming it.
 */
package com.albenex.pss.manager.logic.cryptshare;

import java.net.URL;

public class Transfer {
    public String transferId;

    public static Transfer from(String transferUrl) {
        Transfer transfer = new Transfer();
        try {
            URL url = new URL(transferUrl);
            String[] pathParts = url.getPath().split("/");
            transfer.transferId = pathParts[pathParts.length-1];
            return transfer;
        } catch (Exception e) {
            throw new RuntimeException("Invalid URL : " + transferUrl, e);
        }
    }
}
