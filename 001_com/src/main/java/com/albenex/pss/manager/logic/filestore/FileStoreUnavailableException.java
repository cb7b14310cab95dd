package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * The file space holding a file can't be used at present: it is broken, inactive or deleted.
 */
public class FileStoreUnavailableException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * It is an IOException, so it passes through any IOException throws clause; callers can tell
     * it apart by type and then by reason.
     */
    public enum Reason {
        BROKEN,
        INACTIVE,
        NOT_FOUND
    }

    private final Reason reason;

    public FileStoreUnavailableException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public FileStoreUnavailableException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
