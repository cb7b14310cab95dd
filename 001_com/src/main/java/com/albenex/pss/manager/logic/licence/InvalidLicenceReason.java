package com.albenex.pss.manager.logic.licence;

/**
 * Why a licence is invalid.
 */
public enum InvalidLicenceReason {
    ALREADY_USED,
    INVALID_FILE,
    ID_ALREADY_IMPORTED,
    ALREADY_IMPORTED,
    NOT_APPLICABLE,     // (transient) the licence isn't applicable to this manager.
    NOT_APPLICABLE_PERM,// (permanent) the licence isn't applicable to this manager.
    SIGNING_ERROR,
    FILE_TOO_LARGE
}
