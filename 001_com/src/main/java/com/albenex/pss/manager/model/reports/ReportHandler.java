/*
 * Shared base for report generators: subclasses implement createReport and a size estimate, and
 * reuse the helpers here. These helpers load and render FreeMarker templates, open CSV and JSON
 * outputs in a ReportFileStore, and format dates, durations and numbers for CSV cells. One static
 * FreeMarker configuration serves all handlers and loads templates from the classpath root.
 * FmHelper is exposed as a constant so templates can call its min, max and hour or minute
 * formatting methods.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.devices.DevicesReportHandler;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ReportDateFormatter;
import com.albenex.pss.util.json.Transport;
import com.opencsv.CSVWriter;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class ReportHandler {
    private static final Log LOG = Log.makeLog();

    /**
     * Built once in the static block and shared by every subclass; with square-bracket tag syntax,
     * templates must use [#...] directives rather than <#...>.
     */
    protected static Configuration config;

    static {
        config = new Configuration(FmLayout.FREEMARKER_VERSION);
        config.setClassForTemplateLoading(DevicesReportHandler.class, "/");
        config.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        config.setURLEscapingCharset("UTF-8");
    }

    public static final FmHelper FM_HELPER = new FmHelper();

    public static class FmHelper {
        public double min(double a, double b) {
            return Math.min(a, b);
        }

        public double max(double a, double b) {
            return Math.max(a, b);
        }

        /**
         * Formats a signed number of hours as hh:mm, truncating leftover minutes: -1.5 gives
         * -01:30, and 2.999 gives 02:59 because 0.999 * 60 = 59.94 is cut to 59.
         */
        public String hourPeriod(double numHours) {
            String sgn = numHours < 0 ? "-" : "";
            numHours = Math.abs(numHours);
            long hours = (long)numHours;
            numHours -= (double)hours;
            int mins = (int)(numHours * 60.0);
            return String.format("%s%02d:%02d", sgn, hours, mins);
        }

        /**
         * Converts to hours first, so 90 minutes becomes 1.5 hours and prints as 01:30.
         */
        public String minPeriod(double numMins) {
            return hourPeriod(numMins / 60.0);
        }
    }

    public abstract ReportJob createReport(ReportJob reportJob, ReportFileStore reportDir,
                                           ReportThread.ReportSession session, Logic logic);

    public abstract long getMaxBytesUsedEstimate(ReportJob reportJob, ReportThread.ReportSession session,
                                                 Logic logic);

    /**
     * Looks the template up in the folder of the given class's package: package a.b with name
     * summary resolves to /a/b/summary.ftl. A load failure is logged with the resolved path and
     * the IOException is rethrown.
     */
    protected Template getTemplate(Class<?> pkgRef, String templateName) throws IOException {
        templateName = "/" + pkgRef.getPackage().getName().replace('.', '/') + "/" + templateName
            + ".ftl";
        try {
            return config.getTemplate(templateName);
        }
        catch (IOException iox) {
            LOG.error("Cannot load template '%s': %s", templateName, iox.getMessage());
            throw iox;
        }
    }

    /**
     * Adds the brand keys into the caller's map, overwriting any existing keys with those names,
     * and then renders. The writer is closed in every case, so callers must not use it afterwards,
     * and template errors reach the caller as IOException.
     */
    protected void renderTemplate(Template t, Map<String, Object> dataModel, Writer writer)
        throws IOException {
        dataModel.put("brandCompanyShort", Brand.getCompanyShort());
        dataModel.put("brandCompanyUrl", Brand.getCompanyUrl());
        try {
            t.process(dataModel, writer);
        }
        catch (TemplateException e) {
            LOG.error(e, "Error processing template.");
            throw new IOException(e);
        }
        finally {
            writer.close();
        }
    }

    protected String getReportBaseFileName(ReportJob reportJob) {
        return reportJob.getFileBaseName();
    }

    private static final char BOM = '\uFEFF';

    public CSVWriter createCsvWriter(ReportFileStore reportDir, ReportJob reportJob)
        throws IOException {
        return createCsvWriter(reportDir, getReportBaseFileName(reportJob) + ".csv");
    }

    public CSVWriter createCsvDataWriter(ReportFileStore reportDir, ReportJob reportJob)
        throws IOException {
        return createCsvWriter(reportDir, getReportBaseFileName(reportJob) + "-metadata.txt");
    }

    /**
     * The optional byte order mark is written before any CSV data. Rows use comma separators, a
     * double quote as both quote and escape character, and CRLF line ends. The caller must close
     * the returned writer so the buffer is flushed.
     */
    protected CSVWriter createCsvWriter(ReportFileStore reportDir, String dataFileName)
        throws IOException {
        BufferedWriter out = new BufferedWriter(reportDir.getUtf8Writer(dataFileName));
        if (reportDir.getUseUtf8Bom()) {
            out.write(BOM);
        }
        return new CSVWriter(out, ',', '"', '"', "\r\n");
    }

    /**
     * Each of these formatters turns null into an empty cell rather than passing it to
     * ReportDateFormatter.
     */
    protected String formatCsvDate(LocalDate d) {
        if (d == null) {
            return "";
        }
        return ReportDateFormatter.formatDate(d);
    }

    protected String formatCsvTime(Date dt) {
        if (dt == null) {
            return "";
        }
        return ReportDateFormatter.formatTime(dt);
    }

    protected String formatCsvDateTime(Date dt) {
        if (dt == null) {
            return "";
        }
        return ReportDateFormatter.formatDateTime(dt);
    }

    protected String formatCsvDateTime(Instant i) {
        if (i == null) {
            return "";
        }
        return ReportDateFormatter.formatDateTime(i);
    }

    private static final long TICK_TO_SECOND = 90000L;

    /**
     * Divides the count by 90000 to get seconds, then builds h:mm:ss, appending each part only
     * when it is nonzero and leaving hours unpadded. A count worth 3725 seconds gives 1:02:05, and
     * a nonzero count below 90000 gives an empty string.
     */
    public String getLengthAsString(long l) {
        if (l == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        long diff = l / TICK_TO_SECOND;
        long secs = TimeUnit.SECONDS.toHours(diff);
        if (secs > 0) {
            sb.append(secs).append(":");
            diff -= TimeUnit.HOURS.toSeconds(secs);
        }
        secs = TimeUnit.SECONDS.toMinutes(diff);
        if (secs > 0) {
            sb.append(String.format("%02d", secs)).append(":");
            diff -= TimeUnit.MINUTES.toSeconds(secs);
        }
        secs = TimeUnit.SECONDS.toSeconds(diff);
        if (secs > 0) {
            sb.append(String.format("%02d", secs));
        }
        return sb.toString().trim();
    }

    protected void writeReportJson(Report report, ReportFileStore reportDir)
        throws Transport.TransportException, IOException {
        // Always writes to report.json in the store; try-with-resources closes the stream even if
        // packing throws.
        try (BufferedWriter out = new BufferedWriter(reportDir.getUtf8Writer("report.json"))) {
            Transport t = new Transport();
            t.pack(out, report, null, true, Transport.VERSION);
        }
    }

    protected String formatDecimal2dp(double n) {
        return String.format("%.2f", n);
    }

    /**
     * Divides by the caller's divisor, so 1536 with a divisor of 1024 gives 1.50; the decimal mark
     * follows the default locale.
     */
    public String getBytesAsString(long l, double divisor) {
        return String.format("%.2f", l / divisor);
    }
}
