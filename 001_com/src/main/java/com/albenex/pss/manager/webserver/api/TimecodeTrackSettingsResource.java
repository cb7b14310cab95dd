/*
 * Reads and updates the timecode-track configuration as a sub-resource. A GET wraps the stored
 * config with a read-only flag for callers lacking edit permission. A PUT requires a body and a
 * config, requires a time/date element, stores the config and returns a fresh read. createDefault
 * builds the four-element starting config.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackElementAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import java.util.List;

@PssPermissionRequired(PssPermission.DEVICE_TIMECODE_TRACK_VIEW)
public class TimecodeTrackSettingsResource extends PssSubResource {
    protected TimecodeTrackSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public TimecodeTrackConfigSettingsAdto getSettings() {
        boolean readOnly = !hasPermission(PssPermission.DEVICE_TIMECODE_TRACK_EDIT);
        return SettingsResource.withLocked(this, s -> new TimecodeTrackConfigSettingsAdto(s, readOnly, s.getTimecodeTrackConfig()));
    }

    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_TIMECODE_TRACK_EDIT)
    public TimecodeTrackConfigSettingsAdto updateSettings(TimecodeTrackConfigSettingsAdto adto) {
        // A missing body and a missing config are rejected separately, with different errors.
        if (adto == null)
            throw noData();
        if (adto.config == null) {
            throw badRequest("Missing config");
        }
        // Validation runs before the settings lock, so an invalid config is never stored.
        validateSettings(adto.config);
        SettingsResource.updateSettings(this, adto, settings -> settings.setTimecodeTrackConfig(adto.config));
        return getSettings();
    }

    private void validateSettings(TimecodeTrackConfigAdto adto) {
        // At least one TIME_DATE element is required, so an empty element list is rejected.
        if (adto.elements.stream().noneMatch(x -> x.type == TimecodeTrackElementType.TIME_DATE))
            throw new PssWebApplicationException("errorMustContainDateTime");
    }

    /**
     * Builds the default track: device serial, then time/date, frame counter and pre-record flag.
     * The time/date element shows day-month-year with a four-digit year, a 24-hour clock, and the
     * local zone by name.
     */
    public static TimecodeTrackConfigAdto createDefault() {
        var serial = new TimecodeTrackElementAdto(TimecodeTrackElementType.DEVICE_SERIAL);
        var timeDate = new TimecodeTrackElementAdto(TimecodeTrackElementType.TIME_DATE);
        timeDate.timeDateDateFormat = TimecodeTrackConfigAdto.TimecodeTrackDateFormat.DMY;
        timeDate.timeDateYearFormat = TimecodeTrackConfigAdto.TimecodeTrackYearFormat.YYYY;
        timeDate.timeDateClock = TimecodeTrackConfigAdto.TimecodeTrackClockDisplay.TWENTY_FOUR;
        timeDate.timeDateZoneDisplay = TimecodeTrackConfigAdto.TimecodeTrackTimezoneDisplay.NAME;
        timeDate.timeDateZone = TimecodeTrackConfigAdto.TimecodeTrackTimezone.LOCAL;
        var frameCounter = new TimecodeTrackElementAdto(TimecodeTrackElementType.FRAME_COUNTER);
        var preRecordFlag = new TimecodeTrackElementAdto(TimecodeTrackElementType.PRE_RECORD_FLAG);
        var config = new TimecodeTrackConfigAdto();
        // List order sets the order of the elements in the track.
        config.elements.addAll(List.of(serial, timeDate, frameCounter, preRecordFlag));
        return config;
    }
}
