/*
 * Holds the computed licence expiry, validity, restart and breach flags as public mutable fields.
 * hasWarnings folds them into one flag, areEqual and equals compare every field, clone makes a
 * shallow copy and toString renders the fields for logging. The clone shares the same
 * pendingExpiryDate Date object with the original, as Object.clone copies references.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.util.DateUtil;

import java.util.Date;

/**
 * Contains the licensing expiry information. This is computed from licensing (and other) inputs.
 */
public class GlobalLicenceExpiryState implements Cloneable {
    public GlobalLicenceExpiryWarningState expiryState = GlobalLicenceExpiryWarningState.NO_WARNING;
    public Date pendingExpiryDate;
    public boolean expiredLicence;
    public boolean invalidLicence;
    public GlobalLicenceRestartState restartState = GlobalLicenceRestartState.NONE;

    // Breaches of the licensed values.
    public boolean objectStorageBreach;
    public boolean centralManagerBreach;
    public boolean streamingBreach;
    public boolean clearanceExportBreach;
    public boolean deviceCountBreach;
    public boolean compAnalysisBreach;
    public boolean middlewareExportBreach;

    /**
     * restartState and pendingExpiryDate are not counted here, and the expiry state counts only
     * when isWarning is true, so NO_WARNING and PENDING_EXPIRY_NOTIFY never raise a warning on
     * their own.
     */
    public boolean hasWarnings() {
        return expiryState.isWarning()
               || expiredLicence
               || invalidLicence
               || objectStorageBreach
               || centralManagerBreach
               || streamingBreach
               || clearanceExportBreach
               || deviceCountBreach
               || compAnalysisBreach
               || middlewareExportBreach;
    }

    public static boolean areEqual(GlobalLicenceExpiryState s1, GlobalLicenceExpiryState s2) {
        // Two nulls compare equal, while exactly one null compares unequal.
        if ((s1==null) || (s2==null))
            return ((s1==null)==(s2==null));

        // Enums are compared by identity, and the dates go through DateUtil.areEqual rather than
        // ==, so two distinct Date objects holding the same value still match.
        return   s1.expiryState == s2.expiryState
              && DateUtil.areEqual(s1.pendingExpiryDate, s2.pendingExpiryDate)
              && s1.expiredLicence == s2.expiredLicence
              && s1.invalidLicence == s2.invalidLicence
              && s1.restartState == s2.restartState
              && s1.objectStorageBreach == s2.objectStorageBreach
              && s1.centralManagerBreach == s2.centralManagerBreach
              && s1.streamingBreach == s2.streamingBreach
              && s1.clearanceExportBreach == s2.clearanceExportBreach
              && s1.deviceCountBreach == s2.deviceCountBreach
              && s1.compAnalysisBreach == s2.compAnalysisBreach
              && s1.middlewareExportBreach == s2.middlewareExportBreach;
    }

    @Override public GlobalLicenceExpiryState clone() {
        try {
            return (GlobalLicenceExpiryState)super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this is not expected to throw; the checked
            // exception is wrapped in an Error so callers need no handler.
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object obj) {
        // A null or foreign argument fails instanceof and gives false before areEqual is reached.
        return (obj instanceof GlobalLicenceExpiryState) && areEqual(this, (GlobalLicenceExpiryState)obj);
    }

    @Override public String toString() {
        return expiryState + ", date=" + pendingExpiryDate
                + " expired=" + expiredLicence + " invalid=" + invalidLicence
                + " restart=" + restartState
                + " osBreach=" + objectStorageBreach
                + " cvmBreach=" + centralManagerBreach
                + " strBreach=" + streamingBreach
                + " cleBreach=" + clearanceExportBreach
                + " dcBreach=" + deviceCountBreach
                + " analBreach=" + compAnalysisBreach
                + " mweBreach=" + middlewareExportBreach;
    }
}
