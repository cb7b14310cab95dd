package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.DateUtil;

import java.time.Instant;

/**
 * Outcome of checking a stored file against the digest taken when it was stored.
 */
public class FileVerificationState {

    /**
     * Entries are placed by the outcome's name in toString, so renaming a constant changes that
     * text.
     */
    public enum VerificationState {
        /** The check is queued or running. */
        VERIFYING,
        /** The file matches its digest. */
        VERIFIED,
        /** The file does not match its digest. */
        FAILED,
        /** The file could not be checked. */
        ERROR
    }

    public final Instant time;
    public final VerificationState state;
    public final String message;

    public FileVerificationState(VerificationState state, String message) {
        // Stamped when the outcome is created, not when the check started.
        this.time = DateUtil.getInstant();
        this.state = state;
        this.message = message;
    }

    @Override
    public String toString() {
        // e.g. "FAILED: size differs", or just "VERIFIED" when there is no message.
        return state + (message == null ? "" : ": " + message);
    }
}
