/*
 * Computes a ManagementHighLevelSummaryReport for one period by running a series of counts and
 * sums against the database and turning them into totals, averages and percentages. The
 * constructor resolves the configured lookups first (days per month, the agent role and the
 * incident text field) and throws Error when the role or the field is missing, so a bad
 * configuration fails before any query runs. generate() then fills the report section by section,
 * writing 0 for a count-based percentage or average whose denominator is zero. Each helper query
 * opens its own read-only context and closes it straight away, so no database state is shared
 * between figures. The period bounds feed the camera, user, recording and incident-field figures,
 * while the export-age buckets are counted without them.
 */
package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;

/**
 * Goes through the database and generates the actual report data.
 *
 */
public class ManagementHighLevelSummaryReportGenerator {

    private final Logic logic;
    private final Date startDate;
    private final Date endDate;
    /**
     * Captured once here so that the 365-day camera cutoff is the same for every figure in one
     * report.
     */
    private final Instant now;
    /**
     * Days counted as one month when the export-age month buckets are turned into day offsets.
     */
    private final int daysInMonth;
    private final PssRole userRole;
    private final CustomField incidentField;

    public ManagementHighLevelSummaryReportGenerator(Logic logic, Date startDate,
                                                     Date endDate) {
        this.logic = logic;
        this.startDate = startDate;
        this.endDate = endDate;
        this.daysInMonth = logic.getInitSettings().getManagementHighLevelSummaryReportDaysInAMonth();
        this.now = DateUtil.getInstantMs();

        String roleName = logic.getInitSettings().getManagementHighLevelSummaryReportAgentRoleName();
        // Takes the first role whose name equals the configured name; any later role with the same
        // name is ignored.
        Optional<PssRole> optionalRole = logic.roleLogic().getPssRoles().stream()
                .filter(role -> StringUtil.areEqual(role.getName(), roleName)).findFirst();
        if (optionalRole.isEmpty()) {
            throw new Error("Expecting a role with name " + roleName + " for counting users");
        }
        this.userRole = optionalRole.get();

        String udfName = logic.getInitSettings().getManagementHighLevelSummaryReportIncidentCustomFieldName();
        // Looked up as a TEXT field of the INCIDENT_ALL family; its value decides which export
        // reason a video counts towards.
        this.incidentField = logic.customFieldsLogic().getCustomField(
                CustomFieldFamily.INCIDENT_ALL, CustomField.CustomFieldValueType.TEXT, udfName);
        if (incidentField == null) {
            throw new Error("Expecting a user defined incident field with name " + udfName);
        }
    }
    
    public ManagementHighLevelSummaryReport generate() {
        ManagementHighLevelSummaryReport r = new ManagementHighLevelSummaryReport();


        // camera information

        long totalCameras = calculateNumberOfCameras();
        r.setNumberOfCameras(totalCameras);
        // Stays 0 when there are no cameras, because the active query is then skipped, and that in
        // turn makes both per-camera averages below 0.
        long activeCameras = 0;
        if (totalCameras > 0) {
            activeCameras = calculateActiveCameras();
            // For example, 12 active out of 40 cameras gives 12 / 40 * 100 = 30.0.
            r.setPercentageActiveCameras((double) activeCameras / totalCameras * 100.0);
        } else {
            r.setPercentageActiveCameras(0);
        }

        // user information

        PssUserOrGroupDao.ManagementHighLevelSummaryReportUserCounts userCounts = getUsersForReport();
        r.setNumberOfAgents(userCounts.count);
        // For example, 9 active agents out of 12 gives 75.0; no agents gives 0 rather than a
        // division by zero.
        r.setPercentageActiveAgents(userCounts.count > 0 ? (double) userCounts.activeCount / userCounts.count * 100.0 : 0);


        // information about quantity of video recorded

        double hoursOfRecordings = calculateHoursOfRecordings();
        r.setTotalDurationOfRecordings(hoursOfRecordings);
        // Averages divide by active cameras, so inactive but counted cameras do not lower them.
        r.setAverageVideoRecordingTime(activeCameras > 0 ? hoursOfRecordings / activeCameras : 0.0d);

        double mbOfRecordings = calculateSizeOfRecordings(false);
        r.setAverageVideoSizeMb(activeCameras > 0 ? mbOfRecordings / activeCameras : 0.0d);
        r.setTotalVideoSizeMonthMb(mbOfRecordings);

        double mbOfDeletedRecordings = calculateSizeOfRecordings(true);
        r.setTotalVideoDeletedSizeMonthMb(mbOfDeletedRecordings);

        // Only the FOOTAGE category of storage use feeds the two occupancy percentages below.
        FileStorageBytes fileStorage = logic.fileStorageLogic().getAllStorageUse().get(Filesystem.FileSpaceCategory.FOOTAGE);
        double changeInStorage = mbOfRecordings - mbOfDeletedRecordings;
        r.setChangeInStorageOccupancyMonthMb(changeInStorage);

        // given usable available space, percent occupancy change over month
        double percentageChangeInStorage = (changeInStorage * 1000 * 1000) / (double) fileStorage.maxBytes * 100.0;
        r.setPercentageChangeInStorageOccupancy(percentageChangeInStorage);

        // percent occupancy of the footage storage
        double percentageOccupancy = (double) fileStorage.usedBytes / (double) fileStorage.maxBytes * 100.0;
        r.setDiskSaturationPercentage(percentageOccupancy);

        InitSettings init = logic.getInitSettings();
        
        // for videos in incidents this month the percentage of legal, admin and education.
        long totalVideosInIncidentsThisMonth = calculateVideoCountInIncidentWithFieldValue(null);
        // The call with a null value supplies the total that the legal, admin and education counts
        // are divided by; with no such videos all three shares are set to 0.
        if (totalVideosInIncidentsThisMonth > 0) {
            long legalVideos = calculateVideoCountInIncidentWithFieldValue(
                    init.getManagementHighLevelSummaryReportIncidentCustomFieldValueLegal());
            long adminVideos = calculateVideoCountInIncidentWithFieldValue(
                    init.getManagementHighLevelSummaryReportIncidentCustomFieldValueAdmin());
            long educationVideos = calculateVideoCountInIncidentWithFieldValue(
                    init.getManagementHighLevelSummaryReportIncidentCustomFieldValueEducation());

            r.setPercentageVideosExportedForLegal((double) legalVideos / totalVideosInIncidentsThisMonth * 100.0);
            r.setPercentageVideosExportedForAdmin((double) adminVideos / totalVideosInIncidentsThisMonth * 100.0);
            r.setPercentageVideosExportedForEducation((double) educationVideos / totalVideosInIncidentsThisMonth * 100.0);
        } else {
            r.setPercentageVideosExportedForLegal(0.0d);
            r.setPercentageVideosExportedForAdmin(0.0d);
            r.setPercentageVideosExportedForEducation(0.0d);
        }

        // the total videos which were exported at some point
        long totalVideosInIncidents = calculateVideoCountInIncidentsAfter(null, null);
        // This total and the buckets below come from calls that take no period bounds, so they
        // span all videos added to incidents.
        if (totalVideosInIncidents > 0) {
            // of the videos which were exported, the percentage exported in the next 6 months.
            long totalVideosInIncidentsAfter1Month = calculateVideoCountInIncidentsAfter(null, 1);
            long totalVideosInIncidentsAfter2Months = calculateVideoCountInIncidentsAfter(1, 2);
            long totalVideosInIncidentsAfter3Months = calculateVideoCountInIncidentsAfter(2, 3);
            long totalVideosInIncidentsAfter4Months = calculateVideoCountInIncidentsAfter(3, 4);
            long totalVideosInIncidentsAfter5Months = calculateVideoCountInIncidentsAfter(4, 5);
            long totalVideosInIncidentsAfter6Months = calculateVideoCountInIncidentsAfter(5, null);

            r.setPercentageVideosExportedAfter1Month((double) totalVideosInIncidentsAfter1Month / totalVideosInIncidents * 100.0);
            r.setPercentageVideosExportedAfter2Months((double) totalVideosInIncidentsAfter2Months / totalVideosInIncidents * 100.0);
            r.setPercentageVideosExportedAfter3Months((double) totalVideosInIncidentsAfter3Months / totalVideosInIncidents * 100.0);
            r.setPercentageVideosExportedAfter4Months((double) totalVideosInIncidentsAfter4Months / totalVideosInIncidents * 100.0);
            r.setPercentageVideosExportedAfter5Months((double) totalVideosInIncidentsAfter5Months / totalVideosInIncidents * 100.0);
            r.setPercentageVideosExportedAfter6Months((double) totalVideosInIncidentsAfter6Months / totalVideosInIncidents * 100.0);
        } else {
            r.setPercentageVideosExportedAfter1Month(0.0d);
            r.setPercentageVideosExportedAfter2Months(0);
            r.setPercentageVideosExportedAfter3Months(0);
            r.setPercentageVideosExportedAfter4Months(0);
            r.setPercentageVideosExportedAfter5Months(0);
            r.setPercentageVideosExportedAfter6Months(0);
        }

        return r;
    }
    
    private long calculateNumberOfCameras() {
        // only visible cameras never seen or seen in the last 365 days
        Instant recentCutoff = now.minus(365L, ChronoUnit.DAYS);
        // A device with no last-seen time is counted, one last seen 400 days ago is not, and an
        // invisible device is never counted.
        return logic.deviceLogic().getAllDevices().stream().filter(dc -> dc.isVisible()
                && (dc.getLastSeenTime() == null
                    || dc.getLastSeenTime().toInstant().isAfter(recentCutoff))).count();
    }

    private long calculateActiveCameras() {
        // Try-with-resources closes this context even when the query throws; every helper below
        // follows the same pattern.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.devices.findCountDevicesUndockedAssigned(startDate.toInstant(), endDate.toInstant());
        }
    }

    private PssUserOrGroupDao.ManagementHighLevelSummaryReportUserCounts getUsersForReport() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.pssUsersAndGroups.getInfoForManagementHighLevelSummaryReport(userRole, startDate, endDate);
        }
    }

    private double calculateHoursOfRecordings() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            long durationInTicks = ctxt.db.videoFiles.sumDuration(startDate, endDate, false, true);
            // The tick sum is divided by 324,000,000 to give the hours this method returns, so
            // 648,000,000 ticks gives 2.0.
            return durationInTicks / 324_000_000.0d;
        }
    }

    private double calculateSizeOfRecordings(boolean deleted) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Only the deleted flag differs between the recorded and the auto-deleted sums; the
            // other flags are the same in both calls, so the two totals can be subtracted.
            long sizeInBytes = ctxt.db.videoFiles.sumSize(startDate, endDate, false, deleted, true);
            // Decimal megabytes: 61,000,000 bytes gives 61.0.
            return sizeInBytes / 1_000_000.0d;
        }
    }

    private long calculateVideoCountInIncidentWithFieldValue(String value) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.videoFiles.managementHighLevelSummaryReportCountVideosInIncident(
                    startDate, endDate, incidentField, value);
        }
    }

    /**
     * Months are multiplied by daysInMonth before the query, so (2, 3) with 30 days becomes 60 and
     * 90; a null month stays null to leave that bound open.
     */
    private long calculateVideoCountInIncidentsAfter(Integer startMonth, Integer endMonth) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.videoFiles.managementHighLevelSummaryReportCountVideosAddedToIncidentAfterTimes(
                    startMonth == null ? null : startMonth * daysInMonth,
                    endMonth == null ? null : endMonth * daysInMonth);
        }
    }
}
