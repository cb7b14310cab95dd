package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * A failed Azure storage request, with its HTTP status.
 */
public class AzureServiceException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    /**
     * An IOException, so it passes through the same paths as other storage I/O errors.
     */
    public AzureServiceException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
