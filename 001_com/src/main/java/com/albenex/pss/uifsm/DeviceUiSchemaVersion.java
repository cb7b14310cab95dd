/*
 * Wraps a device's reported UI schema: the raw version name, the matching UiSchemaVersion constant
 * and a string of single-letter capability flags. Instances come from a name and capability pair,
 * from an agent DTO through that same path, or as a copy. The isPre* predicates say whether the
 * device predates a feature. They compare the constant's enum ordinal against a threshold version
 * and, at the version that gained the feature, check for its letter. isSupported and isBetterThan
 * rank two schemas, and the isCapability* helpers test letters and their order within the string.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.uifsm.definitions.UiSchemaVersion;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceUiSchemaVersion {
    public String versionName;
    public UiSchemaVersion version;
    /**
     * Letters are tested with case-sensitive contains, so their order matters only to
     * isCapabilityLessThan and the string's length only to isBetterThan and
     * isPreSlideSwitchSupport.
     */
    public String capabilities;

    protected DeviceUiSchemaVersion() {}

    /**
     * A name valueOf rejects with IllegalArgumentException maps to UNKNOWN while versionName keeps
     * the raw text; a null versionName makes valueOf throw NullPointerException, which is not
     * caught. A null capability string becomes empty, so the contains and length checks below get
     * a string from this path.
     */
    DeviceUiSchemaVersion(String versionName, String capabilities) {
        this.versionName = versionName;
        this.capabilities = capabilities != null ? capabilities : "";

        this.version = null;
        try {
            this.version = UiSchemaVersion.valueOf(versionName);
        } catch (IllegalArgumentException e) {
            this.version = UiSchemaVersion.UNKNOWN;
        }
    }

    DeviceUiSchemaVersion(DeviceUiSchemaVersionAdto adto) {
        this(adto.versionName, adto.capabilities);
    }

    /**
     * Copies the three fields as they are, without deriving version again from versionName.
     */
    DeviceUiSchemaVersion(DeviceUiSchemaVersion other) {
        this.versionName = other.versionName;
        this.version = other.version;
        this.capabilities = other.capabilities;
    }

    /**
     * Builds one object per DTO in input order, each through the string constructor, so
     * unrecognized names become UNKNOWN.
     */
    public static List<DeviceUiSchemaVersion> convertList(List<DeviceUiSchemaVersionAdto> adtoList) {
        ArrayList<DeviceUiSchemaVersion> schemaVersions = new ArrayList<>();
        for (DeviceUiSchemaVersionAdto adto : adtoList) {
            schemaVersions.add(new DeviceUiSchemaVersion(adto));
        }
        return schemaVersions;
    }

    public boolean isPreSlideSwitchSupport() {
        // SUPPORTED BY (in latest state)
        // GENERAL_ANIMATIONS, ""
        // UI_MODES, "*"
        if (version.ordinal() < UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO.ordinal()) return true;
        // At this version the result depends only on how many letters there are, not which: "S"
        // (length 1) gives true, "LS" (length 2) gives false. Any version ordered at or after it,
        // other than this one, returns false.
        if (version == UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO && capabilities.length() < 2) return true;
        return false;
    }

    public boolean isPreHushModeSupport() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "*"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        return false;
    }

    public boolean isPreGeneralAnimations() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "C"
        if (version.ordinal() < UiSchemaVersion.GENERAL_ANIMATIONS.ordinal()) return true;
        // From GENERAL_ANIMATIONS's ordinal upward, an empty capability string alone means pre,
        // and any letter at all counts as support.
        if (capabilities.isEmpty()) return true;
        return false;
    }

    public boolean isPreUiModesSupport() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, ""
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        return false;
    }

    // BLE support is connected to the S capability of DEFINITIONS_AND_CUSTOM_IO generation of UI.
    // Later capabilities do not impact on it, e.g. adding "C" will not disable BLE.
    public boolean isPreBleSupport() {
        // SUPPORTED BY (in latest state)
        // DEFINITIONS_AND_CUSTOM_IO, "LS"
        // DEFINITIONS_AND_CUSTOM_IO, "S"
        if (version.ordinal() > UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO.ordinal()) return false;
        // Anything ordered after DEFINITIONS_AND_CUSTOM_IO is post, as is that version with an S;
        // every lower version returns true regardless of letters.
        if (version == UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO && capabilities.contains("S")) return false;
        return true;
    }

    // Fast Start reporting is not possible for this UI.
    public boolean isPreFastStartReportingSupport() {
        // SUPPORTED BY (in latest state)
        // DEFINITIONS_AND_CUSTOM_IO, "SF"
        // UI_MODES, "F"
        // UI_MODES, "SF"
        if (version.ordinal() < UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO.ordinal()) return true;
        // GENERAL_ANIMATIONS is pre whatever its letters; DEFINITIONS_AND_CUSTOM_IO and UI_MODES
        // need an F, e.g. "SF" gives false, while any other version at or above
        // DEFINITIONS_AND_CUSTOM_IO's ordinal returns false.
        if (version == UiSchemaVersion.GENERAL_ANIMATIONS) return true;
        if (version == UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO || version == UiSchemaVersion.UI_MODES) {
            if (capabilities.contains("F")) return false;
            return true;
        }
        return false;
    }

    // Bookmark reporting is not possible for this UI.
    public boolean isPreBookmarkingSupport() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "l"
        // UI_MODES, "lS"
        if (version.ordinal() < UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO.ordinal()) return true;
        if (version == UiSchemaVersion.GENERAL_ANIMATIONS) return true;
        if (version == UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO || version == UiSchemaVersion.UI_MODES) {
            // Same shape as the fast start check, keyed on a lowercase l; because contains is
            // case-sensitive, an uppercase L does not count.
            if (capabilities.contains("l")) return false;
            return true;
        }
        return false;
    }
    
    public boolean isPreExternalEventsSupport() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "x"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        // Pattern shared by the UI_MODES letter checks that follow: a lower ordinal is pre,
        // UI_MODES is pre only without its letter, and a higher ordinal is post. For example, "Sx"
        // at UI_MODES gives false.
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("x")) return true;
        return false;
    }

    public boolean isPreStopReasonsFixed() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "s"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        // Lowercase s here is a different flag from the uppercase S that
        // isPreServiceRequirementEvents tests.
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("s")) return true;
        return false;
    }

    public boolean isPreUsbConnectedStopReason() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "u"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("u")) return true;
        return false;
    }

    public boolean isPreClearAnimationAction() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "c"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("c")) return true;
        return false;
    }

    public boolean isPreClearAnimationPriority() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "C"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        // Uppercase C, distinct from the lowercase c that isPreClearAnimationAction checks.
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("C")) return true;
        return false;
    }

    public boolean isPreSystemActivityNotification() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "i"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("i")) return true;
        return false;
    }

    public boolean isPreSystemPowerOffStatus() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "P"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("P")) return true;
        return false;
    }

    public boolean isPreTimeBaseSupport() {
        // UI_MODES, "t"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("t")) return true;
        return false;
    }

    public boolean isPreServiceRequirementEvents() { 
        // SUPPORTED BY (in latest state)
        // UI_MODES, "S"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        // Same uppercase S that isPreBleSupport and isPreFastStartRecordingPreRecordingSupport
        // test at DEFINITIONS_AND_CUSTOM_IO, but this check only looks for it at UI_MODES.
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("S")) return true;
        return false;
    }

    public boolean isPreAdditionalManagerStatusMessages() { 
        // SUPPORTED BY (in latest state)
        // UI_MODES, "M"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("M")) return true;
        return false;
    }

    public boolean isPreRadioEmergencyStartStopReason() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "R"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("R")) return true;
        return false;
    }

    public boolean isPreSafetyMode() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "f"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("f")) return true;
        return false;
    }

    public boolean isPreBatteryThresholdConfig() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "b"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true;
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("b")) return true;
        return false;
    }

    public boolean isPreFastStartRecordingPreRecordingSupport() {
        // SUPPORTED BY (in latest state)
        // DEFINITIONS_AND_CUSTOM_IO, "S"
        // GENERAL_ANIMATIONS, ""
        // UI_MODES, "*"
        if (version.ordinal() > UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO.ordinal()) return false;
        // Same rule as isPreBleSupport: post above DEFINITIONS_AND_CUSTOM_IO or with S at it, pre
        // otherwise.
        if (version == UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO && capabilities.contains("S")) return false;
        return true;
    }    
    
    public boolean isPreHushModeEnhancements() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "h"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("h")) return true;
        return false;
    }
    
    public boolean isPreAudioInputMute() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "r"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("r")) return true;
        return false;
    }

    public boolean isPreProximitySecuritySupport() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "o"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("o")) return true;
        return false;
    }

    public boolean isPreAugmentedNetworkingEvents() {
        // SUPPORTED BY (in latest state)
        // UI_MODES, "n"
        if (version.ordinal() < UiSchemaVersion.UI_MODES.ordinal()) return true; 
        if (version == UiSchemaVersion.UI_MODES && !capabilities.contains("n")) return true;
        return false;
    }

    public boolean isSupported() {
        // True for DEFINITIONS_AND_CUSTOM_IO and any constant declared after it, so UNKNOWN's
        // result depends on where it sits in the enum.
        return this.version.ordinal() >= UiSchemaVersion.DEFINITIONS_AND_CUSTOM_IO.ordinal();
    }
    
    /**
     * An unsupported s1 never wins, even against null, and a null s2 loses to any supported s1.
     * Otherwise the higher ordinal wins, and on a tie the longer capability string: UI_MODES "SF"
     * beats UI_MODES "S", while equal lengths such as "S" and "F" give false both ways. s2 is not
     * itself checked with isSupported.
     */
    public static boolean isBetterThan(DeviceUiSchemaVersion s1, DeviceUiSchemaVersion s2) {
        if (!s1.isSupported()) return false;
        if (s2 == null) return true;
        int c = Integer.compare(s1.version.ordinal(), s2.version.ordinal());
        if (c != 0) return c > 0; // ordinal - tells relatively new UI
        return StringUtil.defaultIfEmpty(s1.capabilities, "").length() > StringUtil.defaultIfEmpty(s2.capabilities, "").length(); // more literals - tells more capabilities
    }

    public boolean isCapabilityValid(UiSchemaVersion versionName, char capability) {
        // Requires an exact version match, so a letter present under a different version still
        // reads as invalid.
        if (this.version != versionName) return false;
        return capabilities.contains(String.valueOf(capability));
    }

    public boolean isCapabilityValid(UiSchemaVersion versionName, String capability) {
        if (this.version != versionName) return false;
        // Strings longer than one character throw; an empty string counts as valid whenever the
        // version matches.
        if (capability.length() > 1) throw new RuntimeException("Capability string longer than a single character");
        return capability.isEmpty() || capabilities.contains(String.valueOf(capability.charAt(0)));
    }

    public boolean isCapabilityLessThan(char left, char right) {
        // Compares the first index of each letter. An absent letter has index -1 and so ranks
        // below any present letter, and two absent letters give false. With "lS", ('l','S') is
        // true and ('S','l') false.
        int indexOfLeft = capabilities.indexOf(String.valueOf(left));
        int indexOfRight = capabilities.indexOf(String.valueOf(right));
        return indexOfLeft < indexOfRight;
    }

    public boolean isCapabilityLessThan(String left, String right) {
        if (left.length() > 1 || right.length() > 1) throw new RuntimeException("Capability string longer than a single character");
        // An empty left ranks below a right letter present in the capabilities, and a right letter
        // that is absent throws; a non-empty left never ranks below an empty right.
        if (left.isEmpty()) {
            if (right.isEmpty()) {
                return false;
            } else {
                if (capabilities.contains(String.valueOf(right.charAt(0)))) {
                    return true;
                } else {
                    throw new RuntimeException("Right caps not valid");
                }
            }
        } else {
            if (right.isEmpty()) {
                return false;
            } else {
                // Both sides non-empty: the same index comparison as the char overload, including
                // -1 for absent letters.
                int indexOfLeft = capabilities.indexOf(String.valueOf(left.charAt(0)));
                int indexOfRight = capabilities.indexOf(String.valueOf(right.charAt(0)));
                return indexOfLeft < indexOfRight;
            }
        }
    }

    @Override
    public String toString() {
        return "DeviceUiSchemaVersion{" +
                "versionName='" + versionName + '\'' +
                ", version=" + version +
                ", capabilities='" + capabilities + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so subclass instances never compare equal; all three
        // fields take part, matching the fields hashCode uses.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceUiSchemaVersion that = (DeviceUiSchemaVersion) o;
        return Objects.equals(versionName, that.versionName) && version == that.version && Objects.equals(capabilities, that.capabilities);
    }

    @Override
    public int hashCode() {
        return Objects.hash(versionName, version, capabilities);
    }
}
