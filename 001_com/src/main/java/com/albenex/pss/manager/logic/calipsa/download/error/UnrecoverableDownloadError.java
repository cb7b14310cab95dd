/*
 * A DownloadError subtype marking a failure as unrecoverable; both constructors hand the message
 * and optional cause to the superclass.
 */
package com.albenex.pss.manager.logic.calipsa.download.error;

public class UnrecoverableDownloadError extends DownloadError {
    private static final long serialVersionUID = 1382232440115297056L;

    public UnrecoverableDownloadError(String message) {
        super(message);
    }

    public UnrecoverableDownloadError(String message, Throwable cause) {
        super(message, cause);
    }
}
