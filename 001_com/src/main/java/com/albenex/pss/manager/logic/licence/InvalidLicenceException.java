package com.albenex.pss.manager.logic.licence;

import java.util.List;

/**
 * An invalid licence, or one which was already imported.
 */
public class InvalidLicenceException extends Exception {
    private static final long serialVersionUID = -7071504054803059704l;

    /**
     * The reason for the licence being invalid (e.g. the licence has already been imported).
     */
    public final InvalidLicenceReason reason;

    /**
     * Optional arguments for internationalisation (pure strings, not messages).
     */
    public final List<String> invalidReasonArgs;

    public InvalidLicenceException(InvalidLicenceReason reason, String msg) {
        // Uses an immutable empty list, so invalidReasonArgs is never null through this
        // constructor.
        this(reason, msg, List.of());
    }

    public InvalidLicenceException(InvalidLicenceReason reason, String msg, List<String> invalidReasonArgs) {
        super(msg);
        this.reason = reason;
        this.invalidReasonArgs = invalidReasonArgs;
    }
}
