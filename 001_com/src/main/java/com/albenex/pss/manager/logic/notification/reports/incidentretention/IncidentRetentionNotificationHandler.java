/*
 * Builds incident retention notifications for each incident owner from a report job's CSV output.
 * The constructor derives the incident link base from the web server's public address and parses
 * the whole CSV at once. It splits rows into a short and a long period by their scheduled deletion
 * time and groups them by owner username. getDataForNotifications later maps those usernames to
 * database users and renders one notification per known user through
 * IncidentRetentionNotificationGenerator, taking the item cap and period lengths from the init
 * settings.
 */
package com.albenex.pss.manager.logic.notification.reports.incidentretention;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationException;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandler;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;

public class IncidentRetentionNotificationHandler implements ReportNotificationHandler {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final Template template;
    private final String publicUrlBase;
    /**
     * Keyed by owner username; each value holds exactly two lists, index 0 for the short period
     * and index 1 for the long period, as built by setupDataValue.
     */
    private final Map<String, List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>>> dataByUser;

    /**
     * All work that can fail on input happens here: a missing or invalid public URL, an unreadable
     * report file or malformed CSV surfaces as ReportNotificationException before any notification
     * is produced.
     */
    public IncidentRetentionNotificationHandler(Logic logic, ReportJob reportJob, Template template) throws ReportNotificationException {
        this.logic       = logic;
        this.template    = template;
        this.publicUrlBase = generatePublicUrlFormatter(logic.getSettings().get().getWebServerConfig());

        if (this.publicUrlBase == null) {
            throw new ReportNotificationException("Missing web server public URL for producing incident hyperlinks", null);
        }

        this.dataByUser  = parseReportToUserData(logic, reportJob, this.publicUrlBase);
    }

    @Override
    public boolean isReportForNotifications() {
        // True when at least one row was parsed, even if none of its owners later match a database
        // user.
        return !dataByUser.isEmpty();
    }

    @Override
    public Map<PssUserOrGroup, ReportNotificationTemplateFields> getDataForNotifications() {
        final HashMap<PssUserOrGroup, ReportNotificationTemplateFields> result = new HashMap<>();
        final Map<String, PssUserOrGroup> userLookup = getDbUsersByName();

        for (Map.Entry<String, List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>>> entry : dataByUser.entrySet()) {
            final PssUserOrGroup dbUser = userLookup.get(entry.getKey());
            if (dbUser == null) {
                continue;
            }

            final IncidentRetentionNotificationGenerator generator = new IncidentRetentionNotificationGenerator(logic.getInitSettings().getIncidentRetentionReportShortPeriodDays(),
                                                                                                                logic.getInitSettings().getIncidentRetentionReportLongPeriodDays(),
                                                                                                                logic.getInitSettings().getIncidentRetentionReportMaximumIncidents(),
                                                                                                                entry.getValue().get(0), entry.getValue().get(1),
                                                                                                                template);

            result.put(dbUser, generator.generate(this.publicUrlBase));
        }

        return result;
    }

    /**
     * Looks up every parsed username within one read-only context that the try-with-resources
     * closes; names not found are logged as a warning and left out of the map.
     */
    private Map<String, PssUserOrGroup> getDbUsersByName() {
        final HashMap<String, PssUserOrGroup> result = new HashMap<>();

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (String username : dataByUser.keySet()) {
                PssUserOrGroup dbUser = ctxt.db.pssUsers.findUserByName(username, false);

                if (dbUser != null) {
                    result.put(username, ctxt.db.pssUsers.findUserByName(username, false));
                } else {
                    LOG.warn("User '%s' from incident retention report is missing from database", username);
                }
            }
        }

        return result;
    }

    /**
     * Expects a header row, then rows of four columns: an ISO-8601 deletion instant, a label, the
     * owner username and a path appended to the incident base. The split into periods happens
     * once, at the first row later than the cutoff, so rows must be sorted by ascending time;
     * every row after that goes to the long list. Rows with fewer columns or an unparsable time
     * raise unchecked exceptions that are not converted here.
     */
    private static Map<String, List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>>> parseReportToUserData(Logic logic,
                                                                                                                                      ReportJob reportJob,
                                                                                                                                      final String publicUrlBase)
            throws ReportNotificationException {
        try {
            final ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemListShortPeriod = new ArrayList<>();
            final ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemListLongPeriod  = new ArrayList<>();

            // BOMInputStream strips a leading byte order mark before CSV parsing; the five
            // resources close in reverse order when the block exits, including on failure.
            try (LockedFileStoreDir reportDir = logic.getLockedFileStoreDir(reportJob);
                    InputStream inputStreamRaw = reportDir.file(reportJob.getFileBaseName() + ".csv").read();
                    BOMInputStream inputStream = BOMInputStream.builder().setInputStream(inputStreamRaw).get();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    CSVReader csvReader = new CSVReader(inputStreamReader)) {
 
                // skip the first row as it holds the header labels
                csvReader.readNext();

                // The cutoff is now plus the short period length. Example: with 7 days, a row due
                // in 3 days lands in the short list, and one due in 10 days switches it and all
                // further rows to the long list.
                final Instant shortPeriodCutoff = DateUtil.getInstantMs().plus(logic.getInitSettings().getIncidentRetentionReportShortPeriodDays(), ChronoUnit.DAYS);
                String[] rawRow = csvReader.readNext();
                boolean passedShortPeriod = false;
                ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemList = itemListShortPeriod;
                final UiBundle.Accessor uiBundle = logic.getServerBundle();

                while(rawRow != null) {
                    final Instant time = Instant.parse(rawRow[0]); // must be ISO_8601

                    if ( !passedShortPeriod && time.isAfter ( shortPeriodCutoff ) ) {
                        passedShortPeriod = true;
                        itemList = itemListLongPeriod;
                    }

                    // The time is formatted for display with the server's UI bundle, and the link
                    // is the public base followed by the row's fourth column.
                    itemList.add(new IncidentRetentionNotification.IncidentRetentionNotificationItem(uiBundle.formatLongDateTimeSecs(Date.from(time)),
                                                                                                     rawRow[1], rawRow[2], publicUrlBase + rawRow[3]));

                    rawRow = csvReader.readNext();
                }

            }

            // Regrouping by owner keeps each user's items in file order; a user with rows in only
            // one period still gets both lists, one of them empty.
            final HashMap<String, List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>>> result = new HashMap<>();

            for (IncidentRetentionNotification.IncidentRetentionNotificationItem item : itemListShortPeriod) {
                List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>> lists = result.computeIfAbsent(item.getOwnerUsername(), name -> setupDataValue());
                lists.get(0).add(item);
            }

            for (IncidentRetentionNotification.IncidentRetentionNotificationItem item : itemListLongPeriod) {
                List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>> lists = result.computeIfAbsent(item.getOwnerUsername(), name -> setupDataValue());
                lists.get(1).add(item);
            }

            return result;
        } catch (CsvValidationException cause) {
            throw new ReportNotificationException("Error processing input report, " + reportJob.getFileBaseName() + ".csv incorrect csv format", cause);
        } catch (IOException cause) {
            throw new ReportNotificationException("Error processing input report", cause);
        }
    }

    /**
     * Creates the two-slot value for dataByUser, with index 0 for the short period and index 1 for
     * the long period.
     */
    private static List<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>> setupDataValue() {
        final ArrayList<ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>> result = new ArrayList<>(2);

        for (int i = 0; i < 2; i++) {
            result.add(new ArrayList<IncidentRetentionNotification.IncidentRetentionNotificationItem>());
        }

        return result;
    }

    /**
     * Resolving the absolute path "/app/incidents/" against the configured URL replaces any path
     * it had while keeping its scheme, host and port. Returns null when the address or its URL is
     * absent or the URL cannot be parsed, and logs the last case; the constructor turns null into
     * an exception.
     */
    private String generatePublicUrlFormatter(final WebServerConfig webServerConfig) {
        final PublicAddressConfig publicAddress = webServerConfig.getWebPublicAddress();

        if (publicAddress == null) {
            return null;
        }

        final String url = publicAddress.getUrl();

        if (url == null) {
            return null;
        }

        try {
            return new URI(url).resolve("/app/incidents/").toString();
        } catch (URISyntaxException cause) {
            LOG.error(cause, "Unexpectedly failed to generate URI from web server public URL '%s'", url);
        }

        return null;
    }

}
