/*
 * Decides gesture support for devices whose capabilities carry no explicit gesture list, by
 * inferring it from single capability flags and the UI layout. supported dispatches on the intent:
 * operator ID and alarm-silencing intents read boolean flags, escalation needs the V200 layout,
 * and every other intent falls through to a fixed allow-list. Capabilities may be null; the flag
 * helpers then report no support.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

/**
 * Legacy support checker for PssUiCapabilities without direct gesture support
 * 
 */
public class GestureIntentSupportCheckerLegacy implements GestureIntentSupportChecker {
    private final PssUiCapabilities capabilities;
    private final DeviceUiLayout deviceUiLayout;

    public GestureIntentSupportCheckerLegacy(PssUiCapabilities capabilities, DeviceUiLayout deviceUiLayout) {
        this.capabilities = capabilities;
        this.deviceUiLayout = deviceUiLayout;
    }

    @Override
    public boolean supported(GestureIntent intent) {
        // A null intent makes this switch throw a NullPointerException rather than return false.
        return switch (intent) {
            case SHOW_OPERATOR_ID -> displayOperatorIdSupport(capabilities);
            case MUTE_ALARMS, UNMUTE_ALARMS, TOGGLE_ALARMS_MUTE -> silencingAlarmsSupported(capabilities);
            // Escalation depends only on the layout, not on any capability flag; a null layout
            // gives false.
            case ESCALATE -> deviceUiLayout == DeviceUiLayout.V200;
            default -> isSupportedByAllDeviceFirmwares(intent);
        };
    }


    /**
     * Each null level of the capability chain counts as unsupported, so missing data never enables
     * alarm silencing; the operator ID helper below follows the same rule.
     */
    private static boolean silencingAlarmsSupported(PssUiCapabilities capabilities) {
        return capabilities != null && capabilities.stdSchemeCaps != null && capabilities.stdSchemeCaps.supportsSilencingAlarms;
    }

    private static boolean displayOperatorIdSupport(PssUiCapabilities capabilities) {
        return capabilities != null && capabilities.stdSchemeCaps != null && capabilities.stdSchemeCaps.supportsDisplayOperatorId;
    }

    /**
     * Checks if a gesture intent is present for all device firmwares
     * or not
     *
     * @param intent gesture intent to check
     * @return true or false
     */
    private boolean isSupportedByAllDeviceFirmwares(GestureIntent intent) {
        // Any intent not named in this list returns false, so a new intent stays unsupported on
        // these devices until it is added here.
        return switch (intent) {
            case START_RECORDING, STOP_RECORDING, TOGGLE_RECORDING, SHUTDOWN, STATUS, BOOKMARK, ENTER_COVERT_MODE, EXIT_COVERT_MODE, TOGGLE_COVERT_MODE, WAKE_WIRELESS, START_WIRELESS, STOP_WIRELESS, TOGGLE_WIRELESS, AUTHORIZE_AUDIO, START_PRE_RECORD, STOP_PRE_RECORD, TOGGLE_PRE_RECORD, PAIR_PERIPHERAL, BYPASS_PERIPHERAL_WARNING, ENTER_SAFETY_MODE, EXIT_SAFETY_MODE, TOGGLE_SAFETY_MODE, MUTE_AUDIO, UNMUTE_AUDIO, TOGGLE_AUDIO_MUTE, CONNECT_PERIPHERAL, DUMP_LOGS, KEEP_RECORDING, SHOW_BACKLIGHT, START_MOBILE_NETWORK, STOP_MOBILE_NETWORK, TOGGLE_MOBILE_NETWORK, BATTERY_STATUS -> true;
            default -> false;
        };
    }
}
