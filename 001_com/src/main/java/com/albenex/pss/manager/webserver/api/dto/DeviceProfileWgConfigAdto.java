/*
 * Base configuration model for a camera device family. Its initializers give the defaults for time
 * zone, locale, recording buffer, watermark and front camera, and its enums define units, stream
 * resolution and quality, mic recording and user permissions. DeviceProfileWGCamera factories
 * build camera setups from DeviceProfileWGStream values. The subclass serialization hooks keep the
 * deprecated buffer fields in step with their replacements.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceProfileWgConfigAdto {
    public static enum DeviceProfileWGTemperatureUnit {
        CELSIUS, FAHRENHEIT
    }

    public static enum DeviceProfileWGDistanceUnit {
        METRIC, IMPERIAL
    }

    /**
     * Sentinel string stored in locale by default instead of a concrete locale tag.
     */
    public static final String DeviceProfileWGAuto = "auto";

    /**
     * An IANA time zone id used as the initial value; the subclass setDefaults does not change it.
     */
    public String timeZone = "Europe/London";
    public String locale = DeviceProfileWGAuto;
    public boolean otherAllowCovertMode = true;

    public static enum DeviceProfileWGResolution {
        P1080, P720, P480
    }

    public static enum DeviceProfileWGQuality {
        HIGH, MEDIUM, LOW
    }

    public static enum DeviceProfileWGMicRecording {
        ALWAYS, ON_VIDEO, NEVER;
    }

    public static enum DeviceProfileWGUserPermissions {
        ON_OFF, ON, ON_BACKGROUND, ON_OFF_BACKGROUND
    }

    /**
     * The subclass hooks read it only to detect old input, and they always write false to it
     * before output.
     */
    @Deprecated
    public boolean cameraRatfBuffer;

    public boolean cameraRatf = false;

    public static enum DeviceProfileWGRatfRetentionPolicy {
        NONE, TIME_WINDOW, CHECKOUT;
    }

    public DeviceProfileWGRatfRetentionPolicy cameraRatfRetentionPolicy = DeviceProfileWGRatfRetentionPolicy.NONE;

    /**
     * Old form of cameraRatfRetentionPolicyTimeWindowDays. It is copied into that field when the
     * input lacks it, and overwritten from it before output.
     */
    @Deprecated
    public int cameraRatfBufferDays;
    /**
     * Boxed, unlike the int it replaces. It must be non-null whenever populateLegacyFields copies
     * it into cameraRatfBufferDays.
     */
    public Integer cameraRatfRetentionPolicyTimeWindowDays = 0;

    public boolean cameraStopConfirmation = false;
    public boolean cameraAllowPriorityUpload = false;
    public boolean cameraLensDistortionCorrection = true;

    public boolean watermarkShowCompanyLogo = true;
    public boolean watermarkShowTimeStamp = true;
    public boolean watermarkShowDeviceId = true;

    /**
     * Settings for one video stream. The protected no-arg constructor leaves resolution and
     * quality null and frameRate 0.
     */
    public static class DeviceProfileWGStream {
        public DeviceProfileWGResolution resolution;
        public DeviceProfileWGQuality quality;
        public double frameRate;

        protected DeviceProfileWGStream() {
        }

        public DeviceProfileWGStream(DeviceProfileWGResolution res, DeviceProfileWGQuality quality, double frameRate) {
            this.resolution = res;
            this.quality = quality;
            this.frameRate = frameRate;
        }
    }

    public static class DeviceProfileWGCamera {
        public DeviceProfileWGStream primary;
        public DeviceProfileWGStream secondary;
        public DeviceProfileWGUserPermissions userPermissions;

        /**
         * Primary stream 1080p, high quality, 30 fps; secondary 480p, high, 30 fps. Unlike
         * createDefault, userPermissions stays null.
         */
        public static DeviceProfileWGCamera createDefaultForFront() {
            DeviceProfileWGCamera cam = new DeviceProfileWGCamera();
            cam.primary = new DeviceProfileWGStream(DeviceProfileWGResolution.P1080, DeviceProfileWGQuality.HIGH, 30.0D);

            cam.secondary = new DeviceProfileWGStream(DeviceProfileWGResolution.P480, DeviceProfileWGQuality.HIGH, 30.0D);

            return cam;
        }

        /**
         * No secondary stream (it stays null), but permissions are set to ON_OFF.
         */
        public static DeviceProfileWGCamera createDefaultForIP() {
            DeviceProfileWGCamera cam = new DeviceProfileWGCamera();
            cam.primary = new DeviceProfileWGStream(DeviceProfileWGResolution.P1080, DeviceProfileWGQuality.HIGH, 30.0D);

            cam.userPermissions = DeviceProfileWGUserPermissions.ON_OFF;

            return cam;
        }

        /**
         * Only factory that sets both streams and the permissions.
         */
        public static DeviceProfileWGCamera createDefault() {
            DeviceProfileWGCamera cam = new DeviceProfileWGCamera();
            cam.primary = new DeviceProfileWGStream(DeviceProfileWGResolution.P1080, DeviceProfileWGQuality.HIGH, 30.0D);

            cam.secondary = new DeviceProfileWGStream(DeviceProfileWGResolution.P480, DeviceProfileWGQuality.HIGH, 30.0D);

            cam.userPermissions = DeviceProfileWGUserPermissions.ON_OFF;

            return cam;
        }
    }

    public DeviceProfileWGCamera cameraFront = DeviceProfileWGCamera.createDefaultForFront();

    public int recReminderAlerts = -1;
    /**
     * Starts at 0 by Java default; the subclass setDefaults also sets it to 0 explicitly.
     */
    public int preEventRecording;
    public boolean groupMemberStart = true;
    /**
     * Empty array, not null, so a new instance can be iterated without a null check.
     */
    public String[] selectedEventTags = {};

    /**
     * Upload server, port and DNS server have no initializer and stay null unless set.
     */
    public String uploadServer;
    public Integer uploadServerPort;
    public String dnsServer;

    public boolean streamOutsideRecording = false;
}
