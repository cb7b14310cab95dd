/*
 * Produces the devices report for a report job. It estimates memory from the device count and date
 * span. It then parses every configured device's audit log, writes the data as JSON and renders
 * HTML pages with FreeMarker. Parsing runs before the try block, so only writing and rendering
 * failures are caught and turned into a failed job; on success HTML is marked available and the
 * job ready. The pages are a summary, a device page and a log page per device, and a page per
 * operator, linked by breadcrumb trails.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import freemarker.template.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesReportHandler extends ReportHandler {
    private final static Log LOG = Log.makeLog();
    /**
     * Assumed bytes per device per day of report range.
     */
    private final static Double DEVICE_DAY_ESTIMATE = 2000.0;

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // 8.64E07 is milliseconds per day, so days keeps fractions. Example: 7 days and 10 devices
        // give 7 × 10 × 2000 = 140,000 bytes.
        double days = (job.getSystemEndDateTime().getTime() - job.getSystemStartDateTime().getTime()) / 8.64E07;
        // Uses the same ignored-event filter as the parser's query.
        long nDevices = logic.countDevicesWithReportAuditEntries(job.getSystemStartDateTime(),
                job.getSystemEndDateTime(), DeviceReportParser.IGNORED_EVENTS);
        double bytes = days * nDevices * DEVICE_DAY_ESTIMATE;
        LOG.info("getMaxBytesUsedEstimate: %s devices for %s days = %sbytes", nDevices, days, (long) bytes);
        return (long) bytes;
    }

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session,
            Logic logic) {
        session.progressChanged(null, "Initialising...");
        int total = 0;
        DeviceReport deviceReport;
        DevicesReport report = new DevicesReport(job.getSystemStartDateTime(), job.getSystemEndDateTime(),
                job.getVersion());
        session.progressChanged(null,
                "Date range " + job.getSystemStartDateTime() + "-" + job.getSystemEndDateTime());
        for (Device dev : logic.getConfiguredDevices()) {
            session.progressChanged(null, "Analysing device " + dev.getDisplayId() + "...");
            deviceReport = DeviceReportParser.create(job.getSystemStartDateTime(), job.getSystemEndDateTime(),
                    job.getVersion(), dev, logic);

            // The total is used only in the completion log line.
            total += deviceReport.getAuditEntries().size();
            report.addDeviceReport(deviceReport);
        }
        try {
            session.progressChanged(null, "Writing out report...");
            writeReportJson(report, reportDir);

            session.progressChanged(null, "Creating HTML report...");
            createHtmlReport(session, report, reportDir, job);
            LOG.info("Report complete with %s entries", total);

            job.setAvailableFormats(ReportJob.ReportFormat.HTML);
            job.reportReady();
        } catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }
        return job;
    }

    private void createHtmlReport(ReportThread.ReportSession session, DevicesReport report, ReportFileStore reportDir,
            ReportJob job) throws IOException {
        Template template;
        Map<String, Object> map;
        // Analysed before any page is rendered so the hide flags and operators report are ready;
        // the later getOperatorsReport call finds the analysed flag set and does not repeat the
        // work.
        report.analyse();

        ReportFileStore subFolder = reportDir.createSubdir("html");

        // Root breadcrumb; each page copies the list before adding to it, so pages never share a
        // trail.
        List<Crumb> crumbs = new ArrayList<Crumb>();
        crumbs.add(new Crumb("report.html", "Devices report"));
        template = getTemplate(getClass(), "devicesReport");

        map = new HashMap<String, Object>();
        map.put("DEVICES_REPORT", report);
        map.put("UTIL", FM_HELPER);
        map.put("TODAY", new Date());
        map.put("JOB", job);
        map.put("CRUMBS", crumbs);

        renderTemplate(template, map, subFolder.getUtf8Writer("report.html"));

        for (DeviceReport dr : report.getDeviceReports()) {
            session.progressChanged(null, "Creating HTML report: " + dr.getSlug() + "...");
            String path = "device_" + dr.getFilename() + ".html";
            List<Crumb> drCrumbs = new ArrayList<Crumb>(crumbs);
            drCrumbs.add(new Crumb(path, "Device " + dr.getSlug()));
            template = getTemplate(getClass(), "deviceReport");
            // A copy of the shared map, so per-device keys never reach the operator pages built
            // from the same base map.
            Map<String, Object> drMap = new HashMap<String, Object>(map);
            drMap.put("DEVICE_REPORT", dr);
            drMap.put("CRUMBS", drCrumbs);
            renderTemplate(template, drMap, subFolder.getUtf8Writer(path));

            path = "logs_" + dr.getFilename() + ".html";
            // The log page's trail extends the device page's, giving summary, device, log. CRUMBS
            // is put again because drCrumbs now refers to a new list, while DEVICE_REPORT stays
            // from the device page.
            drCrumbs = new ArrayList<Crumb>(drCrumbs);
            drCrumbs.add(new Crumb(path, "Log entries"));
            template = getTemplate(getClass(), "deviceLog");
            drMap.put("CRUMBS", drCrumbs);
            renderTemplate(template, drMap, subFolder.getUtf8Writer(path));
        }

        for (OperatorReport opr : report.getOperatorsReport().getOperatorReports()) {
            session.progressChanged(null, "Creating HTML report: " + opr.getOperatorName() + "...");
            // Operator pages are named by id, while the breadcrumb shows the operator's name.
            String path = "operator_" + opr.getOperatorId() + ".html";
            List<Crumb> drCrumbs = new ArrayList<Crumb>(crumbs);
            drCrumbs.add(new Crumb(path, "Operator " + opr.getOperatorName()));
            template = getTemplate(getClass(), "operatorReport");
            Map<String, Object> drMap = new HashMap<String, Object>(map);
            drMap.put("OPERATOR_REPORT", opr);
            drMap.put("CRUMBS", drCrumbs);
            renderTemplate(template, drMap, subFolder.getUtf8Writer(path));
        }

    }

}
