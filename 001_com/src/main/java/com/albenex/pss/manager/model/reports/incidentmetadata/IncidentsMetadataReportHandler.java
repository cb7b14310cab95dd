/*
 * Writes a CSV of the incidents created within a report job's date range, one row per incident
 * with its id, signature, creation and edit times, one column per non-derived incident custom
 * field, a catch-all column for the remaining field values, and the operators who recorded its
 * clips. createReport times and wraps doReport. It turns any exception from it into a failed job,
 * and otherwise marks the job ready with CSV as its format. doReport opens a read-only database
 * context and two CSV writers. It writes the date range and report time to the data writer and the
 * table to the main writer, then pages through incidents BATCH_SIZE at a time until an empty batch
 * comes back.
 */
package com.albenex.pss.manager.model.reports.incidentmetadata;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Generates an Incidents Metadata report based on the requested date range.
 */
public class IncidentsMetadataReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();

    /**
     * The number of incidents to fetch at once. This is also how often to update the progress message
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Returns the same job it was given, with success or failure recorded on the job rather than
     * thrown, since any exception from doReport is caught and logged here.
     */
    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        session.progressChanged(null, "Initialising...");

        try {
            session.progressChanged(null, "Writing out report...");
            long timeStart = System.currentTimeMillis();
            doReport(job, reportDir, session, logic);
            long timeEnd = System.currentTimeMillis();
            LOG.info("REPORT COMPLETE IN %sms", (timeEnd - timeStart));

            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (Exception e) {
            LOG.error(e, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(e));
        }

        return job;
    }

    /**
     * The try block closes the three resources in reverse order, so the main writer is closed
     * first, then the data writer, then the database context.
     */
    private void doReport(ReportJob reportJob, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws IOException {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
             CSVWriter dataWriter = createCsvDataWriter(reportDir, reportJob);
             CSVWriter writer = createCsvWriter(reportDir, reportJob)) {

            List<CustomField> fields = ctxt.db.customFields.find(false, true, CustomFieldFamily.INCIDENT_ALL);
            // Derived fields get no column of their own; any derived value present in an
            // incident's field map therefore ends up in the catch-all column.
            fields.removeIf(CustomField::isDerived);

            // Write out the custom headings data.
            UiBundle.Accessor uiBundle = logic.getServerBundle();
            // A single row holding the start date, end date and generation time goes to the
            // separate data writer, not to the table.
            dataWriter.writeNext(new String[]{formatCsvDate(reportJob.getStartDate()),
                    formatCsvDate(reportJob.getEndDate()), uiBundle.formatTime(reportJob.getReportTime())});

            // Write out column headers
            List<String> columnHeaders = new ArrayList<>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataId));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportSignature));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataIncidentCreated));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataLastEdited));
            // This column order must match the order in which values are added for each incident
            // below, since both walk the same fields list.
            fields.forEach(cf -> columnHeaders.add(cf.getDisplayName()));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataOtherFields));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportIncidentsMetadataRecordedBy));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            IncidentFilter filter = new IncidentFilter();
            filter.creationStart = reportJob.getSystemStartDateTime();
            filter.creationEnd = reportJob.getSystemEndDateTime();

            // Running total used only for progress messages and logging.
            int processed = 0;

            // Each pass asks for up to BATCH_SIZE incidents, newest created first. The loop ends
            // only when a query returns nothing, so it relies on the filter's batch position
            // fields, set at the end of each pass, to move past rows already written.
            while (true) {
                List<IncidentSummary> incidents = ctxt.db.incidents.find(filter, BATCH_SIZE, null,
                        IncidentDao.IncidentOrder.MOST_RECENTLY_CREATED, true, null, true);
                if (incidents.isEmpty()) {
                    break;
                }

                for (IncidentSummary incident : incidents) {
                    // A copy is taken so that removing matched fields leaves the summary
                    // untouched, and whatever remains becomes the catch-all cell. For example,
                    // with configured fields a and b and an incident holding a, b and x, the a and
                    // b columns get their values and the catch-all cell is x=value. Because this
                    // is a HashMap, the order of several leftovers within the cell is not fixed.
                    Map<String, Variant> fieldMap = new HashMap<>(incident.fieldValues);
                    List<String> values = new ArrayList<>();

                    values.add(incident.id + "");
                    values.add(incident.signature);
                    values.add(formatCsvDateTime(incident.creationTimeStamp));
                    values.add(formatCsvDateTime(incident.editTimeStamp));
                    // A field the incident lacks makes remove return null, which variantToString
                    // turns into an empty cell.
                    fields.forEach(f -> values.add(variantToString(fieldMap.remove(f.getName()))));

                    String fieldText = "";
                    if (!fieldMap.isEmpty()) {
                        List<String> otherFields = new ArrayList<>();
                        fieldMap.forEach((name, value) -> otherFields.add(name + "=" + variantToString(value)));
                        fieldText = StringUtil.join(otherFields, "+");
                    }
                    values.add(fieldText);

                    // Operator usernames from the incident's clips are deduplicated and sorted, so
                    // clips by bob, amy and bob give amy+bob, and no clips give an empty cell.
                    fieldText = incident.clips.stream().map(c -> c.operatorUsername).distinct().sorted().collect(Collectors.joining("+"));
                    values.add(fieldText);

                    writer.writeNext(values.toArray(new String[0]));
                }

                // Flushing once per batch pushes that batch's rows out before the next query runs.
                writer.flush();
                processed += incidents.size();
                session.progressChanged(null, "Processed " + processed + " incidents...");
                LOG.info("Processed %s incidents...", processed);

                // The last row of the batch, the oldest created in it under this ordering, becomes
                // the continuation point for the next query.
                IncidentSummary last = incidents.get(incidents.size() - 1);
                filter.batchFetchLastId = last.id;
                filter.batchFetchLastValue = last.creationTimeStamp;
            }
        }
    }

    /**
     * Picks the first populated representation in a fixed order: non-empty text, then date, then
     * timestamp, then boolean. Empty text falls through to the later checks, and null input or a
     * variant with none of these gives an empty string.
     */
    private String variantToString(Variant value) {
        if (value == null) {
            return "";
        }

        if (StringUtil.isNotEmpty(value.getText())) {
            return value.getText();
        }

        if (value.getDate() != null) {
            return formatCsvDate(value.getDate());
        }

        if (value.getTimestamp() != null) {
            return formatCsvDateTime(value.getTimestamp());
        }

        if (value.getBool() != null) {
            return value.getBool().toString();
        }

        return "";
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        return 100000; // A reasonable value
    }
}
