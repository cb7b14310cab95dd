/*
 * Converts parsed rows of a body camera's metadata log into GPS fixes and audit entries. Each row
 * goes through processJson, which ignores rows without an update object. If the row has a
 * location, parseWgGps turns it into WatchguardGpsData for the GPS processor, and then each
 * recognised update field becomes an audit entry. Either processor may be null, which turns off
 * that path. flush passes through to the audit processor's own flush.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.download.WatchguardEventMetadata;
import com.albenex.pss.manager.logic.download.WatchguardGpsData;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Set;

/**
 * <p>The watchguard metadata logs are parsed by this parser.
 *
 */
public class WGMetadataLogFile {

    /**
     * Shared logger, used only to report location strings that cannot be parsed into a fix.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Either processor may be null; processJson then skips the matching GPS or audit step for
     * every row.
     */
    private final GpsFixProcessor gpsProcessor;
    private final AuditProcessor auditProcessor;
    /**
     * Shared by all instances and used only to render the config update back to JSON text inside
     * its audit message.
     */
    private static final Gson GSON = MetadataGsonBuilder.getWgMetadataGson();

    /**
     * <p>
     * Constructor - this class is initialized with a GPS fix processor and an
     * audit processor that will be invoked as the JSON rows are parsed
     *
     * @param gpsProcessor  GPS fix processor to receive GPS data
     * @param auditProcessor    Audit log processor
     */
    public WGMetadataLogFile(GpsFixProcessor gpsProcessor, AuditProcessor auditProcessor) {
        this.gpsProcessor = gpsProcessor;
        this.auditProcessor = auditProcessor;
    }

    /**
     * Process a single json row
     * @param row   JSON row
     */
    public void processJson(WatchguardEventMetadata.MetadataRow row) {
        // Some events can have an empty update object - don't process an empty
        // update
        if (row.update != null) {
            // Extract GPS data and forward to GPS processor
            if (row.update.gpsLocation != null && gpsProcessor != null) {
                // Returns null for a "NoFix" status, a missing location or a malformed one, so
                // nothing is forwarded in those cases.
                WatchguardGpsData data = parseWgGps(row.time, row.update);
                if (data != null) {
                    gpsProcessor.handleGeoFix(data);
                }
            }

            // Audit events after GPS fix is added
            if (auditProcessor != null) {
                // Runs after the GPS step, so a row's fix reaches the GPS processor before any
                // audit entries for the same row.
                processMetadataUpdate(row);
            }
        }
    }

    /**
     * Each non-null field adds its own entry with the row's time, so one row can yield several
     * entries, in the order these checks appear.
     */
    private void processMetadataUpdate(WatchguardEventMetadata.MetadataRow row) {
        /*
         * This method adds an audit entry for all metadata found in the fields below.
         */
        if (row.update.backlightBtn != null) {
            // A Boolean true reads as pressed and false as released, e.g. backlightBtn=false gives
            // "Backlight button released."
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_EVENT,
                    String.format("Backlight button %s.", row.update.backlightBtn ? "pressed" : "released"));
        }
        if (row.update.selectBtn != null) {
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_EVENT,
                    String.format("Select button %s.", row.update.selectBtn ? "pressed" : "released"));
        }
        if (row.update.recordBtn != null) {
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_EVENT,
                    String.format("Record button %s.", row.update.recordBtn ? "pressed" : "released"));
        }
        if (row.update.powerBtn != null) {
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_EVENT,
                    String.format("Power button %s.", row.update.powerBtn ? "pressed" : "released"));
        }
        // The dock type is formatted with its string form, e.g. "Dock status changed to X."
        if (row.update.dockType != null) {
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_EVENT,
                    String.format("Dock status changed to %s.", row.update.dockType));
        }
        if (row.update.config != null) {
            // The config object is serialised with the shared Gson instance, so the message embeds
            // the whole config as JSON.
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.DEVICE_CONFIGURE, String.format("Config updated to %s.", GSON.toJson(row.update.config)));
        }
        // Only "Started" and "Stopped" produce an entry; any other status, or a missing one, adds
        // nothing.
        if (row.update.eventState != null) {
            // Set.of(...).contains(null) throws, so a missing status is skipped first
            if (row.update.eventState.status != null
                    && Set.of("Started", "Stopped").contains(row.update.eventState.status)) {
                StringBuilder message = new StringBuilder();
                message.append("Recording status is ");
                message.append(row.update.eventState.status);

                // With details, the message becomes e.g. "Recording status is Stopped due to "
                // followed by the reason.
                if (row.update.eventState.details != null) {
                    // Append the details, if any
                    message.append(" due to ");
                    message.append(row.update.eventState.details.reason);
                }

                // "Started" maps to RECORDER_USER_START; the only other status that can reach here
                // is "Stopped", which maps to RECORDER_USER_STOP.
                auditProcessor.addAuditEntry(row.time,
                        row.update.eventState.status.equals("Started") ? AuditEntry.EventType.RECORDER_USER_START : AuditEntry.EventType.RECORDER_USER_STOP,
                        message.toString());
             }
        }
        if (row.update.liveStreamStatus != null) {
            // Destination and state are formatted as given; a null field prints as "null".
            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_EVENT,
                    String.format("Livestreaming to %s in state %s ",
                            row.update.liveStreamStatus.destination, row.update.liveStreamStatus.state));
        }
        if (row.update.bookmark != null) {
            // The message starts with the bookmark time, and the request then adds a verb and an
            // optional label.
            StringBuilder message = new StringBuilder(String.format("Bookmark %s ", row.update.bookmark.bookmarkTime));

            // A missing or empty request still adds an entry whose message is only the bookmark
            // time.
            if(StringUtil.isNotEmpty(row.update.bookmark.request)){
                switch(row.update.bookmark.request){
                    case "Add": message.append("created");
                        if (StringUtil.isNotEmpty(row.update.bookmark.label)) {
                            message.append(String.format(" with label %s", row.update.bookmark.label));
                        }
                        break;
                    case "Update": message.append("updated");
                        if (StringUtil.isNotEmpty(row.update.bookmark.label)) {
                            message.append(String.format(" with label %s", row.update.bookmark.label));
                        }
                        break;
                    case "Delete": message.append("deleted");
                        break;
                    // Unrecognised request text is still logged as a bookmark entry, marked as
                    // unknown rather than dropped.
                    default: message.append(": Unknown event ");
                        break;
                }
            }

            auditProcessor.addAuditEntry(row.time,
                    AuditEntry.EventType.RECORDER_BOOKMARK,
                    message.toString());
        }
    }


    /**
     * Flush any pending audit entries into the audit processor
     */
    public void flush() {
        // Does nothing when no audit processor was given.
        if (auditProcessor != null) {
            auditProcessor.flush();
        }
    }

    /**
     * Returns null instead of throwing in four cases: no location, a "NoFix" status in any letter
     * case, a wrong number of parts, or non-numeric parts.
     */
    private static WatchguardGpsData parseWgGps(Date time, WatchguardEventMetadata.MetadataUpdate update) {
        WatchguardEventMetadata.MetadataGpsLocation gpsLocation = update.gpsLocation;
        if (gpsLocation == null || gpsLocation.location == null
                || StringUtil.areEqualIgnoringCase("NoFix", update.gpsLocation.status)) {
             return null;
        }

        // The location must be "lat, lon" with a comma and one space, e.g. "45.5, -122.6" gives
        // 45.5 and -122.6; "45.5,-122.6" splits into one part and is rejected.
        String[] latLon = gpsLocation.location.split(", ");
        if (latLon.length != 2) {
            LOG.error("Invalid GPS fix: %s", gpsLocation.location);
            return null;
        }
        try {
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);

            // Speed is taken in mph and stays null without a speed block; hdop and satellite count
            // stay null without quality data.
            Double speed = update.gpsSpeed != null ? update.gpsSpeed.mph : null;
            Double hdop = null;
            Integer numberOfSatellites = null;
            if (gpsLocation.quality != null) {
                hdop = gpsLocation.quality.hdop;
                numberOfSatellites = gpsLocation.quality.numberOfSatellites;
            }
            return new WatchguardGpsData(time,
                    new GeoFix(lat, lon, speed, null),
                    numberOfSatellites, hdop);
        } catch (NumberFormatException e) {
            // A non-numeric part is logged with its exception and the fix is dropped, not
            // rethrown.
            LOG.error(e, "Invalid GPS fix: %s", gpsLocation.location);
            return null;
        }
    }
}
