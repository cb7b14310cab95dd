/*
 * Validates a deletion policy settings DTO and returns the first error message, or empty when all
 * parts pass. findErrorIn checks media, incidents, exports and audit logs in that order and stops
 * at the first failure, so at most one message comes back. A period given in seconds must be above
 * 0 and at most 9999 days, and a period in years must be above 0 and at most 999 years. A period
 * is only checked when the flag or mode that uses it is on.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.AuditLogDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.ExportDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.IncidentDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.MediaDeletionPolicyAdto;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public class DeletionPolicyAdtoValidator {
    private static final int MAX_DAYS_ALLOWED = 9999;
    private static final int MAX_YEARS_ALLOWED = 999;
    /**
     * 9999 * 86400 = 863,913,600 seconds, which fits in an int.
     */
    private static final int MAX_SECS_ALLOWED = MAX_DAYS_ALLOWED * 24 * 60 * 60;
    /**
     * The ranges in both messages are written out by hand and match the two limits above, so
     * change them together.
     */
    private static final String MSG_BAD_DAYS = "%s must be equivalent to a value in the range 1-9999 days";
    private static final String MSG_BAD_YEARS = "%s must be equivalent to a value in the range 1-999 years";


    public DeletionPolicyAdtoValidator() {}

    public Optional<String> findErrorIn(DeletionPolicySettingsAdto adto) {
        Optional<String> foundError = checkMedia(adto.media);
        if(foundError.isPresent()) {
            return foundError;
        }
        foundError = checkIncidents(adto.incident);
        if(foundError.isPresent()) {
            return foundError;
        }
        foundError = checkExport(adto.export);
        if(foundError.isPresent()) {
            return foundError;
        }
        return checkAudit(adto.audit);
    }

    private Optional<String> checkMedia(MediaDeletionPolicyAdto media) {
        // Each period is checked only when its auto-delete flag is on, so a disabled period of 0
        // does not fail.
        if(media.autoDeleteRecordingDate && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterRecord)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterRecord"));
        }
        if(media.autoDeleteOffloadDate && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterDownload)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterDownload"));
        }
        if(media.autoDeleteFootageDeleteRequested && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterDeleteRequested)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterDeleteRequested"));
        }
        if(media.autoDeleteFootageRemovedFromIncident && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterRemovedFromIncident)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterRemovedFromIncident"));
        }
        // The bookmarked period needs both flags on, the same pair that BookmarkPolicyMode maps to
        // keepForPeriod.
        if(media.deletionPolicyEnableBookmarkedFootage && media.deletionPolicyAutoDeleteBookmarkedFootage && tooLongOrTooShort(media.deletionPolicyKeepBookmarkedForSecsAfterRecord)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepBookmarkedForSecsAfterRecord"));
        }
        // Category limits are checked only when category protection is enabled.
        if(!media.enableCategoryProtections) {
            return Optional.empty();
        }
        return checkForMediaCategories(media);
    }

    private Optional<String> checkForMediaCategories(MediaDeletionPolicyAdto media) {
        // Only the policies of the selected category are checked; entries for other categories in
        // the maps are ignored.
        String field = media.selectedCategory;
        boolean valueError =
            media.mediaCategorySpecificDeletionPolicies.containsKey(field)
            && media.mediaCategorySpecificDeletionPolicies.get(field).values()
                .stream()
                .map(restriction -> switch (restriction.getRestrictionType()) {
                    case sinceRecorded -> restriction.getRetainForSecsSinceRecorded();
                    case sinceOffload -> restriction.getRetainForSecsSinceOffload();
                })
                .anyMatch(this::tooLongOrTooShortYears);
        // The category default period is checked as well, and either failure gives the same
        // message.
        boolean defaultError =
            media.mediaCategoryDefaultDeletionPolicies.containsKey(field)
            && tooLongOrTooShortYears(media.mediaCategoryDefaultDeletionPolicies.get(field).retentionPeriod);

        return (valueError || defaultError) ? Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyMediaCategoryRestriction")) : Optional.empty();
    }

    private Optional<String> checkIncidents(IncidentDeletionPolicyAdto incident) {
        // Configuration types other than these two have no period to check.
        return switch (incident.configurationType) {
            case delete_after_time -> (tooLongOrTooShortYears(incident.incidentRetentionPeriod.retentionPeriod) ? Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyIncidentRetentionPeriod")) : Optional.empty());
            case protect_by_category -> (checkForIncidentCategories(incident));
            default -> Optional.empty();
        };
    }

    private Optional<String> checkForIncidentCategories(IncidentDeletionPolicyAdto incident) {
        String field = incident.selectedIncidentCategoryFieldName;
        // Picks, for each restriction, the incident or media time its type names, then fails if
        // any chosen period is out of range.
        boolean error =
            incident.incidentCategorySpecificDeletionPolicies.containsKey(field)
            && incident.incidentCategorySpecificDeletionPolicies.get(field).values()
                .stream()
                .map(restriction -> switch (restriction.getRestrictionType()) {
                    case sinceIncidentCreated -> restriction.getRetainSinceIncidentCreated();
                    case sinceIncidentUpdated -> restriction.getRetainSinceIncidentLastUpdated();
                    case sinceEarliestIncidentMediaStart -> restriction.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident();
                    case sinceLatestIncidentMediaStart -> restriction.getRetainSinceIncidentLatestStartTimeOfMediaInIncident();
                })
                .anyMatch(this::tooLongOrTooShortYears);
        boolean defaultError =
            incident.incidentCategoryDefaultDeletionPolicies.containsKey(field)
            && tooLongOrTooShortYears(incident.incidentCategoryDefaultDeletionPolicies.get(field).retentionPeriod);

        return (error || defaultError) ? Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyIncidentCategoryRestriction")) : Optional.empty();
    }

    private Optional<String> checkAudit(AuditLogDeletionPolicyAdto audit) {
        // The two audit rules are checked separately, each only while its own flag is on.
        if(audit.deletionPolicyAutoDeleteAuditLogs && tooLongOrTooShort(audit.deletionPolicyKeepAuditLogsForSecs)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepAuditLogsForSecs"));
        }
        if(audit.deletionPolicyAutoAnnualDeleteAuditLogs && tooLongOrTooShortYears(audit.deletionPolicyKeepAuditLogsForAtLeastYears)) {
            return Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyKeepAuditLogsForAtLeastYears"));
        }
        return Optional.empty();
    }

    private Optional<String> checkExport(ExportDeletionPolicyAdto export) {
        // The export period is checked only while auto-delete for exports is on.
        return (export.deletionPolicyAutoDeleteExports && tooLongOrTooShort(export.deletionPolicyKeepExportsForSecs))
            ? Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepExportsForSecs"))
            : Optional.empty();
    }

    /**
     * Accepts 1 to 863,913,600 seconds: 0 fails, 86400 passes, and 863,913,601 fails.
     */
    private boolean tooLongOrTooShort(long durationSecs) {
        return outsideOf(durationSecs, 0, MAX_SECS_ALLOWED);
    }

    private boolean tooLongOrTooShortYears(Duration duration) {
        int secsInDay = 24 * 60 * 60;
        // 999 * 365 * 86400 = 31,504,464,000 exceeds the int range, so the cast to long comes
        // before the multiplication; leap days are not counted.
        long maxSecsAllowed = (long) MAX_YEARS_ALLOWED * 365 * secsInDay;
        // Only whole seconds are read from the Duration, and any nanoseconds are ignored.
        return outsideOf(duration.get(ChronoUnit.SECONDS), 0, maxSecsAllowed);
    }

    /**
     * Accepts a plain year count from 1 to 999.
     */
    private boolean tooLongOrTooShortYears(long durationYears) {
        return outsideOf(durationYears, 0, MAX_YEARS_ALLOWED);
    }

    private boolean outsideOf(long value, long min, long max) {
        // The lower bound is exclusive and the upper bound inclusive, so min itself fails and max
        // passes.
        return value <= min || value > max;
    }

}
