/*
 * Parses a timecode track configuration from JSON and derives, once in the constructor, its
 * burn-in format and the rendered track string for the device and operator.
 * writeTimecodeTrackSettings then copies that track into AV settings. When the device supports
 * field locations it writes the extended form, with a map of per-field values; otherwise it writes
 * the plain string.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxAvSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxTimecodeTrackConfig;
import com.albenex.pss.mediaserver.BurninTextFormat;
import com.albenex.pss.mediaserver.BurninTextFormatDialect;
import com.albenex.pss.mediaserver.BurninTextFormatProcessor;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.HashMap;

public class TimecodeTrackConfigWriter {

    private final TimecodeTrackConfigAdto config;
    private final DeviceCdto device;
    private final String operatorName;
    private final DeviceCapabilities capabilities;
    private final BurninTextFormat burnFormat;
    private final String timecodeTrack;

    /**
     * The order matters: config must be parsed before burnFormat is derived from it, and
     * burnFormat must exist before the track is built; pssx selects the PSSX dialect, otherwise
     * PSS2.
     */
    public TimecodeTrackConfigWriter(String timecodeConfigJson, DeviceCdto device, String operatorName, DeviceCapabilities capabilities, boolean pssx) {
        this.config = ConfigGsonBuilder.createSimpleGson().fromJson(timecodeConfigJson, TimecodeTrackConfigAdto.class);
        this.device = device;
        this.operatorName = operatorName;
        this.capabilities = capabilities;
        this.burnFormat = BurninTextFormat.fromConfig(config);
        this.timecodeTrack = TimecodeTrackWriter.buildTimecodeTrack(burnFormat, device, operatorName, pssx ? BurninTextFormatDialect.PSSX : BurninTextFormatDialect.PSS2, capabilities);
    }

    public BurninTextFormat getBurnFormat() {
        return burnFormat;
    }

    public String getTrack() {
        return timecodeTrack;
    }

    public void writeTimecodeTrackSettings(PssxAvSettingsAdto av) {
        // The extended form is used only when the device reports field-location support; otherwise
        // only the plain string is set, below.
        if (capabilities.supportsBurninField("fieldLocations")) {
            av.storedTimecodeTrackEx = new PssxTimecodeTrackConfig();
            av.storedTimecodeTrackEx.format = timecodeTrack;
            av.storedTimecodeTrackEx.fields = new HashMap<>();
            // An operator value is added only when the device supports it, a name was given and
            // the config contains an OPERATOR element, whose min and max character limits shape
            // the rendered name.
            if (capabilities.supportsBurninField("operator") && operatorName != null) {
                TimecodeTrackConfigAdto.TimecodeTrackElementAdto operatorElement = config.getElementWithType(TimecodeTrackElementType.OPERATOR);
                if (operatorElement != null) {
                    av.storedTimecodeTrackEx.fields.put("operator", BurninTextFormatProcessor.renderOperatorName(operatorName, operatorElement.operatorMinChars, operatorElement.operatorMaxChars, false));
                }
            }
            // short_id is filled from the device only when the config contains a DEVICE_NAME
            // element.
            if (capabilities.supportsBurninField("short_id")) {
                TimecodeTrackConfigAdto.TimecodeTrackElementAdto deviceNameElement = config.getElementWithType(TimecodeTrackElementType.DEVICE_NAME);
                if (deviceNameElement != null) {
                    av.storedTimecodeTrackEx.fields.put("short_id", device.shortId);
                }
            }
        } else {
            // Devices without field-location support get only the format string and no field map.
            av.storedTimecodeTrack = timecodeTrack;
        }
    }
    
}
