/*
 * Builds the fleet battery health CSV report. createReport calls write, which first writes a
 * metadata file with the report name, date range and generation time. It then takes every device
 * that passes the helper's inclusion filter, sorts them by serial number and turns each into a row
 * through the analysis helper. Rows with a zero count are dropped and the rest go under localized
 * headers. The battery-hours and minimum-count thresholds come from init settings and are passed
 * to every row calculation. getMaxBytesUsedEstimate counts devices with the same inclusion filter
 * to size the output.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;

/**
 *
 * Report handler for the Fleet Battery Health Indicator. Purpose is use
 * historic information to provide an indicator as to the health of each of the
 * devices in the fleet.
 * 
 * Note: This is a basic version of this report that creates a CSV.
 */
public class FleetBatteryHealthReportHandler extends ReportHandler {
    private static final Log   LOG                         = Log.makeLog();

    /**
     * Fixed byte allowance for the metadata and header lines, added once per estimate.
     */
    private static final int   ESTIMATED_BYTES_FOR_HEADER        = 600 + 176;
    /**
     * Byte allowance per included device; rows with no events are dropped only while writing, so
     * the estimate still counts every included device.
     */
    private static final int   ALLOCATED_BYTES_PER_DEVICE_ENTRY  =  40;

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        session.progressChanged(null, "Initialising...");

        // Any Throwable, runtime errors included, is logged and turned into reportFailed with its
        // message; the job is returned on both paths.
        try {
            session.progressChanged(null, "Writing out report...");
            write(job, reportDir, logic);
            // Formats are set only when writing succeeded, and before the job is marked ready.
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        }
        catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }

    private void write(ReportJob job, ReportFileStore reportDir, Logic logic) throws IOException {
        long start = System.currentTimeMillis();
        UiBundle.Accessor uiBundle = logic.getServerBundle();

        // Metadata is written through its own writer before the data file is opened, so an
        // IOException here means the data file is never written.
        writeMetadata(job, reportDir, uiBundle);

        // The hours setting becomes a Duration so the row calculation can compare it with time
        // spans directly.
        final Duration batteryLifeThreshold  = Duration.of(logic.getInitSettings().getFleetBatteryHoursThresholdForUnexpectedShutdown()
                                                         , ChronoUnit.HOURS
                                                          );
        final int    minCountThreshold       = logic.getInitSettings().getFleetBatteryMinLowShutdownEventCountThreshold();
        List<DeviceController> allDevices = logic.deviceLogic().getAllDevices();

        // Try-with-resources closes the writer even when a row calculation throws partway through
        // the stream.
        try (CSVWriter writer = createCsvWriter(reportDir, job)) {
            writer.writeNext(headers(uiBundle));
            // Filtering comes before sorting and analysis, so excluded devices are never analysed;
            // the hasEvents filter runs after calculateRow, so included devices are analysed even
            // if their row is then dropped.
            allDevices.stream()
                      .filter(FleetBatteryHealthReportAnalysisHelper::shouldIncludeInReport)
                      .sorted( Comparator.comparing( d -> d.getDevice().getSerialNumber() ) )
                      .map(    controller -> FleetBatteryHealthReportAnalysisHelper.calculateRow( controller
                                                                                                , logic
                                                                                                , batteryLifeThreshold
                                                                                                , minCountThreshold
                                                                                                , job.getSystemStartDateTime()
                                                                                                , job.getSystemEndDateTime()
                                                                                                 )
                               )
                      .filter( FleetBatteryHealthReportRow::hasEvents)
                      .map( FleetBatteryHealthReportRow::toArray )
                      .forEach( writer::writeNext );
        }

        // Integer division truncates: a 1999 ms run logs as 1s.
        LOG.info("Fleet Battery Health Indicator report completed in %ss",(System.currentTimeMillis() - start)/1000);
    }

    /**
     * Create the headers for the CSV file
     */
    private String[] headers(UiBundle.Accessor uiBundle) {
        // Column order must match FleetBatteryHealthReportRow.toArray: serial, name, id, location,
        // sub-location, count.
        return new String[] { uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceSerial)
                            , uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceName)
                            , uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceId)
                            , uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceLastLocation)
                            , uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceLastSubLocation)
                            , uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceShutdownCount)
                            };
    }

    private void writeMetadata(ReportJob job, ReportFileStore reportDir, UiBundle.Accessor uiBundle) throws IOException {
        LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
        LocalDate endDate   = DateUtil.toServerLocalDate(job.getSystemEndDateTime());

        try (CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
                dataWriter.writeNext(new String[] {
                        uiBundle.getString(UiBundle.Key.FleetBatteryHealthReportName)
                });

                dataWriter.writeNext(new String[] {
                        uiBundle.getString(UiBundle.Key.FleetBatteryHealthStartDate) + ":",
                        formatCsvDate(startDate) });

                // The day count is inclusive: start 1 March and end 3 March gives until() = 2,
                // plus 1 = 3 days; equal dates give 1 day.
                dataWriter.writeNext(new String[] {
                        uiBundle.getString(UiBundle.Key.FleetBatteryHealthEndDate) + ":",
                        formatCsvDate(endDate),
                        "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " days)" });

                dataWriter.writeNext(new String[] {
                        uiBundle.getString(UiBundle.Key.FleetBatteryHealthReportTime) + ":",
                        uiBundle.formatTime(job.getReportTime()) });
            }
        }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        long devicesCount = logic.deviceLogic().getAllDevices().stream()
                .filter( FleetBatteryHealthReportAnalysisHelper::shouldIncludeInReport)
                .count();

        // For example, 10 included devices give 776 + 10 × 40 = 1176 bytes.
        return ESTIMATED_BYTES_FOR_HEADER + (devicesCount * ALLOCATED_BYTES_PER_DEVICE_ENTRY);

    }
}
