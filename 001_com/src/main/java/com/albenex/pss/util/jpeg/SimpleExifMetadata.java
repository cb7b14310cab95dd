package com.albenex.pss.util.jpeg;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.util.GeoLocation;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic mechanism for grabbing at the minimum of the EXIF information.
 */
public class SimpleExifMetadata implements ExifDataReceiver {

    private static final Log LOG = Log.makeLog();

    private static final DateTimeFormatter EXIF_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");

    public static final String ZONED_SUFFIX = "zoned";

    /** Time zones for times that have no offset */
    private final Map<Integer, ZoneOffset> timeZoneOffsets = new HashMap<>();

    /** Times in the EXIF without an offset recorded */
    private final Map<Integer, LocalDateTime> times = new HashMap<>();

    /** The orientation of the JPEG */
    private Integer orientation;

    /** North-South */
    private int latSgn;

    /** East-West */
    private int lngSgn;

    private double lat;

    private double lng;

    private Map<String, Object> data;

    public Date getStartTime() {
        Date dt = getTimeFromTag(ExifTags.TAG_DATE_TIME_ORIGINAL); // DateTimeOriginal
        if (dt == null) {
            dt = getTimeFromTag(ExifTags.TAG_MODIFY_DATE); // DateTime
        }
        if (dt == null) {
            dt = getTimeFromTag(ExifTags.TAG_DATE_TIME_DIGITIZED); // DateTimeDigitized
        }
        return dt;
    }

    /**
     * Get the best time based on the given tag, if possible.
     *
     * @param tagId the tag
     * @return the time if possible or null otherwise
     */
    private Date getTimeFromTag(int tagId) {
        LocalDateTime ldt = times.get(tagId);
        if (ldt == null) {
            return null;
        }

        // Pick ZoneId only if we had an offset for any time
        ZoneId zid = timeZoneOffsets.isEmpty() ? null : timeZoneOffsets.get(tagId);
        if (zid == null) {
            // Without an offset for this tag, use the system default zone
            zid = ZoneId.systemDefault();
        }

        return Date.from(instantAtZone(ldt, zid));
    }

    public GeoLocation getLocation() {
        if (latSgn == 0 || lngSgn == 0) {
            return null;
        }

        return new GeoLocation(latSgn * lat, lngSgn * lng);
    }

    public SimpleTransformMatrix getTransform() {
        return ExifDataReceiver.orientationToTransform(orientation);
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public void processExifIntsTag(int tagId, long[] values) {
        switch (tagId) {
            case ExifTags.TAG_ORIENTATION: // Orientation
                // Only the first value is kept; an empty array would throw here and again below.
                this.orientation = (int) values[0];
                break;
            // Values are taken as whole hours, the first for DateTimeOriginal and the second for
            // DateTime.
            case ExifTags.TAG_TIMEZONE_OFFSET: // TimeZoneOffset
                if (values.length >= 1) {
                    applyOffsetToTimestamp(ExifTags.TAG_DATE_TIME_ORIGINAL, ZoneOffset.ofHours((int) values[0]));
                }
                if (values.length >= 2) {
                    applyOffsetToTimestamp(ExifTags.TAG_MODIFY_DATE, ZoneOffset.ofHours((int) values[1]));
                }
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(values[0]);
        if (values.length > 1) {
            for (int i = 1; i < values.length; i++) {
                sb.append(", ").append(values[i]);
            }
        }

        addToData(tagId, sb.toString());
    }

    @Override
    public void processExifStringTag(int tagId, String value) {

        Instant instant = null;

        switch (tagId) {
            case ExifTags.TAG_MODIFY_DATE: // DateTime
            case ExifTags.TAG_DATE_TIME_ORIGINAL: // DateTimeOriginal
            case ExifTags.TAG_DATE_TIME_DIGITIZED: // DateTimeDigitized
                try {
                    // We want UTC time so need to know the offset
                    LocalDateTime ldt = LocalDateTime.parse(value, EXIF_DATE_TIME_FORMAT);
                    // The local time is kept so an offset tag arriving later can still produce a
                    // zoned instant.
                    times.put(tagId, ldt);

                    // If we had an offset we use it, otherwise the system default
                    ZoneOffset zoneOffset = timeZoneOffsets.get(tagId);
                    // The zoned key is written either way, so tag order does not decide whether it
                    // exists; an offset arriving later overwrites it.
                    if (zoneOffset != null) {
                        addToData(tagId, ldt, zoneOffset);
                    } else {
                        addToData(makeExifKey(tagId, ZONED_SUFFIX), systemDefaultTimeToVariant(ldt));
                    }
                    // The plain key always holds the time read in the system default zone,
                    // whatever offset is known.
                    instant = systemDefaultTimeToVariant(ldt);
                } catch (Throwable e) {
                    LOG.error(e, "Cannot parse EXIF date time %s for tag %04x", value, tagId);
                }
                break;

            case ExifTags.TAG_OFFSET_TIME_DATETIME: // OffsetTime
                try {
                    applyOffsetToTimestamp(ExifTags.TAG_MODIFY_DATE, value);
                } catch (Throwable e) {
                    LOG.error(e, "Problem parsing timezone %s for tag %04x", value, tagId);
                }
                break;

            case ExifTags.TAG_OFFSET_TIME_ORIGINAL: // OffsetTimeOriginal
                try {
                    applyOffsetToTimestamp(ExifTags.TAG_DATE_TIME_ORIGINAL, value);
                } catch (Throwable e) {
                    LOG.error(e, "Problem parsing timezone %s for tag %04x", value, tagId);
                }
                break;

            case ExifTags.TAG_OFFSET_TIME_DIGITIZED: // OffsetTimeDigitized
                try {
                   applyOffsetToTimestamp(ExifTags.TAG_DATE_TIME_DIGITIZED, value);
                } catch (Throwable e) {
                    LOG.error(e, "Problem parsing timezone %s for tag %04x", value, tagId);
                }
                break;

            case ExifTags.TAG_GPS_LATITUDE_NS: // GPS latitude reference
                // Any reference other than "N" or "E" means negative; a sign of zero means the
                // reference was never seen and hides the location.
                this.latSgn = StringUtil.areEqual("N", value) ? 1 : -1;
                break;
            case ExifTags.TAG_GPS_LONGITUDE_WE: // GPS longitude reference
                this.lngSgn = StringUtil.areEqual("E", value) ? 1 : -1;
                break;
        }

        if (instant == null) {
            addToData(tagId, value);
        } else {
            addToData(tagId, instant);
        }
    }

    private Instant systemDefaultTimeToVariant(LocalDateTime ldt) {
        return instantAtZone(ldt, ZoneId.systemDefault());
    }

    /**
     * Add the given date time to the data map with the given offset.
     *
     * @param tagId the tag id
     * @param ldt the date time
     * @param zoneOffset the offset from UTC or the time zone
     */
    private void addToData(int tagId, LocalDateTime ldt, ZoneOffset zoneOffset) {
        addToData(makeExifKey(tagId, ZONED_SUFFIX), ldt.atOffset(zoneOffset).toInstant());
    }

    private Instant instantAtZone(LocalDateTime ldt, ZoneId zoneId) {
        return ZonedDateTime.of(ldt, zoneId).toInstant();
    }

    /**
     * Apply the given zone offset to the stored time with the given id.
     *
     * @param tagId the tag id
     * @param zoneOffset an offset
     */
    void applyOffsetToTimestamp(int tagId, ZoneOffset zoneOffset) {
        timeZoneOffsets.put(tagId, zoneOffset);
        LocalDateTime dateTime = times.get(tagId);
        if (dateTime != null) {
            addToData(tagId, dateTime, zoneOffset);
        }
    }

    /**
     * Apply the given zone offset to the stored time with the given id.
     *
     * @param tagId the tag id
     * @param offsetValue a representation of an offset
     */
    void applyOffsetToTimestamp(int tagId, String offsetValue) {
        // Accepts forms such as "+01:00"; an unparsable value throws to the caller, which logs it.
        ZoneOffset zoneOffset = ZoneOffset.of(offsetValue);
        applyOffsetToTimestamp(tagId, zoneOffset);
    }

    @Override
    public void processExifRationalsTag(int tagId, long[] nums, long[] denoms) {
        switch (tagId) {
            case ExifTags.TAG_GPS_LATITUDE: // GPS latitude
                lat = degMinSecToDouble(nums, denoms);
                break;
            case ExifTags.TAG_GPS_LONGITUDE: // GPS longitude
                this.lng = degMinSecToDouble(nums, denoms);
                break;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nums.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(nums[i]).append("/").append(denoms[i]);
        }

        addToData(tagId, sb.toString());
    }

    /**
     * Convert a degree/min/sec into a double floating point representation.
     *
     * @param nums the numerators of each degree/min and sec value
     * @param denoms the denominators of each degree/min and sec value
     * @return the coordinate in full degrees
     */
    private double degMinSecToDouble(long[] nums, long[] denoms) {

        double result = 0;

        // Degrees
        if (nums.length > 0) {
            // Degrees, minutes and seconds are summed, e.g. 51/1, 30/1, 36/1 gives 51 + 0.5 + 0.01
            // = 51.51.
            result += ((double) nums[0]) / denoms[0];
        }

        // Minutes to decimal places
        if (nums.length > 1) {
            result += nums[1] / (denoms[1] * 60.0);
        }

        // Seconds to a decimal place
        if (nums.length > 2) {
            result += nums[2] / (denoms[2] * 60.0 * 60.0);
        }

        return result;
    }

    @Override
    public void processExifThumbnail(long fileOffset, ByteBuffer thumbnail) {
        // Thumbnails are not kept
    }

    private void addToData(int tagId, String value) {
        addToData(makeExifKey(tagId), value);
    }

    private void addToData(int tagId, Instant value) {
        addToData(makeExifKey(tagId), value);
    }

    private void addToData(String tag, String value) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(tag, value);
    }

    private void addToData(String tag, Instant value) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(tag, value);
    }

    static String makeExifKey(int tagId) {
        return makeExifKey(tagId, null);
    }

    /**
     * Make a key to be used for EXIF, which can be used anywhere.
     *
     * @param tagId the EXIF tag id
     * @param suffix optional suffix for the key base name
     * @return the key in form like `exif.0110`
     */
    static String makeExifKey(int tagId, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append("exif");

        // Bits 16 and 17 mark the tag space, so GPS tag 0x10002 becomes "exif.gps.0002"; with a
        // suffix, "exif.gps.zoned.0002".
        switch (tagId & ExifTags.TAG_ID_SPACE_MASK) {
            case ExifTags.TAG_ID_SPACE_GPS:
                sb.append(".gps");
                break;
            case ExifTags.TAG_ID_SPACE_NIKON:
                sb.append(".nikon");
                break;
        }

        String tagHex = String.format("%04X", tagId & 0xffff);
        sb.append('.');
        if (suffix != null) {
            sb.append(suffix).append('.');
        }
        sb.append(tagHex);
        return sb.toString();
    }
}
