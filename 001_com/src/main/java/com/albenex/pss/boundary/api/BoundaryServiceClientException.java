/*
 * Checked exception for unusable boundary service replies, carrying a plain message.
 */
package com.albenex.pss.boundary.api;

public class BoundaryServiceClientException extends Exception {
    private static final long serialVersionUID = -1761215778176791396L;

    public BoundaryServiceClientException(String message) {
        super(message);
    }
}
