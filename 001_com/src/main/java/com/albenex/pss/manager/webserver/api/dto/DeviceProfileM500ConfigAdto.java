/*
 * Full configuration for the M500 vehicle profile. It adds login, AI, on-screen text, camera,
 * microphone, wireless-mic automation and PAR settings on top of the shared vehicle settings, and
 * inherits their legacy-field handling around Gson. Its nested enums also serve the base class,
 * which uses DeviceProfileWGReviewPermission for in-car review rights. getDefault gives a fresh
 * instance with pre-event recording set to 60.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceProfileM500ConfigAdto extends DeviceProfileBaseVehicleConfigAdto {

    public static enum DeviceProfileWGLoginMode {
        GUI, //
        RFID, //
        BOTH, //
    }

    public static enum DeviceProfileWGShowPlateDetections {
        ALWAYS, //
        USER_SELECTION, //
        NEVER, //
    }

    /**
     * Also the type of the base class's inCarReviewPermission, which defaults to CURRENT_SESSION.
     */
    public static enum DeviceProfileWGReviewPermission {
        NONE, //
        CURRENT_SESSION, //
        ANY, //
    }

    public DeviceProfileM500ConfigAdto.DeviceProfileWGLoginMode loginMode = DeviceProfileWGLoginMode.GUI;

    public boolean aiEnabled = false;
    public boolean aiAlprEnabled = false;
    public DeviceProfileWGShowPlateDetections aiShowPlateDetections = DeviceProfileWGShowPlateDetections.NEVER;
    public boolean aiBackseatDetectionEnabled = false;
    public boolean aiPreventUserOverride = false;

    // Display
    public boolean textDiskUsage = true;
    public boolean textSirenStatus = true;
    public boolean textUsbUsage = true;
    public boolean textRadarSpeeds = true;
    public boolean textPatrolCarSpeed = true;
    public boolean textGpsCoords = true;
    public boolean textDateTime = true;
    public boolean textBrakesStatus = true;
    public boolean textOfficerName = true;
    public boolean textWirelessMicStatus = true;
    public boolean textCrashDetection = true;
    public boolean textVehicleId = true;
    public boolean textWirelessSignal = true;
    public boolean textWirelessTransferStatus = true;
    public boolean textEmergencyLightsStatus = true;
    public boolean textAux1Status = true;
    public boolean textAux2Status = true;
    public boolean textBodyWornCameraStatus = true;
    public boolean otherBlankScreenOnMovement = false;

    /**
     * These two flags have no initializer and so start false.
     */
    public boolean cameraUseCriticalRulesForQuality;
    public boolean cameraAllowHighQuality;

    public int usbReexportOlderThan = 24;

    // Cameras
    public DeviceProfileWGCamera cameraFrontWide = DeviceProfileWGCamera.createDefault();
    public DeviceProfileWGCamera cameraCabin = DeviceProfileWGCamera.createDefault();
    public DeviceProfileWGCamera cameraRear = DeviceProfileWGCamera.createDefault();
    public DeviceProfileWGCamera cameraLeft = DeviceProfileWGCamera.createDefault();
    public DeviceProfileWGCamera cameraRight = DeviceProfileWGCamera.createDefault();
    public DeviceProfileWGCamera cameraIp1 = DeviceProfileWGCamera.createDefaultForIP();
    public DeviceProfileWGCamera cameraIp2 = DeviceProfileWGCamera.createDefaultForIP();

    // Audio Sources
    public DeviceProfileVehicleMic wired1Mic = new DeviceProfileVehicleMic("Wired 1 Mic");
    public DeviceProfileVehicleMic wired2Mic = new DeviceProfileVehicleMic("Wired 2 Mic");
    public DeviceProfileVehicleMic cabinCameraMic = new DeviceProfileVehicleMic("Cabin Camera Mic");
    public DeviceProfileVehicleMic wireless1Mic = new DeviceProfileVehicleMic("Wireless 1 Mic");
    public DeviceProfileVehicleMic wireless2Mic = new DeviceProfileVehicleMic("Wireless 2 Mic");

    // Automation
    public boolean autoOnWirelessMic = true;

    // PAR
    public boolean parEnabled = false;
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, that is five minutes.
     */
    public int parBeaconTimeoutMs = 5 * 60 * 1000;
    public int detectionThreshold = 1;
    public int parSensitivityRangeRssi = -120;

    /**
     * Returns a new instance each call, identical to the plain constructor except that the
     * inherited preEventRecording is set to 60.
     */
    public static DeviceProfileM500ConfigAdto getDefault() {
        final DeviceProfileM500ConfigAdto configuration = new DeviceProfileM500ConfigAdto();
        configuration.preEventRecording = 60;

        return configuration;
    }
}
