package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

/**
 * Interface that helps to determine what gesture intents are supported 
 * by a device given relevant context 
 */
public interface GestureIntentSupportChecker {
    
    /**
     * Checks if a given intent is supported or not
     * @param intent gesture intent to test
     * @return true if repeater can process the supplied intent, false otherwise
     */
    public boolean supported(GestureIntent intent);

    
    /**
     * Returns a GestureIntentSupportChecker that determines support based on given capabilities and Ui layout
     *
     * @param deviceUiLayout layout of the Ui screen for device receiving the gestures
     * @param capabilities supported ui capabilities
     * @return support checker for the given capabilities and layout
     */
    public static GestureIntentSupportChecker forCapabilities(PssUiCapabilities capabilities, DeviceUiLayout deviceUiLayout) {
        // A null capabilities object, null std scheme caps or a null gesture list selects the
        // legacy checker; only an explicit gesture list, even an empty one, selects direct lookup.
        if(capabilities==null || capabilities.stdSchemeCaps==null
                || capabilities.stdSchemeCaps.supportedGestures==null) {
            return new GestureIntentSupportCheckerLegacy(capabilities, deviceUiLayout);
        } else {
            // The constructor below throws unless supportedGestures is non-null, which this branch
            // has already confirmed.
            return new GestureIntentSupportCheckerImpl(capabilities);
        }
    }
}
