/*
 * Holds an antivirus scanning policy as public fields: an on/off flag, API URL, key, scan size
 * limit, and scan modes for media and non-media files. A nested Hibernate user type is used for
 * storage. getDefault returns a disabled policy with fixed limits and modes. fromAdto copies an
 * API transfer object and passes any new key through a KeyEncryptor.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.opswat.AntivirusScanMode;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.AntivirusPolicySettingsAdto;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class AntivirusPolicySettings implements Serializable {

    private static final long serialVersionUID = -3385203434008784802L;

    public boolean opswatEnabled;
    public String opswatApiUrl;
    @JsonRedact
    public String opswatApiKey;
    public long opswatScanMaxSize;
    public AntivirusScanMode opswatScanModeMedia;
    public AntivirusScanMode opswatScanModeNonMedia;

    public static class AntivirusPolicySettingsUserType extends JsonUserType<AntivirusPolicySettings> {

        public AntivirusPolicySettingsUserType() {
            super(AntivirusPolicySettings.class);
        }

    }

    public static AntivirusPolicySettings getDefault(String defaultOpswatApiUrl) {
        AntivirusPolicySettings policy = new AntivirusPolicySettings();
        // Disabled by default; only the URL comes from the caller.
        policy.opswatEnabled = false;
        policy.opswatApiUrl = defaultOpswatApiUrl;
        policy.opswatApiKey = "";
        policy.opswatScanMaxSize = 250000000;
        policy.opswatScanModeMedia = AntivirusScanMode.SCAN_SMALL_FAIL_LARGE;
        policy.opswatScanModeNonMedia = AntivirusScanMode.SCAN_SMALL_PASS_LARGE;
        return policy;
    }

    /**
     * Fields are copied as given, with no range or null checks.
     */
    public static AntivirusPolicySettings fromAdto(KeyEncryptor keyEncryptor, AntivirusPolicySettingsAdto adto) throws ScrambleKeyMissingException, EncryptionFailureException {
        AntivirusPolicySettings antivirusSettings = new AntivirusPolicySettings();

        antivirusSettings.opswatEnabled = adto.opswatEnabled;
        antivirusSettings.opswatApiUrl = adto.opswatApiUrl;
        antivirusSettings.opswatScanMaxSize = adto.opswatScanMaxSize;
        antivirusSettings.opswatScanModeMedia = adto.opswatScanModeMedia;
        antivirusSettings.opswatScanModeNonMedia = adto.opswatScanModeNonMedia;

        // The -(noChange)- marker leaves opswatApiKey null on the returned object instead of
        // encrypting it. Any other value goes to keyEncryptor.encrypt, whose exceptions propagate
        // to the caller.
        if (!StringUtil.areEqual(adto.opswatApiKey, "-(noChange)-")) {
            antivirusSettings.opswatApiKey = keyEncryptor.encrypt(adto.opswatApiKey);
        }

        return antivirusSettings;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches any AntivirusPolicySettings, subclasses included. Strings are compared through
        // StringUtil.areEqual, and scan modes are compared by identity, which for enum constants
        // is value equality.
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AntivirusPolicySettings)) {
            return false;
        }

        AntivirusPolicySettings settingsObj = (AntivirusPolicySettings) obj;

        return settingsObj.opswatEnabled == this.opswatEnabled &&
                StringUtil.areEqual(settingsObj.opswatApiUrl, this.opswatApiUrl) &&
                StringUtil.areEqual(settingsObj.opswatApiKey, this.opswatApiKey) &&
                settingsObj.opswatScanMaxSize == this.opswatScanMaxSize &&
                settingsObj.opswatScanModeMedia == this.opswatScanModeMedia &&
                settingsObj.opswatScanModeNonMedia == this.opswatScanModeNonMedia;
    }
}
