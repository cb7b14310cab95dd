package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

/**
 * Checks the RTA parameters sent by DC firmware against the versions configured in InitSettings.
 */
public class RtaDcRequestParameterValidator {

    private static final Log LOG = Log.makeLog();
    private final InitSettings initSettings;
    private final boolean vmRunningInDevMode;

    RtaDcRequestParameterValidator(InitSettings initSettings) {
        this.initSettings = initSettings;
        // Settings are read once here, and the dev-mode result is fixed for the life of this
        // validator.
        this.vmRunningInDevMode = vmIsDevMode();
    }

    private boolean vmIsDevMode() {
        String vmVersion = initSettings.getVideoManagerVersion();
        String dcMinVersion = initSettings.getMinDCVersionSupportedByRta();
        boolean vmVersionSpecified = !StringUtil.isEmpty(vmVersion) && validVersion(vmVersion);
        boolean dcMinVersionSpecified = !StringUtil.isEmpty(dcMinVersion) && validVersion(dcMinVersion);
        // Dev mode applies when either configured version is missing or fails VERSION_REGEX.
        // Outside dev mode, both configured versions therefore match the regex.
        return !vmVersionSpecified || !dcMinVersionSpecified;
    }

    /**
     * If PSS-M is running in developer mode then we don't care what the DC reports its version as.
     * Note that this has a security implication if a dev version of the DC uploads captures to a
     * PSS-M running in production mode.
     */
    private boolean developerModeOverride(String dcFirmwareVersion) {
        return vmRunningInDevMode || "dev".equals(dcFirmwareVersion);
    }

    /**
     * Validates the optional RTA via DC version request parameters sent from DC firmware.
     *
     * Version rules are:
     *      (a) DC version >= minDCVersionSupportedByRta setting
     *      (b) video manager version >= dcMinRtaVersion
     *
     * @param dcFirmwareVersion the version of the DC firmware as reported by the DC
     * @param dcMinRtaVersion the minimum DC firmware that has support for RTA
     * @param apiVersion the DC RTA REST API version the DC supports
     * @return true if the RTA is supported, else false.
     */
    boolean validRtaRequestParams(String dcFirmwareVersion,
                                   String dcMinRtaVersion,
                                   String apiVersion) {

        // Checked before the parameters are checked, so firmware reporting "dev" passes even with
        // the other parameters empty.
        if (developerModeOverride(dcFirmwareVersion)) return true;

        if (StringUtil.isEmpty(dcFirmwareVersion) || StringUtil.isEmpty(dcMinRtaVersion)
                || StringUtil.isEmpty(apiVersion)) {
            LOG.info("Missing params in request (dcVersion=%s, dcMinRtaVersion=%s, apiVersion=%s)",
                    dcFirmwareVersion, dcMinRtaVersion, apiVersion);
            return false;
        }

        return validateRtaVersions(dcFirmwareVersion, dcMinRtaVersion, apiVersion);
    }

    private boolean validateRtaVersions(String dcFirmwareVersion, String dcMinRtaVersion, String apiVersion) {
        // apiVersion is only checked for format. It is never compared against anything.
        if (!validVersion(dcFirmwareVersion) || !validVersion(dcMinRtaVersion) || !validVersion(apiVersion)) {
            LOG.warn("Malformed version in request (dcVersion=%s, dcMinRtaVersion=%s, apiVersion=%s)",
                    dcFirmwareVersion, dcMinRtaVersion, apiVersion);
            return false;
        }

        String videoManagerVersion = initSettings.getVideoManagerVersion();
        String rtaMinSupportedDcVersion = initSettings.getMinDCVersionSupportedByRta();
        // Both checks are always evaluated so that both warnings can be logged.
        boolean dcFirmwareIsGood = versionGreaterThanEquals(dcFirmwareVersion, rtaMinSupportedDcVersion);
        boolean videoManagerVersionIsGood = versionGreaterThanEquals(videoManagerVersion, dcMinRtaVersion);

        if (!dcFirmwareIsGood) {
            LOG.warn("DC firmware version [%s] below minimum supported version of [%s] : RTA NOT supported",
                    dcFirmwareVersion, rtaMinSupportedDcVersion);
        }
        if (!videoManagerVersionIsGood) {
            LOG.warn("RTA version [%s] below the DC minimum supported version of [%s]: RTA NOT supported",
                    videoManagerVersion, dcMinRtaVersion);
        }

        return dcFirmwareIsGood && videoManagerVersionIsGood;
    }

    private static boolean validVersion(String v) {
        return Version.VERSION_REGEX.matcher(v).matches();
    }

    /**
     * Compares numerically part by part: "1.10" >= "1.9" is true because 10 > 9. When one version
     * is a prefix of the other, the longer one wins, so "1.2.0" >= "1.2" is true and "1.2" >=
     * "1.2.0" is false.
     */
    private static boolean versionGreaterThanEquals(String version, String otherVersion) {
        String[] versionParts = version.split("\\.");
        String[] compareToParts = otherVersion.split("\\.");

        for (int i = 0; i < versionParts.length && i < compareToParts.length; i++) {
            // Every dot-separated part must parse as an int, otherwise NumberFormatException is
            // thrown.
            int v = Integer.parseInt(versionParts[i]);
            int other = Integer.parseInt(compareToParts[i]);
            if (v != other) return v > other;
        }
        return versionParts.length >= compareToParts.length;
    }
}
