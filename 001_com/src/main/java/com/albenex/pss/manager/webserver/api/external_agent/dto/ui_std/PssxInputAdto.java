/*
 * Builds input settings from three parts: a gesture list taken from a provider, a fixed pair of
 * allowed startup intents, and the hold and double-click timeouts. The create method is the entry
 * point and fills all three fields, using createTimeouts for the timeouts. createTimeouts replaces
 * a null timing with NORMAL.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std;

import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.GesturesProvider;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;

import java.util.List;

public class PssxInputAdto {

    public static PssxInputAdto create(GesturesProvider gesturesProvider, DeviceProfileButtonTiming doubleClickTiming, DeviceProfileButtonTiming holdTiming) {
        PssxInputAdto input = new PssxInputAdto();
        input.gestures = gesturesProvider.get();
        // List.of gives an immutable list, so any later add or remove on allowedStartupIntents
        // throws.
        input.allowedStartupIntents = List.of(GestureIntent.START_RECORDING, GestureIntent.START_PRE_RECORD);
        input.timeouts = createTimeouts(doubleClickTiming, holdTiming);

        return input;
    }

    public static class PssxInputTimeouts {
        public Integer holdMs;
        public Integer doubleClickSensitivityMs;
    }

    public List<PssxGestureAdto> gestures;
    public List<GestureIntent> allowedStartupIntents;
    public PssxInputTimeouts timeouts;

    /**
     * Each timing is resolved on its own. For example, a null doubleClickTiming with a non-null
     * holdTiming takes NORMAL's double-click value and the given hold value.
     */
    static PssxInputTimeouts createTimeouts(DeviceProfileButtonTiming doubleClickTiming, DeviceProfileButtonTiming holdTiming) { 
        PssxInputTimeouts timeouts = new PssxInputTimeouts();
        timeouts.doubleClickSensitivityMs = (doubleClickTiming != null ? doubleClickTiming : DeviceProfileButtonTiming.NORMAL).getDoubleClickTiming();
        timeouts.holdMs = (holdTiming != null ? holdTiming : DeviceProfileButtonTiming.NORMAL).getHoldTiming();
        return timeouts;
    }

    
}
