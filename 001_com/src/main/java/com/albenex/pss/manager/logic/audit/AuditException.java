package com.albenex.pss.manager.logic.audit;

/**
 * A failure to work out the audit differences or redactions of an object.
 */
public class AuditException extends Exception {
    private static final long serialVersionUID = -3206985721480137612L;

    public AuditException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays reachable.
     */
    public AuditException(String message, Throwable cause) {
        super(message, cause);
    }
}
