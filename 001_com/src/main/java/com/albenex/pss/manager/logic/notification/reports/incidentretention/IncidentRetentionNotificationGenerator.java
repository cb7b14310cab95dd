/*
 * Turns one user's short-period and long-period incident lists into rendered notification text.
 * The constructor trims the lists in place so that their combined size fits the capacity, giving
 * the short period priority, and records how many items were dropped. generate then wraps the
 * trimmed lists and counts in an IncidentRetentionNotification and runs the FreeMarker template
 * over it.
 */
package com.albenex.pss.manager.logic.notification.reports.incidentretention;

import com.albenex.pss.manager.logic.notification.reports.ReportNotificationException;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.model.reports.ReportType;

import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentRetentionNotificationGenerator {
    private final int shortPeriodDays;
    private final int longPeriodDays;
    private final List<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemsShortPeriod;
    private final List<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemsLongPeriod;
    private final Template template;
    private final int capacity;
    /**
     * Total number of items removed across both lists, computed once in the constructor.
     */
    final int trimmedItems;

    /**
     * The given lists must be mutable, because trimming clears their tails and the caller's lists
     * shrink too; items keep their original order and only the last ones are dropped.
     */
    public IncidentRetentionNotificationGenerator(final int shortPeriodDays, final int longPeriodDays, final int capacity,
                                                  final List<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemsShortPeriod,
                                                  final List<IncidentRetentionNotification.IncidentRetentionNotificationItem> itemsLongPeriod,
                                                  final Template template) {
        this.shortPeriodDays = shortPeriodDays;
        this.longPeriodDays  = longPeriodDays;
        this.itemsShortPeriod = itemsShortPeriod;
        this.itemsLongPeriod = itemsLongPeriod;
        this.template        = template;
        this.capacity        = capacity;

        int itemsShortPeriodSize = itemsShortPeriod.size();
        int itemsLongPeriodSize  = itemsLongPeriod.size();

        // Example: capacity 10 with 12 short and 5 long items gives trimmedShortItems 2 and
        // trimmedItems 7; the short list keeps its first 10 and the long list is emptied.
        if (capacity < itemsShortPeriodSize) { // the short period spills over the maximum capacity, the long period is not even considered
            final int trimmedShortItems = itemsShortPeriodSize - capacity;
            this.trimmedItems = itemsLongPeriodSize + trimmedShortItems;

            itemsShortPeriod.subList(itemsShortPeriodSize - trimmedShortItems, itemsShortPeriodSize).clear();
            itemsLongPeriod.clear();
        } else if (capacity < itemsShortPeriodSize + itemsLongPeriodSize) { // the short period can fit in full but the long period needs some trimming
            final int trimmedLongItems = itemsLongPeriodSize - (capacity - itemsShortPeriodSize);
            this.trimmedItems = itemsShortPeriodSize + itemsLongPeriodSize - capacity;

            itemsLongPeriod.subList(itemsLongPeriodSize - trimmedLongItems, itemsLongPeriodSize).clear();
        } else { // the entire set can fit within the capacity (no trimming)
            this.trimmedItems = 0;
        }
    }

    /**
     * The template sees the data under the single key INCIDENT_RETENTION_NOTIFICATION; any
     * rendering exception becomes a ReportNotificationException, and no partial output is
     * returned.
     */
    public ReportNotificationTemplateFields generate(String publicUrlBase) throws ReportNotificationException {
        final IncidentRetentionNotification notificationData = buildReportData(publicUrlBase);

        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("INCIDENT_RETENTION_NOTIFICATION", notificationData);

        final StringWriter stringWriter = new StringWriter();

        try {
            template.process(map, stringWriter);
        } catch (Exception cause) {
            throw new ReportNotificationException("Failed to render notification HTML", cause);
        }

        return new ReportNotificationTemplateFields(ReportType.INCIDENT_RETENTION, stringWriter.toString());
    }

    /**
     * The incidents link is the given base with "/search" appended, and maxVisible is set to the
     * capacity.
     */
    private IncidentRetentionNotification buildReportData(String publicUrlBase) {
        return new IncidentRetentionNotification(this.shortPeriodDays, this.longPeriodDays,
                                                 itemsShortPeriod, itemsLongPeriod,
                                                 this.capacity, trimmedItems,
                                                 publicUrlBase + "/search");
    }
}
