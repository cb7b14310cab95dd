/*
 * Copies the timestamp, state and code of a TimestampVerificationState into a flat API object. The
 * argument must not be null, because its fields are read directly in the constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;

import java.time.Instant;

public class TimestampVerificationStateAdto {
    public Instant verificationStateTimestamp;
    public TimestampVerificationState.VerificationState verificationState;
    public String code;

    public TimestampVerificationStateAdto(TimestampVerificationState verificationState) {
        this.verificationStateTimestamp = verificationState.verificationStateTimestamp;
        this.verificationState = verificationState.verificationState;
        this.code = verificationState.code;
    }
}
