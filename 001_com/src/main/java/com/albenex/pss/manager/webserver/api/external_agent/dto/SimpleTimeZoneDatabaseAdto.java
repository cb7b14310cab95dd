package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

/**
 * ADTO for transferring timezone state for the PSS.
 */
public class SimpleTimeZoneDatabaseAdto {

    public static class Entry {
        /**
         * The offset is total seconds, e.g. 3600 for UTC+01:00.
         */
        public int offset;       // Offset in seconds from UTC (positive = east of meridian)
        public Long start;       // Start of the interval, epoch milliseconds
        public Long end;         // End of the interval, epoch milliseconds
        public String name;      // Timezone name

        @Override
        public String toString() {
            // Null fields are left out of the text, so an entry with no interval prints only its
            // offset.
            return "{offset=" + offset + ((start == null) ? "" : (", start=" + start)) + ((end == null) ? "" : (", end=" + end)) + ((name == null) ? "" : (", name=" + name)) + "}";
        }
    }

    public List<Entry> entries;

}
