/*
 * Builds the analytics settings view from Settings. The base part is filled by BaseSettingsAdto
 * with the readOnly flag. Flags, agreement texts and user enrolment options come from
 * Settings.getPendoAnalyticsSettings. The admin enrolment state comes from a separate site-level
 * getter.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;

public class PendoAnalyticsSettingsAdto extends BaseSettingsAdto {
    public boolean enabled;
    public boolean anonymise;
    public boolean adminAgreementRequired;
    public String adminAgreement;
    public boolean userAgreementRequired;
    public String userAgreement;
    public AnalyticsEnrolmentState userAnalyticsEnrolmentState;
    public boolean userCanSeeAnalyticsEnrolmentState;
    public boolean userCanEditAnalyticsEnrolmentState;
    /**
     * Taken from settings.getPendoAnalyticsSiteEnrolmentState(), not from the analytics sub-object
     * the other fields use.
     */
    public AnalyticsEnrolmentState adminAnalyticsEnrolmentState;

    /**
     * The super call runs first. Both settings and its analytics sub-object must be non-null,
     * because their fields are read directly.
     */
    public PendoAnalyticsSettingsAdto(Settings settings, boolean readOnly) {
        super(settings,readOnly);
        PendoAnalyticsSettings pendoAnalyticsSettingsTmp = settings.getPendoAnalyticsSettings();
        this.enabled = pendoAnalyticsSettingsTmp.enabled;
        this.anonymise = pendoAnalyticsSettingsTmp.anonymise;
        this.adminAgreementRequired = pendoAnalyticsSettingsTmp.adminAgreementRequired;
        this.adminAgreement = pendoAnalyticsSettingsTmp.adminAgreement;
        this.userAgreementRequired = pendoAnalyticsSettingsTmp.userAgreementRequired;
        this.userAgreement = pendoAnalyticsSettingsTmp.userAgreement;
        this.userAnalyticsEnrolmentState = pendoAnalyticsSettingsTmp.userAnalyticsEnrolmentState;
        this.userCanSeeAnalyticsEnrolmentState = pendoAnalyticsSettingsTmp.userCanSeeAnalyticsEnrolmentState;
        this.userCanEditAnalyticsEnrolmentState = pendoAnalyticsSettingsTmp.userCanEditAnalyticsEnrolmentState;
        this.adminAnalyticsEnrolmentState = settings.getPendoAnalyticsSiteEnrolmentState();
    }
}
