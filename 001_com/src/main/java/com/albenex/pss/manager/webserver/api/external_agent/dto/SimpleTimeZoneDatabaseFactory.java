package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.TimeZoneUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Factory class for creating ADTOs for transferring timezone state for the PSS.
 */
public class SimpleTimeZoneDatabaseFactory {

    private static final Log LOG = Log.makeLog();

    /* Time zone names formatter (abbreviation) */
    private static final DateTimeFormatter ZONE_NAME_FORMATTER =
            new DateTimeFormatterBuilder().appendZoneText(TextStyle.SHORT_STANDALONE).toFormatter(TimeZoneUtil.TIME_ZONE_ABBREVIATION_LOCALE);

    /**
     * Helper method. Converts an instant into an Entry annotated with a specific time zone.
     *
     * @param zone Zone specifier
     * @param instant The input instant to process
     * @return An Entry
     */
    private static SimpleTimeZoneDatabaseAdto.Entry makeEntry(ZoneId zone, Instant instant) {
        SimpleTimeZoneDatabaseAdto.Entry entry = new SimpleTimeZoneDatabaseAdto.Entry();
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zone);
        entry.offset = zdt.getOffset().getTotalSeconds();
        // The formatter already uses this locale, so withLocale here has no effect on the output.
        DateTimeFormatter formatter = ZONE_NAME_FORMATTER.withLocale(TimeZoneUtil.TIME_ZONE_ABBREVIATION_LOCALE);
        String name = formatter.format(zdt);
        // When the locale has no abbreviation for the zone and falls back to a GMT offset string,
        // the English name is tried instead.
        if (name.startsWith("GMT-") || name.startsWith("GMT+")) {
            name = formatter.withLocale(Locale.ENGLISH).format(zdt);
        }
        entry.name = name;
        return entry;
    }

    /**
     * Helper method. Converts an instant into an Entry annotated with a specific time zone and global time interval.
     *
     * @param zone Zone specifier
     * @param start Start instant
     * @param end End instant
     * @return An entry
     */
    public static SimpleTimeZoneDatabaseAdto.Entry makeEntry(ZoneId zone, Instant start, Instant end) {
        SimpleTimeZoneDatabaseAdto.Entry entry = makeEntry(zone, start);
        entry.start = start.toEpochMilli();
        entry.end = end.toEpochMilli();
        return entry;
    }

    /**
     * Helper method. Logs a time zone database.
     *
     * @param id Time zone ID
     * @param db Time zone database
     */
    private static void log(String id, SimpleTimeZoneDatabaseAdto db) {
        LOG.info("%s : ", id);
        for (SimpleTimeZoneDatabaseAdto.Entry e : db.entries) {
            LOG.info("    %s", e);
        }
    }

    /**
     * Factory method. Creates a time zone simple database fragment covering up to 3 time spans starting from a reference time.
     *
     * @param zone Time zone specifier
     * @param now Reference time
     * @return A new time zone database fragment
     */
    public static SimpleTimeZoneDatabaseAdto create(ZoneId zone, Instant now) {
        SimpleTimeZoneDatabaseAdto db = new SimpleTimeZoneDatabaseAdto();
        db.entries = new ArrayList<>();
        // The first entry has no start or end and describes the offset in force at now.
        db.entries.add(makeEntry(zone, now));
        ZoneRules rules = zone.getRules();
        // Begins at the transition before now so that the first interval found contains now; a
        // zone with no transitions gives only the first entry.
        ZoneOffsetTransition offsetTrans = rules.previousTransition(now);
        // At most three intervals are added, each from one transition to the next.
        for (int i = 0; i < 3 && offsetTrans != null; i++) {
            Instant transition = offsetTrans.getInstant();
            offsetTrans = rules.nextTransition(transition);
            // The final open-ended period after the last transition is not added, because it has
            // no end instant.
            if (offsetTrans != null) {
                db.entries.add(makeEntry(zone, transition, offsetTrans.getInstant()));
            }
        }
        log(zone.getId(), db);
        return db;
    }

    /**
     * Factory method. Creates a time zone simple database for a date-time range in the system default time zone.
     *
     * @param startDateTime start date-time, inclusive
     * @param endDateTime end date-time, inclusive
     * @return A new time zone database fragment
     */
    public static SimpleTimeZoneDatabaseAdto create(LocalDateTime startDateTime, LocalDateTime endDateTime) {
        ZoneId zone = ZoneId.systemDefault();
        Instant startTime = startDateTime.atZone(zone).toInstant();
        Instant endTime = endDateTime.atZone(zone).toInstant();
        SimpleTimeZoneDatabaseAdto db = new SimpleTimeZoneDatabaseAdto();
        db.entries = new ArrayList<>();
        ZoneRules rules = zone.getRules();
        ZoneOffsetTransition currentTransition = rules.previousTransition(startTime);
        Instant now = startTime;
        // Intervals are added while their start is at or before endTime, so the last one may run
        // past endTime.
        while (currentTransition != null && !now.isAfter(endTime)) {
            final Instant transitionStart = currentTransition.getInstant();
            final ZoneOffsetTransition nextTransition = rules.nextTransition(transitionStart);
            // With no later transition, the interval is closed at endTime.
            final Instant nextTransitionStart = nextTransition == null ? endTime : nextTransition.getInstant();
            db.entries.add(makeEntry(zone, transitionStart, nextTransitionStart));
            currentTransition = nextTransition;
            now = nextTransitionStart;
        }
        // A fixed-offset zone has no transitions, so this falls back to a single entry covering
        // the whole requested range.
        if (db.entries.isEmpty()) {
            db.entries.add(makeEntry(zone, startTime, endTime));
        }
        return db;
    }

}
