/*
 * Builds a CSV of the incidents that the current deletion policy is due to delete, ordered by
 * estimated deletion time. createReport reads the look-ahead day count from init settings and
 * finds the computed auto-delete incident field, storing both in instance fields that the later
 * steps read. It fails the job when the policy uses advanced configuration without that field.
 * Otherwise doReport fetches candidate incidents in pages through a find method chosen by the
 * policy's configuration type, estimates each one's deletion date, sorts them, turns them into
 * IncidentRetentionReport rows and writes the CSV.
 */
package com.albenex.pss.manager.model.reports.incidentretention;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.incidents.IncidentDeletionInfoDelegate;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class IncidentRetentionReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();

    private static final String ERROR_PREFIX = "Error creating report: ";
    /**
     * Set by createReport on each run and read by prepareBatch and estimateDate; null when no
     * visible computed auto-delete field exists.
     */
    private CustomField autoDeleteField;

    /**
     * How far to query for, in days.
     */
    private int daysToQueryFor = 30;

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        session.progressChanged(null, "Initialising...");
        setup(logic.getInitSettings());

        IncidentDeletionPolicy.ConfigurationType incidentConfigType = logic.getSettings().getDeletionPolicy().getIncidentRetentionConfigurationType();
        CustomFieldSet incidentFields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
        autoDeleteField = findIncidentAutoDeleteField(incidentFields);

        // Only advanced configuration needs the field, because there the deletion date is read
        // from its value; the other configuration types proceed even when it is null.
        if(autoDeleteField == null && incidentConfigType.equals(IncidentDeletionPolicy.ConfigurationType.advanced_config)) {
            String msg = "Missing incident auto delete field, unable to generate incident retention report";
            LOG.error(msg);
            job.reportFailed(ERROR_PREFIX + msg);
        } else {
            doReport(job, reportDir, session, logic, incidentFields);
        }
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        return 75000;
    }


    private void setup(InitSettings initSettings) {
        // Overwrites the default on every run, before any query uses it; the value is passed to
        // each find call as the look-ahead window.
        daysToQueryFor = initSettings.getIncidentRetentionReportLongPeriodDays();
    }

    private CustomField findIncidentAutoDeleteField(CustomFieldSet incidentFields) {
        // Takes the first visible field flagged as computed auto-delete, or null if there is none.
        return incidentFields.getVisibleFields().stream().filter(CustomField::isComputedAutoDelete).findFirst().orElse(null);
    }

    /**
     * Runs the stages in order: fetch and date the incidents, turn them into report rows, then
     * write the CSV. Only an IOException from writing becomes a failed job here. Any other
     * exception, such as the IllegalStateException or IllegalArgumentException raised while
     * estimating dates, leaves both this method and createReport uncaught.
     */
    private void doReport(ReportJob reportJob, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic, CustomFieldSet incidentFields) {
        CustomField incidentLabelField = logic.customFieldsLogic().getIncidentLabelField();

        session.progressChanged(null, "Fetching incidents...");
        SortedMap<IncidentSummary, Date> incidents = getOrderedIncidentSummaries(logic, incidentFields, incidentLabelField);

        session.progressChanged(null, "Calculating report data...");
        IncidentRetentionReport report = buildReportData(reportJob, incidentLabelField, incidents);

        session.progressChanged(null, "Writing report...");
        try {
            createCsvReport(report, reportJob, reportDir, logic.getServerBundle());
        } catch (IOException e) {
            LOG.error(e, "Error writing report");
            reportJob.reportFailed(ERROR_PREFIX + StringUtil.errorToString(e));
            return;
        }

        reportJob.setAvailableFormats(ReportJob.ReportFormat.CSV);
        session.progressChanged(null, "Done");
        reportJob.reportReady();
    }

    private SortedMap<IncidentSummary, Date> getOrderedIncidentSummaries(Logic logic, CustomFieldSet incidentFields, CustomField incidentLabelField) {
        ArrayList<IncidentSummary> incidents = new ArrayList<>();

        UiBundle.Accessor uiBundle = logic.getServerBundle();
        // Only the label field, when one exists, is requested, so that getLabel can read it from
        // the summary.
        List<CustomField> fieldsToFetch = incidentLabelField == null ? List.of() : List.of(incidentLabelField);
        DeletionPolicy policy = logic.getSettings().getDeletionPolicy();

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Each page asks for one row more than batchSize, and receiving that extra row means
            // more may follow. The offset advances by the full count, so nothing is skipped or
            // repeated. The starting value of 101 only forces the first pass. For example, 250
            // matching incidents come back as 101, 101 and 48, ending with an offset of 250.
            int offset = 0, batchSize = 100;
            int fetchedIncidents = 101;
            while(fetchedIncidents > batchSize) {
                IncidentFindForAutoDeleteFactory.FindDeleteParams params = new IncidentFindForAutoDeleteFactory.FindDeleteParams(ctxt,
                        incidentFields, batchSize + 1, offset, false, daysToQueryFor, fieldsToFetch);

                IncidentDeletionPolicy.ConfigurationType type = policy.getIncidentRetentionConfigurationType();
                // The factory picks the find method that matches the policy's configuration type,
                // so which incidents are returned as due for deletion follows that type.
                List<IncidentSummary> incidentBatch = new IncidentFindForAutoDeleteFactory(uiBundle)
                        .getFindMethod(type).findIncidentsToDelete(policy, params);

                fetchedIncidents = incidentBatch.size();
                offset += fetchedIncidents;

                // Only advanced configuration needs the computed auto-delete value on each
                // summary, which estimateDate reads later.
                if (policy.getIncidentRetentionConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.advanced_config)) {
                    prepareBatch(ctxt, incidentFields, uiBundle, incidentBatch);
                }

                incidents.addAll(incidentBatch);
            }
        }

        return workOutAndSortByEstimatedDeletionTime(logic.customFieldsLogic(), incidents, policy);
    }

    private SortedMap<IncidentSummary, Date> workOutAndSortByEstimatedDeletionTime(CustomFieldsLogic customFieldsLogic, ArrayList<IncidentSummary> incidents, DeletionPolicy policy) {
        // Incidents returned under a never_delete policy abort the report, with the incidents and
        // the policy summary in the message. An empty list passes and yields a report with no
        // rows.
        if (incidents.size() > 0 && policy.getIncidentRetentionConfigurationType()
                .equals(IncidentDeletionPolicy.ConfigurationType.never_delete))
        {
            throw new IllegalStateException(("Should not have any incidents expected for deletion when the deletion policy is set to " +
                                            "'never_delete';%n%s%n%s").formatted(incidents.stream().map(IncidentSummary::toString).collect(Collectors.joining("%n")), policy.getSummary()));
        }

        Map<IncidentSummary, Date> incidentsToDeleteTime = mapIncidentsToEstimatedDeletionTime(customFieldsLogic, incidents, policy);
        // Return a treemap containing values sorted by deletion time.
        TreeMap<IncidentSummary, Date> sorted = new TreeMap<>(Comparator.<IncidentSummary, Date>comparing(incidentsToDeleteTime::get)
                .thenComparing(i -> i.id.toString()));
        sorted.putAll(incidentsToDeleteTime);
        return sorted;
    }

    private Map<IncidentSummary, Date> mapIncidentsToEstimatedDeletionTime(CustomFieldsLogic customFieldsLogic,
                                                                           ArrayList<IncidentSummary> incidents, DeletionPolicy policy)
    {
        // Collectors.toMap throws IllegalStateException if two equal summaries appear in the list.
        return incidents.stream().collect(Collectors.toMap(i -> i, i -> estimateDate(i, policy, customFieldsLogic)));
    }

    private Date estimateDate(IncidentSummary incident, DeletionPolicy policy, CustomFieldsLogic customFieldsLogic) {
        Date date = null;
        // never_delete is rejected outright. advanced_config reads the auto-delete value that
        // prepareBatch stored and requires it to convert to a date. delete_after_time and
        // protect_by_category compute the date from the policy.
        switch (policy.getIncidentRetentionConfigurationType()) {
            case never_delete -> throw new IllegalStateException("We should not be estimating deletion time for a 'never delete' policy");
            case advanced_config -> date = Optional.ofNullable(incident.getFieldValue(autoDeleteField)
                                                    .coerceToDate()).orElseThrow(() -> new IllegalArgumentException("Auto delete field must be a date or timestamp"));
            case delete_after_time, protect_by_category -> date = estimateDeletionTime(incident, policy, customFieldsLogic);
        }
        return date;
    }

    private Date estimateDeletionTime(IncidentSummary updated, DeletionPolicy policy, CustomFieldsLogic customFieldsLogic) {
        IncidentDeletionInfoDelegate delegate = new IncidentDeletionInfoDelegate();
        // protect_by_category looks up the category restriction that applies to this incident,
        // while delete_after_time uses the policy's single retention period.
        IncidentDeleteRestriction restriction = policy.getIncidentRetentionConfigurationType()
                .equals(IncidentDeletionPolicy.ConfigurationType.protect_by_category)
                ? delegate.determineApplicableCategoryRestrictionIfAny(updated, policy, customFieldsLogic.getFieldSet(CustomFieldFamily.INCIDENT_ALL))
                : policy.getIncidentRetentionPeriod();

        return delegate.calculateDeletionDate(updated, restriction);
    }

    private void prepareBatch(PssHibernateThreadContext ctxt, CustomFieldSet incidentFields, UiBundle.Accessor uiBundle, List<IncidentSummary> batch){
        // Evaluate the auto delete field for each incident and store the result on its summary.
        for (IncidentSummary incidentSummary : batch) {
            // Each summary costs one full incident load, because the computed field is evaluated
            // on the whole incident rather than on the summary.
            Incident incident = ctxt.db.incidents.getWithJoins(incidentSummary.id);
            Variant variant = incidentFields.evaluate(incident, autoDeleteField, uiBundle);
            // Stored under the field's name so that getFieldValue(autoDeleteField) in estimateDate
            // finds it. autoDeleteField is non-null here, because createReport fails the job
            // before reaching this point when advanced configuration lacks the field.
            incidentSummary.addFieldValue(autoDeleteField.getName(), variant);
        }
    }

    private IncidentRetentionReport buildReportData(ReportJob reportJob, CustomField incidentLabelField, Map<IncidentSummary, Date> incidentData) {
        ArrayList<IncidentRetentionReport.IncidentRetentionReportItem> reportItems = new ArrayList<>();
        // Iterating the sorted map's keys keeps the rows in deletion-time order; the time is
        // written in Instant's ISO-8601 UTC form.
        for(IncidentSummary incident: incidentData.keySet()) {
            reportItems.add(new IncidentRetentionReport.IncidentRetentionReportItem(incidentData.get(incident).toInstant().toString(),
                    getLabel(incidentLabelField, incident), incident.ownerUsername, incident.id.toString()));
        }
        return new IncidentRetentionReport(reportJob.getSystemStartDateTime(), reportJob.getSystemEndDateTime(), reportJob.getVersion(), reportItems);
    }

    /**
     * Falls back to the incident's signature when there is no label field or the incident has no
     * value for it; otherwise the value's text is used as is.
     */
    private static String getLabel(CustomField incidentLabelField, IncidentSummary incident) {
        if (incidentLabelField == null) {
            return incident.signature;
        } else {
            Variant variant = incident.getFieldValue(incidentLabelField);
            return variant == null ? incident.signature : incident.getFieldValue(incidentLabelField).getText();
        }
    }

    private void createCsvReport(IncidentRetentionReport report, ReportJob reportJob, ReportFileStore reportDir, UiBundle.Accessor uiBundle) throws IOException {
        // Writes one localized header row, then one row per item in the order built above; the try
        // block closes the writer even if a write throws.
        try (CSVWriter writer = createCsvWriter(reportDir, reportJob)) {
            writer.writeNext(new String[]{
                    uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentScheduledDeletionTime),
                    uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentLabel),
                    uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentOwner),
                    uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentId)
            });
            for (IncidentRetentionReport.IncidentRetentionReportItem item : report.getItems()) {
                writer.writeNext(new String[]{
                        item.scheduledDeletionTime(),
                        item.label(),
                        item.ownerUsername(),
                        item.id()
                });
            }
        }
    }
}
