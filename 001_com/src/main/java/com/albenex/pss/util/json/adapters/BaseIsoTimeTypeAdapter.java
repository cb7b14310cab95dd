package com.albenex.pss.util.json.adapters;

import com.albenex.pss.util.DateUtil;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Base of the adapters that write times as ISO-8601 text in UTC.
 */
public abstract class BaseIsoTimeTypeAdapter<T> extends TypeAdapter<T> {

    /** e.g. 2024-03-05T10:15:30.123Z */
    protected static final DateTimeFormatter ISO_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    /** e.g. 2024-03-05T10:15:30Z */
    protected static final DateTimeFormatter ISO_TIMESTAMP_SECS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX").withZone(ZoneOffset.UTC);

    /**
     * Reads ISO-8601 text; a time without an offset, or a date alone, is taken as UTC.
     */
    protected static Date parseDate(String text) {
        // UTC is only the zone for text that gives no offset of its own.
        Instant instant = DateUtil.parseDateTime(text, ZoneOffset.UTC);
        if (instant == null) {
            // Failing here keeps a bad time from reading as a null Date.
            throw new JsonSyntaxException("Not an ISO-8601 time: " + text);
        }
        // Date.from throws IllegalArgumentException for an instant beyond Date's range.
        return Date.from(instant);
    }
}
