/*
 * Filters a stream of device log lines one at a time, returning KEEP or DISCARD for each. Charger,
 * charging and battery-level lines pass through a small state machine that drops repeats and noise
 * around charger restarts. Lines announcing start-up, shutdown or being at base reset that state.
 * Because the instance remembers earlier lines, events must be fed in log order on one instance.
 */
package com.albenex.pss.manager.model.download;

//
// Weed out duplicate power events from logs.
//
public class DeviceChargeLogProcessor {
    /**
     * Tracks the sequence "charging complete", then "Charger restarted", then "Charging", so that
     * the restart noise can be dropped.
     */
    private enum ChargerRestartState {
        OTHER,
        CHARGER_PRESENT_AND_CHARGING_COMPLETE,
        CHARGER_RESTARTED
    }

    /**
     * 23 h 15 min, which is 83,700,000 ms.
     */
    private static final long MAX_EVENT_INTERVAL_MS = 23 * 3600 * 1000 + 15 * 60 * 1000;

    public enum Result {
        DISCARD,
        KEEP
    }

    private ChargerRestartState restartState = ChargerRestartState.OTHER;
    private boolean loggedChargerNotPresent;
    private String lastChargeEvent;
    private long lastKeptChargeEventTime;

    public Result processEvent(String text, long timeMillis) {
        // These prefixes are checked first, so "Charger state:" lines never reach the "Charger"
        // branch below.
        if (text.startsWith("Power status:") || text.startsWith("Charger state:") || text.startsWith("Resume.")) {
            return Result.DISCARD;
        }

        if (text.startsWith("Charger") || text.startsWith("Charging") || text.startsWith("Battery level")) {
            // Forget the last charge event once it is too old
            if (lastChargeEvent != null && timeMillis > lastKeptChargeEventTime + MAX_EVENT_INTERVAL_MS) {
                lastChargeEvent = null;
            }

            switch (text) {
            case "Charger present & charging complete":
                // Repeated while already in this state
                if (restartState == ChargerRestartState.CHARGER_PRESENT_AND_CHARGING_COMPLETE && lastChargeEvent != null) {
                    lastChargeEvent = text;
                    return Result.DISCARD;
                }
                restartState = ChargerRestartState.CHARGER_PRESENT_AND_CHARGING_COMPLETE;
                break;

            case "Charger restarted":
                if (restartState == ChargerRestartState.CHARGER_PRESENT_AND_CHARGING_COMPLETE)
                    restartState = ChargerRestartState.CHARGER_RESTARTED;
                return Result.DISCARD;

            case "Charging":
                // "Charging" right after a charger restart is not a status change (is not kept)
                if (restartState == ChargerRestartState.CHARGER_RESTARTED) {
                    lastChargeEvent = text;
                    return Result.DISCARD;
                }
                break;

            case "Charging complete":
                if (restartState != ChargerRestartState.OTHER) {
                    restartState = ChargerRestartState.CHARGER_PRESENT_AND_CHARGING_COMPLETE;
                    lastChargeEvent = text;
                    return Result.DISCARD;
                }
                break;

            default:
                // Any other charge text, including "Charger not present", breaks the restart
                // sequence.
                restartState = ChargerRestartState.OTHER;
                break;
            }

            if (text.equals("Charger not present")) {
                // Only the first of consecutive "Charger not present" lines is kept, and it does
                // not update lastChargeEvent.
                if (loggedChargerNotPresent)
                    return Result.DISCARD;
                loggedChargerNotPresent = true;
                return Result.KEEP;
            }

            // Another charger line re-arms the check, so a later "not present" is kept again.
            if (loggedChargerNotPresent && text.startsWith("Charger"))
                loggedChargerNotPresent = false;

            // An exact repeat of the last charge text within the interval is dropped.
            if (lastChargeEvent != null && lastChargeEvent.equals(text))
                return Result.DISCARD;

            lastChargeEvent = text;
            lastKeptChargeEventTime = timeMillis;
            return Result.KEEP;
        }

        // Reset state vars for a new boot
        if (text.startsWith("Start up") || text.startsWith("Shut down") || text.startsWith("At base")) {
            restartState = ChargerRestartState.OTHER;
            loggedChargerNotPresent = false;
            lastChargeEvent = null;
        }

        return Result.KEEP;
    }
}
