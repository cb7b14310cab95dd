package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * What a device does when a gesture is made. The names are sent to the device as they are, and
 * the device's UI state machine names its actions after them.
 */
public enum GestureIntent {
    /**
     * Renaming a constant changes what the device receives. NO_OP lets a well-formed gesture do
     * nothing.
     */
    NO_OP,
    START_RECORDING,
    STOP_RECORDING,
    TOGGLE_RECORDING,
    KEEP_RECORDING,
    SHUTDOWN,
    STATUS,
    BATTERY_STATUS,
    BOOKMARK,
    ENTER_COVERT_MODE,
    EXIT_COVERT_MODE,
    TOGGLE_COVERT_MODE,
    ENTER_SAFETY_MODE,
    EXIT_SAFETY_MODE,
    TOGGLE_SAFETY_MODE,
    WAKE_WIRELESS,
    START_WIRELESS,
    STOP_WIRELESS,
    TOGGLE_WIRELESS,
    START_MOBILE_NETWORK,
    STOP_MOBILE_NETWORK,
    TOGGLE_MOBILE_NETWORK,
    START_PRE_RECORD,
    STOP_PRE_RECORD,
    TOGGLE_PRE_RECORD,
    AUTHORIZE_AUDIO,
    MUTE_AUDIO,
    UNMUTE_AUDIO,
    TOGGLE_AUDIO_MUTE,
    MUTE_ALARMS,
    UNMUTE_ALARMS,
    TOGGLE_ALARMS_MUTE,
    VOLUME_UP,
    VOLUME_DOWN,
    PAIR_PERIPHERAL,
    CONNECT_PERIPHERAL,
    BYPASS_PERIPHERAL_WARNING,
    SHOW_BACKLIGHT,
    SHOW_OPERATOR_ID,
    DUMP_LOGS,
    ESCALATE;

    /**
     * True for the intents that switch the device's Wi-Fi by hand, which only a device with the
     * manual wireless power policy can carry out; null gives false.
     */
    public static boolean isManualWirelessAction(GestureIntent intent) {
        // Null is accepted, so a gesture's action can be passed without a check.
        if (intent == null) {
            return false;
        }
        switch (intent) {
            // Only the Wi-Fi intents count. The mobile network intents are not manual wireless
            // actions, so a new Wi-Fi intent must be added here.
            case WAKE_WIRELESS:
            case START_WIRELESS:
            case STOP_WIRELESS:
            case TOGGLE_WIRELESS:
                return true;
            default:
                return false;
        }
    }
}
