package com.albenex.pss.manager.logic.timezone;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The time zones the server offers, the system time zone setting, and the time zone tables that
 * devices are given: for a zone, its UTC offset and abbreviation now and over its next changes.
 */
public class TimeZoneLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /** The setting that holds the system time zone; absent means the platform's zone. */
    static final String SYSTEM_TIME_ZONE_SETTING = "system.timezone";

    /** A table is built again once it is this old, so its window follows the clock. */
    static final Duration TABLE_MAX_AGE = Duration.ofDays(1);

    /**
     * Only ids under these regions match, so aliases such as "US/Eastern", "GMT+1" or "Etc/GMT-5"
     * are left out; the tail allows nested names like "America/Argentina/Buenos_Aires".
     */
    private static final Pattern REGION_ZONE = Pattern.compile(
        "(Africa|America|Antarctica|Arctic|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z0-9_+\\-/]+");

    /**
     * Every zone that can be chosen: the region based zones of the time zone database (such as
     * "Europe/London"), and UTC, in name order.
     */
    public static final String[] timeZones = computeTimeZones();

    /**
     * Must stay below timeZones: static fields start in text order, and above it timeZones would
     * still be null here.
     */
    private static final Set<String> TIME_ZONE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(timeZones)));

    private static class CachedTable {
        final Instant created;
        final SimpleTimeZoneDatabaseAdto table;

        CachedTable(Instant created, SimpleTimeZoneDatabaseAdto table) {
            this.created = created;
            this.table = table;
        }
    }

    /**
     * Keyed by resolved zone id. Two callers may both rebuild the same stale table; the last put
     * wins, and either table serves.
     */
    private final Map<String, CachedTable> tables = new ConcurrentHashMap<>();

    public TimeZoneLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    private static String[] computeTimeZones() {
        List<String> zones = new ArrayList<>();
        for (String id : ZoneId.getAvailableZoneIds()) {
            if (REGION_ZONE.matcher(id).matches()) {
                zones.add(id);
            }
        }
        // Added by hand because the pattern leaves it out; the sort then places it among the
        // region names.
        zones.add("UTC");
        Collections.sort(zones);
        return zones.toArray(new String[0]);
    }

    /**
     * True for a zone of {@link #timeZones}.
     */
    public static boolean isValidTimeZone(String timeZone) {
        return timeZone != null && TIME_ZONE_SET.contains(timeZone);
    }

    /**
     * Forgets the tables built so far, e.g. when the locale of the zone abbreviations changes.
     */
    public void reset() {
        tables.clear();
    }

    /**
     * The table of a zone, or of the system time zone when none (or an unknown one) is named.
     */
    public SimpleTimeZoneDatabaseAdto getTimeZoneDatabase(String timeZone) {
        ZoneId zone;
        if (StringUtil.isEmpty(timeZone)) {
            // An empty name resolves the system zone afresh rather than from a cache.
            zone = TimeZoneUtil.getZoneIdUncached();
        } else {
            try {
                // ZoneId.of accepts more ids than timeZones lists, such as "GMT+1", and a table is
                // built for any id it accepts.
                zone = ZoneId.of(timeZone);
            } catch (Exception e) {
                LOG.warn("Unknown time zone %s, using the system time zone", timeZone);
                zone = TimeZoneUtil.getZoneIdUncached();
            }
        }
        Instant now = DateUtil.getInstant();
        String key = zone.getId();
        CachedTable cached = tables.get(key);
        // A table built at 10:00 is rebuilt on the first call after 10:00 the next day, starting
        // its window at that call's time.
        if (cached == null || cached.created.plus(TABLE_MAX_AGE).isBefore(now)) {
            cached = new CachedTable(now, SimpleTimeZoneDatabaseFactory.create(zone, now));
            tables.put(key, cached);
        }
        return cached.table;
    }

    /**
     * Changes the system time zone setting (null for the platform's zone), which takes effect when
     * the server restarts, and audits the change. Nothing happens when the zone stays the same.
     *
     * @throws IOException when the zone is not one of {@link #timeZones}, or the setting can't be
     * written.
     */
    public void updateSystemTimeZone(String newTimeZone, String currentTimeZone, AuditSession auditSession) throws IOException {
        // Checked first, so an unchanged zone, including null to null, writes nothing and audits
        // nothing.
        if (StringUtil.areEqual(newTimeZone, currentTimeZone)) {
            return;
        }
        // Null is allowed and stands for the platform's zone.
        if (newTimeZone != null && !isValidTimeZone(newTimeZone)) {
            throw new IOException("Invalid time zone " + newTimeZone);
        }
        if (newTimeZone == null) {
            // With no zone, the setting is passed as a key to remove rather than written, leaving
            // it absent.
            getInitSettings().updateSettings(null, Collections.singletonList(SYSTEM_TIME_ZONE_SETTING));
        } else {
            getInitSettings().updateSettings(Collections.singletonMap(SYSTEM_TIME_ZONE_SETTING, newTimeZone));
        }
        LOG.info("System time zone changed from %s to %s", currentTimeZone, newTimeZone);
        // A null current zone is audited as the zone it resolves to now, and a null new zone as
        // "default".
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.TIMEZONE_SETTINGS_UPDATED,
            currentTimeZone == null ? TimeZoneUtil.getZoneIdUncached().getId() : currentTimeZone,
            newTimeZone == null ? "default" : newTimeZone);
    }
}
