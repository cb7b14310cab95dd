package com.albenex.pss.manager.logic.calipsa.download.error;

/**
 * A failed download of a rendered redaction; the subclasses say whether trying again may help.
 */
public abstract class DownloadError extends Exception {
    private static final long serialVersionUID = -2718842904517436107L;

    /**
     * Protected, so only the subclasses, which tell whether a retry may help, are ever created.
     */
    protected DownloadError(String message) {
        super(message);
    }

    protected DownloadError(String message, Throwable cause) {
        super(message, cause);
    }
}
