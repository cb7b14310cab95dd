/*
 * Moves the system deletion policy between the settings model and the API. The constructor splits
 * the policy into media, incident, export and audit sub-DTOs, plus a few display values read from
 * the settings. toDeletionPolicy rebuilds a policy from those sub-DTOs through the policy builder.
 * Each create helper reads one part of the policy, and the two apply helpers plus the chained
 * export and audit setters write the same parts back. A few values change name across the round
 * trip, and an enabled retention report can raise the incident notification flag on the way in.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.DeletionPolicyBuilder;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.AuditLogDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.ExportDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.IncidentDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.MediaDeletionPolicyAdto;

import java.util.Objects;
import java.util.Optional;

public class DeletionPolicySettingsAdto extends BaseSettingsAdto {

    /**
     * Each sub-DTO holds one part of the policy; the constructor fills all four and
     * toDeletionPolicy reads them back.
     */
    public MediaDeletionPolicyAdto media;
    public IncidentDeletionPolicyAdto incident;
    public ExportDeletionPolicyAdto export;
    public AuditLogDeletionPolicyAdto audit;
    /**
     * Copied from the settings, not from the deletion policy, and not written back by
     * toDeletionPolicy.
     */
    public int videosScheduledDeletedInSecs;
    public CustomFieldAdto autoDeleteIncidentsAutoDeleteField;
    public boolean showIncidentBasedDeletionPolicy;
    public boolean emailNotificationsEnabled;
    public int autoDeleteIncidentsForecast7;
    public int autoDeleteIncidentsForecast0;

    /**
     * Reads every sub-policy from one DeletionPolicy fetched once from the settings, then copies
     * the display values that the policy itself does not hold.
     */
    public DeletionPolicySettingsAdto(
            Settings systemSettings,
            boolean readOnly) {
        super(systemSettings, readOnly);

        DeletionPolicy deletionPolicy = systemSettings.getDeletionPolicy();
        this.media = createMediaPolicy(deletionPolicy);
        this.export = createExportPolicy(deletionPolicy);
        this.audit = createAuditPolicy(deletionPolicy);
        // The retention report counts only when it exists and is enabled; a missing report yields
        // false through the empty Optional.
        this.incident = createIncidentPolicy(deletionPolicy,
                Optional.ofNullable(systemSettings.getIncidentRetentionScheduledReport())
                        .map(ScheduledReport::isEnabled).orElse(false));
        this.videosScheduledDeletedInSecs = systemSettings.getVideosScheduledDeletedInSecs();
        this.emailNotificationsEnabled = systemSettings.getEmailProperties().enableNotifications;
        // Comes from a static optional-feature check rather than from the settings object.
        this.showIncidentBasedDeletionPolicy = PssOptionalFeature.hasIncidents();
    }

    /**
     * Copies each media setting one to one. Some getters differ in name from the DTO field they
     * fill. The delete-request flag comes from getWhetherToProtectFootageAfterDeletionRequest and
     * is written back by applyMediaConfig through protectFootageAfterDeleteRequested.
     */
    private static MediaDeletionPolicyAdto createMediaPolicy(DeletionPolicy dp) {
        MediaDeletionPolicyAdto media = new MediaDeletionPolicyAdto();
        media.autoDeleteRecordingDate = dp.getAutoDeleteRecordingDate();
        media.deletionPolicyKeepForSecsAfterRecord = dp.getKeepForSecsAfterRecord();
        media.autoDeleteFootageDeleteRequested = dp.getWhetherToProtectFootageAfterDeletionRequest();
        media.deletionPolicyKeepForSecsAfterDeleteRequested = dp.getKeepForSecsAfterDeleteRequested();
        media.autoDeleteFootageRemovedFromIncident = dp.getAutoDeleteFootageRemovedFromIncident();
        media.deletionPolicyKeepForSecsAfterRemovedFromIncident = dp.getKeepForSecsAfterRemovedFromIncident();
        media.autoDeleteOffloadDate = dp.getAutoDeleteOffloadDate();
        media.deletionPolicyKeepForSecsAfterDownload = dp.getKeepForSecsAfterDownload();
        media.forceDeleteFootage = dp.getForceDeleteFootage();
        media.forceDeleteSecsAfterRecord = dp.getForceDeleteSecsAfterRecord();
        media.deletionPolicyKeepNonExportedFootage = dp.getKeepNonExportedFootage();
        media.deletionPolicyKeepRecordingFootage = dp.getKeepRecordingFootage();
        media.deletionPolicyEnableBookmarkedFootage = dp.getEnableBookmarkedDeletionPolicy();
        media.deletionPolicyAutoDeleteBookmarkedFootage = dp.getAutoDeleteBookmarkedFootage();
        media.deletionPolicyKeepBookmarkedForSecsAfterRecord = dp.getKeepBookmarkedForSecsAfterRecord();
        media.enableCategoryProtections = dp.isMediaUsingCategoryProtectionAutoDeletion();
        media.selectedCategory = dp.getSelectedMediaCategory();
        media.mediaCategorySpecificDeletionPolicies = dp.getMediaCategorySpecificDeletionPolicies();
        media.mediaCategoryDefaultDeletionPolicies = dp.getMediaCategoryDefaultDeletionPolicies();
        return media;
    }

    private static ExportDeletionPolicyAdto createExportPolicy(DeletionPolicy dp) {
        ExportDeletionPolicyAdto export = new ExportDeletionPolicyAdto();
        export.deletionPolicyAutoDeleteExports = dp.getAutoDeleteExports();
        export.deletionPolicyKeepExportsForSecs = dp.getKeepExportsForSecs();
        return export;
    }

    /**
     * Carries both audit log rules: deletion after a period in seconds, and yearly deletion with a
     * minimum number of years kept.
     */
    private static AuditLogDeletionPolicyAdto createAuditPolicy(DeletionPolicy dp) {
        AuditLogDeletionPolicyAdto audit = new AuditLogDeletionPolicyAdto();
        audit.deletionPolicyAutoDeleteAuditLogs = dp.getAutoDeleteAuditLogs();
        audit.deletionPolicyKeepAuditLogsForSecs = dp.getKeepAuditLogsForSecs();
        audit.deletionPolicyAutoAnnualDeleteAuditLogs = dp.getAutoAnnualDeleteAuditLogs();
        audit.deletionPolicyKeepAuditLogsForAtLeastYears = dp.getKeepAuditLogsForAtLeastYears();
        return audit;
    }

    /**
     * The incident retention type, period, auto-delete-field flag and category policies are copied
     * as they are; only the notification flag is derived.
     */
    private static IncidentDeletionPolicyAdto createIncidentPolicy(DeletionPolicy dp,
                                                                   boolean isRetentionReportScheduled) {
        IncidentDeletionPolicyAdto incidentRetentionPolicy = new IncidentDeletionPolicyAdto();
        incidentRetentionPolicy.configurationType = dp.getIncidentRetentionConfigurationType();
        incidentRetentionPolicy.incidentRetentionDefinedByAutoDeleteField = dp.getIncidentRetentionDefinedByAutoDeleteField();
        incidentRetentionPolicy.incidentRetentionPeriod = dp.getIncidentRetentionPeriod();
        incidentRetentionPolicy.incidentCategorySpecificDeletionPolicies = dp.getIncidentCategorySpecificDeletionPolicies();
        incidentRetentionPolicy.incidentCategoryDefaultDeletionPolicies = dp.getIncidentCategoryDefaultDeletionPolicies();

        incidentRetentionPolicy.selectedIncidentCategoryFieldName = dp.getSelectedIncidentCategory();
        // True when the policy asks for it or the retention report is scheduled. For example, a
        // stored false with an enabled report gives true here, and toDeletionPolicy then saves
        // true, so a settings round trip can switch notification on.
        incidentRetentionPolicy.notifyWhenIncidentsNearDeletion = dp.getNotifyWhenIncidentsNearDeletion()
                || isRetentionReportScheduled;

        return incidentRetentionPolicy;
    }

    /**
     * Starts from a fresh builder, passes it through applyIncidentConfig and then
     * applyMediaConfig, and finishes with the export and audit values before building. All four
     * sub-DTOs must be non-null, since each is dereferenced. videosScheduledDeletedInSecs,
     * emailNotificationsEnabled and the remaining top-level fields are not written to the policy.
     */
    public DeletionPolicy toDeletionPolicy() {
        return applyMediaConfig(applyIncidentConfig(DeletionPolicy.builder()))
                .autoDeleteExports(export.deletionPolicyAutoDeleteExports)
                .keepExportsForSecs(export.deletionPolicyKeepExportsForSecs)
                .autoDeleteAuditLogs(audit.deletionPolicyAutoDeleteAuditLogs)
                .keepAuditLogsForSecs(audit.deletionPolicyKeepAuditLogsForSecs)
                .autoAnnualDeleteAuditLogs(audit.deletionPolicyAutoAnnualDeleteAuditLogs)
                .keepAuditLogsForAtLeastYears(audit.deletionPolicyKeepAuditLogsForAtLeastYears)
                .build();
    }

    /**
     * Writes every media sub-DTO field into the builder and returns the same chain, so the caller
     * can keep adding setters. The download keep period feeds keepForSecsAfterOffload, and the
     * removed-from-incident and delete-requested flags feed the protectFootageAfter setters.
     */
    private DeletionPolicyBuilder applyMediaConfig(DeletionPolicyBuilder builder) {
        return builder
                .autoDeleteRecordingDate(media.autoDeleteRecordingDate)
                .keepForSecsAfterRecord(media.deletionPolicyKeepForSecsAfterRecord)
                .autoDeleteOffloadDate(media.autoDeleteOffloadDate)
                .keepForSecsAfterOffload(media.deletionPolicyKeepForSecsAfterDownload)
                .protectFootageAfterRemovedFromIncident(media.autoDeleteFootageRemovedFromIncident)
                .keepForSecsAfterRemovedFromIncident(media.deletionPolicyKeepForSecsAfterRemovedFromIncident)
                .protectFootageAfterDeleteRequested(media.autoDeleteFootageDeleteRequested)
                .keepForSecsAfterDeleteRequested(media.deletionPolicyKeepForSecsAfterDeleteRequested)
                .forceDeleteFootage(media.forceDeleteFootage)
                .forceDeleteSecsAfterRecord(media.forceDeleteSecsAfterRecord)
                .keepNonExportedFootage(media.deletionPolicyKeepNonExportedFootage)
                .keepRecordingFootage(media.deletionPolicyKeepRecordingFootage)
                .enableBookmarkedDeletionPolicy(media.deletionPolicyEnableBookmarkedFootage)
                .autoDeleteBookmarkedFootage(media.deletionPolicyAutoDeleteBookmarkedFootage)
                .keepBookmarkedForSecsAfterRecord(media.deletionPolicyKeepBookmarkedForSecsAfterRecord)
                .withMediaCategoryProtectionSelectedCategory(media.selectedCategory)
                .withMediaCategoryProtectionEnabled(media.enableCategoryProtections)
                .withDeletionProtectionForMediaCategories(media.mediaCategorySpecificDeletionPolicies)
                .withDefaultDeletionProtectionForMediaCategories(media.mediaCategoryDefaultDeletionPolicies);
    }

    /**
     * incidentRetentionDefinedByAutoDeleteField feeds autoDeleteIncidentsUsesAdvancedConfig, and
     * selectedIncidentCategoryFieldName feeds selectedIncidentCategoryForProtection, reversing the
     * names read in createIncidentPolicy.
     */
    private DeletionPolicyBuilder applyIncidentConfig(DeletionPolicyBuilder builder) {
        return builder
                .autoDeleteIncidentsUsesAdvancedConfig(
                        incident.incidentRetentionDefinedByAutoDeleteField)
                .incidentConfigurationType(incident.configurationType)
                .incidentRetentionPeriod(incident.incidentRetentionPeriod)
                .incidentCategorySpecificDeletionPolicies(incident.incidentCategorySpecificDeletionPolicies)
                .withDefaultDeletionPolicyForIncidentCategories(incident.incidentCategoryDefaultDeletionPolicies)
                .selectedIncidentCategoryForProtection(incident.selectedIncidentCategoryFieldName)
                .notifyWhenIncidentsNearDeletion(incident.notifyWhenIncidentsNearDeletion);
    }

    /**
     * Lists the four sub-DTOs through their own toString, followed by the six top-level values.
     */
    @Override
    public String toString() {
        return "DeletionPolicySettingsAdto{" +
                "media=" + media +
                ", incident=" + incident +
                ", export=" + export +
                ", audit=" + audit +
                ", videosScheduledDeletedInSecs=" + videosScheduledDeletedInSecs +
                ", autoDeleteIncidentsAutoDeleteField=" + autoDeleteIncidentsAutoDeleteField +
                ", showIncidentBasedDeletionPolicy=" + showIncidentBasedDeletionPolicy +
                ", emailNotificationsEnabled=" + emailNotificationsEnabled +
                ", autoDeleteIncidentsForecast7=" + autoDeleteIncidentsForecast7 +
                ", autoDeleteIncidentsForecast0=" + autoDeleteIncidentsForecast0 +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal, and a null argument fails
        // here.
        if (!(o instanceof DeletionPolicySettingsAdto)) return false;
        DeletionPolicySettingsAdto that = (DeletionPolicySettingsAdto) o;
        // Primitives are compared with ==, then the object fields with Objects.equals, which
        // treats two nulls as equal. No state from BaseSettingsAdto is consulted.
        return videosScheduledDeletedInSecs == that.videosScheduledDeletedInSecs &&
                showIncidentBasedDeletionPolicy == that.showIncidentBasedDeletionPolicy &&
                emailNotificationsEnabled == that.emailNotificationsEnabled &&
                autoDeleteIncidentsForecast7 == that.autoDeleteIncidentsForecast7 &&
                autoDeleteIncidentsForecast0 == that.autoDeleteIncidentsForecast0 &&
                Objects.equals(media, that.media) &&
                Objects.equals(incident, that.incident) &&
                Objects.equals(export, that.export) &&
                Objects.equals(audit, that.audit) &&
                Objects.equals(autoDeleteIncidentsAutoDeleteField, that.autoDeleteIncidentsAutoDeleteField);
    }

    /**
     * Hashes exactly the ten fields that equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(media, incident, export, audit, videosScheduledDeletedInSecs,
                autoDeleteIncidentsAutoDeleteField, showIncidentBasedDeletionPolicy,
                emailNotificationsEnabled, autoDeleteIncidentsForecast7, autoDeleteIncidentsForecast0);
    }
}
