/*
 * Picks the set of built-in button gestures for a device layout. V200 and V500 layouts get their
 * own classes, and every other layout gets a lambda that yields an empty list.
 */
package com.albenex.pss.manager.model.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.Collections;
import java.util.List;

public interface PredefinedGestures {
    public static PredefinedGestures forDevice(DeviceUiLayout deviceUiLayout) {
        PredefinedGestures gestures;
        // Switching on a null layout throws NullPointerException.
        switch (deviceUiLayout) {
            case V200:
                gestures = new V200PredefinedGestures();
                break;
            case V500:
                gestures = new V500PredefinedGestures();
                break;
            default:
                // The method reference implements get(), so callers can use the result without
                // checking the layout.
                gestures = Collections::emptyList;
                break;
        }
        return gestures;
    }

    List<PssxGestureAdto> get();
}
