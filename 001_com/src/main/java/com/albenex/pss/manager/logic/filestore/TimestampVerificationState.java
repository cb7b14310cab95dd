/*
 * Holds the result of one timestamp check as a value with final fields; success and failed choose
 * the state, and the private constructor records the moment the result was made.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.DateUtil;

import java.time.Instant;

/**
 * Outcome of checking a file's trusted timestamp: on success the code is the time the timestamp
 * was made, on failure the reason.
 */
public class TimestampVerificationState {

    public enum VerificationState {
        VERIFIED,
        FAILED
    }

    /**
     * Taken from DateUtil.getInstant() when the object is built, so it is not the time the
     * timestamp itself was made.
     */
    public final Instant verificationStateTimestamp;
    public final VerificationState verificationState;
    public final String code;

    private TimestampVerificationState(VerificationState verificationState, String code) {
        this.verificationStateTimestamp = DateUtil.getInstant();
        this.verificationState = verificationState;
        this.code = code;
    }

    public static TimestampVerificationState success(String generationTime) {
        return new TimestampVerificationState(VerificationState.VERIFIED, generationTime);
    }

    public static TimestampVerificationState failed(String reason) {
        return new TimestampVerificationState(VerificationState.FAILED, reason);
    }

    public boolean isVerified() {
        return verificationState == VerificationState.VERIFIED;
    }

    @Override
    public String toString() {
        // Prints the state, then the code: a failed check with reason r prints "FAILED r".
        return verificationState + " " + code;
    }
}
