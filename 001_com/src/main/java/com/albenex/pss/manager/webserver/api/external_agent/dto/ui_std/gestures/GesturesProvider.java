package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.model.gestures.PredefinedGestures;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.List;
import java.util.stream.Stream;

/**
 * Collection of gestures available
 */
public class GesturesProvider {
    private final DeviceUiLayout deviceUiLayout;
    private final GestureIntentSupportChecker intentSupportChecker;
    private final GesturesAdto gestures;

    public GesturesProvider(DeviceUiLayout deviceUiLayout, GestureIntentSupportChecker intentSupportChecker, GesturesAdto gestures) {
        this.deviceUiLayout = deviceUiLayout;
        this.intentSupportChecker = intentSupportChecker;
        this.gestures = gestures;
    }

    /**
     * Retrieve the gestures available for a device
     *
     * All the configured custom and predefined gestures
     * for the supplied device properties
     * are returned or filtered based on what's supported by the
     * device
     *
     * @return list of gestures or null if configuration is not valid
     */
    public List<PssxGestureAdto> get() {
        if (gestures == null) {
            // A null gestures object is treated as invalid configuration and yields null, not an
            // empty list.
            return null;
        }
        // Predefined gestures are always included, subject to the support filter, whether or not
        // custom gestures exist.
        List<PssxGestureAdto> predefinedGestures = PredefinedGestures.forDevice(deviceUiLayout).get();
        if(gestures.gestures == null) {
            return filterPssxGestures(predefinedGestures).toList();
        } else {
            // Configured gestures come first in the result, followed by the predefined ones; no
            // duplicates are removed.
            return buildGestureList(gestures.gestures, predefinedGestures);
        }
    }

    private List<PssxGestureAdto> buildGestureList(List<GestureAdto> configuredGestures, List<PssxGestureAdto> predefinedGestures) {
        return Stream.concat(
            configuredGestures.stream()
                .filter(gesture -> intentSupportChecker.supported(gesture.action))
                .map(PssxGestureAdto::fromGestureAdto),
            filterPssxGestures(predefinedGestures)
        ).toList();
    }


    private Stream<PssxGestureAdto> filterPssxGestures(List<PssxGestureAdto> gestures) {
        return gestures.stream().filter(gesture -> intentSupportChecker.supported(gesture.intent));
    }
}
