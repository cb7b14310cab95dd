/*
 * A checked exception for failed media session requests, with an optional cause.
 */
package com.albenex.pss.mediaserver;

public class MediaSessionRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public MediaSessionRequestException(String message) {
        super(message);
    }

    public MediaSessionRequestException(String message, Throwable cause) {
        super(message, cause);
    }


}
