/*
 * Holds the data that one incident retention notification renders: the two period lengths in days,
 * the incidents falling in the short and long windows, the capacity, how many items were cut to
 * respect it, and a link to the incident search. It is a plain bean filled through its constructor
 * and read through getters, with a nested item type for each incident row. The two counts are
 * computed from the lists as they are at call time.
 */
package com.albenex.pss.manager.logic.notification.reports.incidentretention;

import java.io.Serializable;
import java.util.List;

public class IncidentRetentionNotification implements Serializable {
    private static final long serialVersionUID = 1886467295726395603L;

    private int shortPeriodDays;
    private int longPeriodDays;
    private List<IncidentRetentionNotificationItem> itemsShortPeriod;
    private List<IncidentRetentionNotificationItem> itemsLongPeriod;
    /**
     * Set by the generator to its capacity; the combined size of both lists does not exceed it.
     */
    private int maxVisible;
    /**
     * Number of items dropped from both lists together to fit maxVisible; zero when nothing was
     * cut.
     */
    private int trimmedItems;
    private String incidentsUrl;

    public IncidentRetentionNotification() {}

    public IncidentRetentionNotification(final int shortPeriodDays, final int longPeriodDays,
                                         final List<IncidentRetentionNotificationItem> itemsShortPeriod,
                                         final List<IncidentRetentionNotificationItem> itemsLongPeriod,
                                         final int maxVisible, final int trimmedItems, final String incidentsUrl) {
        this.shortPeriodDays = shortPeriodDays;
        this.longPeriodDays  = longPeriodDays;
        this.itemsShortPeriod = itemsShortPeriod;
        this.itemsLongPeriod = itemsLongPeriod;
        this.maxVisible      = maxVisible;
        this.trimmedItems    = trimmedItems;
        this.incidentsUrl = incidentsUrl;
    }

    public int getShortPeriodDays() {
        return shortPeriodDays;
    }

    public int getLongPeriodDays() {
        return longPeriodDays;
    }

    public List<IncidentRetentionNotificationItem> getItemsShortPeriod() {
        return itemsShortPeriod;
    }

    public List<IncidentRetentionNotificationItem> getItemsLongPeriod() {
        return itemsLongPeriod;
    }

    /**
     * Reflects the list after any trimming; with the no-argument constructor the list is null and
     * this call throws NullPointerException.
     */
    public int getShortPeriodCount() {
        return itemsShortPeriod.size();
    }

    public int getLongPeriodCount() {
        return itemsLongPeriod.size();
    }

    public int getMaxVisible() {
        return maxVisible;
    }

    public int getTrimmedItems() {
        return trimmedItems;
    }

    public String getIncidentsUrl() {
        return incidentsUrl;
    }

    /**
     * One incident row; the deletion time is an already formatted display string, and the url is a
     * full link built from the public base and the row's path.
     */
    public static class IncidentRetentionNotificationItem implements Serializable {
        private static final long serialVersionUID = 1886467295726395603L;

        private final String scheduledDeletionTime;
        private final String label;
        private final String ownerUsername;
        private final String url;

        public IncidentRetentionNotificationItem(final String scheduledDeletionTime, final String label, final String ownerUsername, final String url) {
            this.scheduledDeletionTime = scheduledDeletionTime;
            this.label = label;
            this.ownerUsername = ownerUsername;
            this.url = url;
        }

        public String getScheduledDeletionTime() {
            return scheduledDeletionTime;
        }

        public String getLabel() {
            return label;
        }

        public String getOwnerUsername() {
            return ownerUsername;
        }

        public String getUrl() {
            return url;
        }
    }
}
