package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.google.gson.Gson;

import java.util.EnumSet;

/**
 * Helpers for the timecode track configuration of videos.
 */
public class TimecodeTrackMetadata
{
    /**
     * Creates a copy of the given config, containing only such TimecodeTrack elements that are compatible with the
     * given compat version. So for instance if video is to be exported to compat version 5, only show elements that
     * existed at that time.
     *
     * @param config
     *            source config
     * @param compatVersion
     *            compat version to filter for
     * @return copy of the given config
     */
    public static TimecodeTrackConfigAdto forCompat(TimecodeTrackConfigAdto config, int compatVersion)
    {
        // Round-trip through JSON makes a copy so removing elements does not alter the caller's
        // config.
        Gson gson = MetadataGsonBuilder.createSimpleGson();
        config = gson.fromJson(gson.toJson(config), TimecodeTrackConfigAdto.class);
        EnumSet<TimecodeTrackElementType> removeTypes = EnumSet.noneOf(TimecodeTrackElementType.class);
        // Version thresholds stack: below 5 removes GPS, BATTERY_LEVEL and DEVICE_NAME; 5 removes
        // only the last two.
        if (compatVersion < 6)
        {
            removeTypes.add(TimecodeTrackElementType.BATTERY_LEVEL);
            removeTypes.add(TimecodeTrackElementType.DEVICE_NAME);
        }
        if (compatVersion < 5)
        {
            removeTypes.add(TimecodeTrackElementType.GPS);
        }

        // remove anything that does not fit here
        // in the newer version nulls are used to denote new types
        // we remove those explicitly if they are not added as removeTypes
        config.elements.removeIf(e -> e.type == null || removeTypes.contains(e.type));

        return config;
    }

    /**
     * Makes sure config is fit to export or already exported. that is, it is not null and non of elements are null.
     *
     * @param config
     *            config to clean up
     * @return given config in a cleaned-up state.
     */
    public static TimecodeTrackConfigAdto cleanup(TimecodeTrackConfigAdto config)
    {
        // ensure config, elements are not null and elements without type are removed.
        // the code above uses it as new type. We remove them here in case something old was left in the system.
        if (config == null || config.elements == null)
            config = new TimecodeTrackConfigAdto();
        // Always true after the replacement above unless a new config starts with null elements.
        if (config.elements != null)
            config.elements.removeIf(e -> e.type == null);

        return config;
    }
}
