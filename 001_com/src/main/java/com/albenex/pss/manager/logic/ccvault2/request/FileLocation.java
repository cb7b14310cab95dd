/*
 * A location point with a timestamp and the source of that timestamp, built either from raw
 * coordinates or from a geo fix entry.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

import com.albenex.pss.manager.logic.ccvault.LocationBase;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.util.NumberUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class FileLocation extends LocationBase {

    public String time;
    
    public TimeSource timeSource;

    public FileLocation(final double lat, final double lng, final Instant time, final TimeSource timeSource) {
        super(lat, lng);
        // Truncating to milliseconds drops any smaller units, so the ISO-8601 text has either no
        // fraction or three fraction digits.
        this.time = time.truncatedTo(ChronoUnit.MILLIS).toString();
        this.timeSource = timeSource;
    }

    public FileLocation(final GeoFixEntry geoFixEntry, final TimeSource timeSource) {
        this(geoFixEntry.getFix().getLat(), geoFixEntry.getFix().getLng(), geoFixEntry.getTimeStamp().toInstant(), timeSource);

        final Double bearing = geoFixEntry.getFix().getBearingOrNull();
        if (bearing != null) {
            // Heading is set only when the fix reports a bearing; the bearing passes through
            // NumberUtil.wrap with bounds -180 and 180.
            this.heading = NumberUtil.wrap(bearing, -180.0, 180.0);
        }
    }
}
