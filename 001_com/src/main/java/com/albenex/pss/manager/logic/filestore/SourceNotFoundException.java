package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * The source of a copy between file spaces is missing.
 */
public class SourceNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause's message, so reports read as the underlying failure.
     */
    public SourceNotFoundException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
