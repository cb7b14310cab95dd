/*
 * Wraps one error message string, the payload of AurorException.
 */
package com.albenex.pss.manager.logic.auror.http;

public class AurorError {
    public String message;

    public AurorError() {
    }

    public AurorError(String message) {
        this.message = message;
    }
}
