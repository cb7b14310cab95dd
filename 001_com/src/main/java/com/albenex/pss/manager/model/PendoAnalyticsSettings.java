/*
 * Holds analytics consent and enrolment settings as a serialisable value with public fields,
 * stored in one column through its nested JsonUserType subclass. Equality and hashing cover the
 * same nine fields, which keeps them consistent.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;

import java.io.Serializable;
import java.util.Objects;

public class PendoAnalyticsSettings implements Serializable
{
    private static final long serialVersionUID = 5545124213171141906L;
    public boolean enabled;
    public boolean anonymise;

    public boolean adminAgreementRequired;
    public String adminAgreement;
    public boolean userAgreementRequired;
    public String userAgreement;

    public AnalyticsEnrolmentState userAnalyticsEnrolmentState;

    /**
     * Controls whether the user can see the analytics enrolment state.
     */
    public boolean userCanSeeAnalyticsEnrolmentState;
    /**
     * Controls whether the user can actually opt in and out.
     */
    public boolean userCanEditAnalyticsEnrolmentState;


    public static class PendoAnalyticsSettingsUserType extends JsonUserType<PendoAnalyticsSettings>
    {
        public PendoAnalyticsSettingsUserType()
        {
            super(PendoAnalyticsSettings.class);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // The getClass comparison means a subclass instance never equals a base instance, in
        // either direction.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        PendoAnalyticsSettings that = (PendoAnalyticsSettings) o;
        // Primitives and the enum compare with ==, while the two agreement strings use
        // Objects.equals, so two nulls match.
        return enabled == that.enabled && anonymise == that.anonymise &&
               adminAgreementRequired == that.adminAgreementRequired &&
               userAgreementRequired == that.userAgreementRequired &&
               userCanSeeAnalyticsEnrolmentState == that.userCanSeeAnalyticsEnrolmentState &&
               userCanEditAnalyticsEnrolmentState == that.userCanEditAnalyticsEnrolmentState &&
               Objects.equals(adminAgreement, that.adminAgreement) &&
               Objects.equals(userAgreement, that.userAgreement) &&
               userAnalyticsEnrolmentState == that.userAnalyticsEnrolmentState;
    }

    @Override
    public int hashCode()
    {
        // Uses exactly the fields compared in equals, so equal settings hash alike; a null string
        // or enum hashes as 0 inside Objects.hash.
        return Objects.hash(enabled, anonymise, adminAgreementRequired, adminAgreement,
            userAgreementRequired, userAgreement, userAnalyticsEnrolmentState,
            userCanSeeAnalyticsEnrolmentState, userCanEditAnalyticsEnrolmentState);
    }
}
