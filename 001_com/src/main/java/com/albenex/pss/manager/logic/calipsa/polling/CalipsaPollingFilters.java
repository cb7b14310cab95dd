package com.albenex.pss.manager.logic.calipsa.polling;

import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

/**
 * All limits are in seconds and each cutoff is measured back from the current time at the moment
 * of the call.
 */
record CalipsaPollingFilters(int creationAgeLimitSeconds,
                             int lastUpdateWaitSecondsForNewerProjects,
                             int lastUpdateWaitSecondsForOlderProjects,
                             int retryAgeSeconds,
                             int retryLastUpdatedSeconds,
                             int removeInactiveAfterSeconds) {
    boolean isActiveProject(RedactionProject project) {
        // Throws if the project status is null.
        return project.getProjectStatus().isActiveState();
    }

    // A project in analysis error that never got a project ID from the Calipsa server is retried while it was
    // created within the retry age and has not been updated within the retry wait time.
    boolean needsDownstreamProjectCreationRetried(RedactionProject project) {
        // A project counts as lacking an ID when the ID is null or empty.
        if(project.getProjectStatus() == ProjectStatus.ANALYSIS_ERROR && !StringUtil.isNotEmpty(project.getProjectId())) {
            // Both cutoffs use the JVM default time zone and locale; with a retryAgeSeconds of
            // 3600 and a current time of 12:00, only projects created at or after 11:00 qualify.
            Date mustBeCreatedAfter = DateUtil.nSecondsBefore(DateUtil.getNow(), retryAgeSeconds, TimeZone.getDefault(), Locale.getDefault());
            Date mustBeUpdatedNoLaterThan = DateUtil.nSecondsBefore(DateUtil.getNow(), retryLastUpdatedSeconds, TimeZone.getDefault(), Locale.getDefault());
            return DateUtil.isOnOrAfter(project.getCreatedTimestamp(), mustBeCreatedAfter) &&
                    (
                            project.getLastUpdatedTimestamp() == null ||
                                    DateUtil.isBefore(project.getLastUpdatedTimestamp(), mustBeUpdatedNoLaterThan)
                    );
        }

        return false;
    }

    /***
     * Checks if an active project should be updated with its status on the Calipsa server. Projects created within
     * the configured age limit are due once they have not been updated for one configured wait time, older projects
     * once they have not been updated for another.
     *
     * @param project project to check
     * @return true if the project should be checked with the Calipsa server for updates
     */
    boolean isDueForAnUpdate(RedactionProject project) {
        // A project created exactly at the age limit counts as recent, because the comparison is
        // on-or-after.
        boolean recentRedactionProject = notTooOld(project);
        return recentRedactionProject ? notUpdatedForAWhile(project) : oldProjectIsDueAnUpdate(project);
    }

    /***
     * Checks if a project has not been accessed within the configured time limit.
     */
    boolean isInactiveForTooLong(RedactionProject project) {
        // A project that was never accessed is never treated as inactive.
        if (project.getLastAccessedTimestamp() == null) return false;

        // With a removeInactiveAfterSeconds of 600 and a last access at 12:00, the project becomes
        // inactive only after 12:10, not at 12:10 itself.
        final Date maxAllowedDate = DateUtils.addSeconds(project.getLastAccessedTimestamp(), removeInactiveAfterSeconds);
        return DateUtil.isAfter(DateUtil.getNow(), maxAllowedDate);
    }

    /**
     * Answers true if the given project is recent enough to be considered as new
     * @param project Project to consider
     * @return True when the project is recent enough
     */
    private boolean notTooOld(RedactionProject project) {
        // The limit is negated because addSeconds moves forward in time, so this gives the time
        // that many seconds ago.
        final Date mustBeCreatedAfter = DateUtils.addSeconds(DateUtil.getNow(), -creationAgeLimitSeconds);
        return DateUtil.isOnOrAfter(project.getCreatedTimestamp(), mustBeCreatedAfter);
    }

    private boolean notUpdatedForAWhile(RedactionProject project) {
        final Date mustBeUpdatedAfter = DateUtils.addSeconds(DateUtil.getNow(), -lastUpdateWaitSecondsForNewerProjects);
        // The check is strictly before, so a project updated exactly at the cutoff is not yet due.
        return DateUtil.isBefore(lastUpdated(project), mustBeUpdatedAfter);
    }

    private boolean oldProjectIsDueAnUpdate(RedactionProject project) {
        final Date mustBeUpdatedAfter = DateUtils.addSeconds(DateUtil.getNow(), -lastUpdateWaitSecondsForOlderProjects);
        return DateUtil.isBefore(lastUpdated(project), mustBeUpdatedAfter);
    }

    private Date lastUpdated(RedactionProject project) {
        // A project that was never updated is measured from its creation time, so with a wait of
        // 300 s it is due 5 minutes after being created.
        return Optional.ofNullable(project.getLastUpdatedTimestamp()).orElse(project.getCreatedTimestamp());
    }
}
