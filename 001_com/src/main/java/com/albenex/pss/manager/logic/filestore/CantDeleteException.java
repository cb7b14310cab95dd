package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * A driver could not delete a file or directory.
 */
public class CantDeleteException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Drivers map this type to ErrorMeaning.CANT_DELETE, so delete failures must use it.
     */
    public CantDeleteException(String message) {
        super(message);
    }

    public CantDeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
