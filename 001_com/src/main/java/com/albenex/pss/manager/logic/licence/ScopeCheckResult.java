/*
 * Collects the outcome of licence scope checks. It starts as VALID with invalid import allowed.
 * Each setInvalid call moves it to INVALID_GRACE_PERIOD and appends its reason, and a single call
 * with allowImport false blocks import for good.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.Date;

class ScopeCheckResult {
    Date invalidDate;
    Date invalidGracePeriodEnd;
    PssLicenceRecord.LicenceValidityState validity = PssLicenceRecord.LicenceValidityState.VALID;
    boolean allowInvalidImport = true;
    String notApplicableReason;
    boolean customerNameRequired;
    boolean expired;
    Date expiryDate;
    boolean cvmValidationExpired;
    Date cvmValidationExpiry;

    public void setInvalid(String reason, boolean allowImport) {
        validity = PssLicenceRecord.LicenceValidityState.INVALID_GRACE_PERIOD;
        if (notApplicableReason == null) {
            notApplicableReason = reason;
        } else {
            // Reasons are joined with "; ", so two calls with "a" then "b" give "a; b".
            notApplicableReason = notApplicableReason + "; " + reason;
        }
        if (!allowImport) {
            allowInvalidImport = false;
        }
    }

    /**
     * Returns null while VALID; otherwise NOT_APPLICABLE, or NOT_APPLICABLE_PERM once any call has
     * blocked import.
     */
    InvalidLicenceReason getInvalidReason() {
        return validity == PssLicenceRecord.LicenceValidityState.VALID ? null
                : (allowInvalidImport ? InvalidLicenceReason.NOT_APPLICABLE : InvalidLicenceReason.NOT_APPLICABLE_PERM);
    }
}
