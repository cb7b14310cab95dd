/*
 * A DownloadError subtype marking a failure as recoverable; both constructors hand the message and
 * optional cause to the superclass.
 */
package com.albenex.pss.manager.logic.calipsa.download.error;

public class RecoverableDownloadError extends DownloadError {
    private static final long serialVersionUID = 8243856811993538837L;

    public RecoverableDownloadError(String message) {
        super(message);
    }

    public RecoverableDownloadError(String message, Throwable cause) {
        super(message, cause);
    }
}
