/*
 * Answers gesture support by checking membership in the gesture list the device reported in its
 * standard-scheme capabilities. That list is copied once into a hash set at construction, so each
 * later lookup is a constant-time contains check.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Direct PSS-X json mapping support checker
 */
public class GestureIntentSupportCheckerImpl implements GestureIntentSupportChecker {
    private final Set<GestureIntent> supportedGestures;

    public GestureIntentSupportCheckerImpl(PssUiCapabilities capabilities) {
        // Rejects capabilities without a gesture list; the interface factory builds this class
        // only when that list is present. A null capabilities object itself fails here with a
        // NullPointerException.
        if(capabilities.stdSchemeCaps==null || capabilities.stdSchemeCaps.supportedGestures==null) {
            throw new IllegalArgumentException("Gesture intent support checker requires list of supported gestures to be present");
        }
        this.supportedGestures = new HashSet<>(capabilities.stdSchemeCaps.supportedGestures);
    }

    @Override
    public boolean supported(GestureIntent intent) {
        // Any intent absent from the reported list yields false.
        return supportedGestures.contains(intent);
    }
}
