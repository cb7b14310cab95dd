/*
 * Gathers one device profile's settings as per-family sections that Gson reads and writes under
 * the family names, using one shared Gson instance. getDefault fills only the section for the
 * requested family, while parsed JSON may hold any mix of sections. Most read accessors try the
 * PSSX section picked by getPssxConfiguration (v500, then v200, then vb400), then vb, and
 * otherwise return a fixed fallback. getLegacyGestures turns a gesture set into the boolean flags
 * of LegacyGestures.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.LegacyGestures;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500EConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileV700ConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceProfileConfiguration {
    /**
     * Shared by every parse and serialize method here, so JSON keys follow the SerializedName
     * annotations on the family fields.
     */
    private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();

    /**
     * A null section means that family is not configured, and the accessors below decide which
     * family applies by testing these fields for null.
     */
    @SerializedName("VB_400") public VB400DeviceProfileConfiguration vb400;
    @SerializedName("VB") public VBDeviceProfileConfiguration vb;
    @SerializedName("VT") public VTDeviceProfileConfiguration vt;
    @SerializedName("M500") public DeviceProfileM500ConfigAdto m500;
    @SerializedName("M500E") public DeviceProfileM500EConfigAdto m500e;
    @SerializedName("V700") public DeviceProfileV700ConfigAdto v700;
    @SerializedName("SVX") public DeviceProfileSvxConfigAdto svx;
    @SerializedName("BW") public BwDeviceProfileConfiguration bw;
    @SerializedName("V500") public V500DeviceProfileConfiguration v500;
    @SerializedName("V200") public V200DeviceProfileConfiguration v200;
    /**
     * getDefault sets a bare Object here so the GENERIC section is non-null; no accessor in this
     * class reads it.
     */
    @SerializedName("GENERIC") public Object generic;

    public String jsonOverrides;
    public String settingsOverrides;

    public static DeviceProfileConfiguration fromString(String string) {
        return GSON.fromJson(string, DeviceProfileConfiguration.class);
    }

    public static DeviceProfileConfiguration fromObject(JsonObject object) {
        return GSON.fromJson(object, DeviceProfileConfiguration.class);
    }

    public JsonObject toJsonObject() {
        return (JsonObject) GSON.toJsonTree(this);
    }

    public String toJsonString() {
        return GSON.toJson(this);
    }

    /**
     * Sets exactly one section, chosen by family, and leaves the rest null; a family outside the
     * listed cases yields an object with every section null. For example, getDefault(V500) sets
     * only v500, so getPssxConfiguration then returns it. A null family throws
     * NullPointerException from the switch.
     */
    public static DeviceProfileConfiguration getDefault(DeviceProfileFamily family) {
        DeviceProfileConfiguration configuration = new DeviceProfileConfiguration();
        switch (family) {
            case VB_400: configuration.vb400 = VB400DeviceProfileConfiguration.getDefault(); break;
            case VB: configuration.vb = VBDeviceProfileConfiguration.getDefault(); break;
            case VT: configuration.vt = VTDeviceProfileConfiguration.getDefault(); break;
            case M500: configuration.m500 = DeviceProfileM500ConfigAdto.getDefault(); break;
            case M500E: configuration.m500e = DeviceProfileM500EConfigAdto.getDefault(); break;
            case V700: configuration.v700 = DeviceProfileV700ConfigAdto.getDefault(); break;
            case SVX: configuration.svx = DeviceProfileSvxConfigAdto.getDefault(); break;
            case BW: configuration.bw = BwDeviceProfileConfiguration.getDefault(); break;
            case V500: configuration.v500 = V500DeviceProfileConfiguration.getDefault(); break;
            case V200: configuration.v200 = V200DeviceProfileConfiguration.getDefault(); break;
            case GENERIC: configuration.generic = new Object(); break;
            default: break;
        }
        return configuration;
    }

    /**
     * Falls through the PSSX section, then vb, then STANDARD; a profile with only vt or m500 set
     * gets STANDARD.
     */
    public DeviceProfileVideoResolution getVideoResolution() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        if (c != null) return c.videoResolution;
        if (vb != null) return vb.videoResolution;
        return DeviceProfileVideoResolution.STANDARD;
    }

    /**
     * Returns 0 when neither a PSSX nor a vb section exists.
     */
    public int getFrameRate() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        if (c != null) return c.frameRate;
        if (vb != null) return vb.frameRate;
        return 0;
    }

    /**
     * Only PSSX sections supply an encoder here, so a vb-only profile yields null.
     */
    public DeviceProfileVideoEncoder getVideoEncoder() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        return (c != null) ? c.videoEncoder : null;
    }

    /**
     * Null when neither a PSSX nor a vb section exists, a value getLegacyGestures accepts.
     */
    public GesturesAdto getGestures() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        if (c != null) return c.gestures;
        if (vb != null) return vb.gestures;
        return null;
    }

    public int getPrerecordSeconds() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        if (c != null) return c.prerecordSeconds;
        if (vb != null) return vb.prerecordSeconds;
        return 0;
    }

    /**
     * Null without a BW section; a default BW section gives the empty string.
     */
    public String getExternalAppServer() {
        return (bw != null) ? bw.externalAppServer : null;
    }

    public DeviceModeSettings getDeviceModeSettings() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        if (c != null) return c.deviceModeSettings;
        return (vb != null) ? vb.deviceModeSettings : null;
    }

    /**
     * False whenever there is no PSSX section, whatever other families are set.
     */
    public boolean requiresOperatorPairingMutex() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        return (c != null) && (c.requiresOperatorPairingMutex());
    }

    /**
     * True only when a PSSX section exists, reports the mobile app enabled, and its connection
     * method equals the argument; vb and other families never match.
     */
    private boolean isUsingCompanionAppConnectionMethod(CompanionAppConnectionMethod companionAppConnectionMethod)
    {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        return (c != null) &&
                (c.isMobileAppEnabled()) &&
                (c.companionAppConnectionMethod == companionAppConnectionMethod);
    }

    public boolean requiresWifi()
    {
        return isUsingCompanionAppConnectionMethod(CompanionAppConnectionMethod.WIFI);
    }

    /**
     * The V500 family is exempt. Example: a vb400 section with the app enabled and
     * WIFI_ACCESS_POINT gives true, while a v500 section whose family is V500 with the same
     * settings gives false. With no PSSX section the helper returns false, so the result is false.
     */
    public boolean prohibitsWifiProfile() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        return (c == null || !DeviceProfileFamily.V500.equals(c.family)) && isUsingCompanionAppConnectionMethod(CompanionAppConnectionMethod.WIFI_ACCESS_POINT);
    }

    /**
     * Looks only at vb: a profile without a vb section counts as compatible, even with a high PSSX
     * frame rate; vb at 25 passes and vb at 30 fails.
     */
    public boolean isCompatibleWithRtsp() { return (vb == null) || (vb.frameRate < 30);}

    public boolean isBurninDateTime() {
        PssxDeviceProfileConfiguration c = getPssxConfiguration();
        if (c != null) return c.burnInDateTime;
        if (vb != null) return vb.burnInDateTime;
        if (vt != null) return vt.burnInDateTime;
        return false;
    }

    /**
     * Returns a view that reads the captured gesture set on every call, so later edits to that set
     * change the answers; a null set makes every flag false.
     */
    public static LegacyGestures getLegacyGestures(GesturesAdto gestures) {
        return new LegacyGestures() {
            // True if a click or a hold on input B or C alone maps to starting, stopping or
            // toggling recording.
            @Override
            public boolean getSingleButtonRecordControl() {
                if(gestures == null){
                    return false;
                }
                return isRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.B}, GestureAction.CLICK)) ||
                    isRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.C}, GestureAction.CLICK)) ||
                    isRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.B}, GestureAction.HOLD)) ||
                    isRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.C}, GestureAction.HOLD));
            }

            private boolean isRecordingAction(GestureIntent action){
                return action == GestureIntent.START_RECORDING || action == GestureIntent.STOP_RECORDING ||
                    action == GestureIntent.TOGGLE_RECORDING;
            }

            // An inverse test: true unless a click on B, C, B and C together, or F stops or
            // toggles recording. Example: B click mapped to TOGGLE_RECORDING gives false, a set
            // lacking all four clicks gives true, but a null set gives false.
            @Override
            public boolean getHoldToStopRecording() {
                if (gestures == null) {
                    return false;
                }
                return !(isStopRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.B}, GestureAction.CLICK)) ||
                    isStopRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.C}, GestureAction.CLICK)) ||
                    isStopRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.B, GestureInput.C}, GestureAction.CLICK)) ||
                    isStopRecordingAction(gestures.getAction(new GestureInput[]{GestureInput.F}, GestureAction.CLICK)));
            }

            private boolean isStopRecordingAction(GestureIntent action) {
                return action == GestureIntent.STOP_RECORDING || action == GestureIntent.TOGGLE_RECORDING;
            }

            // Matches a covert-mode intent bound to any input and any gesture kind, not a hold
            // specifically; the bookmark check below works the same way.
            @Override
            public boolean getHideLedsOnHold() {
                return isActionAvailable(gestures, GestureIntent.TOGGLE_COVERT_MODE) || isActionAvailable(gestures, GestureIntent.ENTER_COVERT_MODE);
            }

            @Override
            public boolean getBookmarkOnClick() {
                return isActionAvailable(gestures, GestureIntent.BOOKMARK);
            }
        };
    }

    /**
     * Scans the raw gesture list for the intent, ignoring which inputs or gesture kind trigger it;
     * the getters above call getAction instead where inputs matter.
     */
    private static boolean isActionAvailable(GesturesAdto gestures, GestureIntent action){
        if(gestures == null) return false;
        for(GestureAdto g : gestures.gestures){
            if(g.action == action) return true;
        }
        return false;
    }

    /**
     * Returns a default without storing it, so vt stays null and changes to the returned object
     * are not kept here; the three methods below behave the same.
     */
    public VTDeviceProfileConfiguration getVtConfigurationOrDefault() {
        return (vt != null) ? vt : VTDeviceProfileConfiguration.getDefault();
    }
    public VB400DeviceProfileConfiguration getVB400ConfigurationOrDefault() {
        return (vb400 != null) ? vb400 : VB400DeviceProfileConfiguration.getDefault();
    }
    public V500DeviceProfileConfiguration getV500ConfigurationOrDefault() {
        return (v500 != null) ? v500 : V500DeviceProfileConfiguration.getDefault();
    }
    public V200DeviceProfileConfiguration getV200ConfigurationOrDefault() {
        return (v200 != null) ? v200 : V200DeviceProfileConfiguration.getDefault();
    }

    /**
     * Fixed priority v500, then v200, then vb400; if several are set the later ones are ignored,
     * and null is returned when none is. Every PSSX-based accessor above depends on this order.
     */
    public PssxDeviceProfileConfiguration getPssxConfiguration() {
        if (v500 != null) return v500;
        if (v200 != null) return v200;
        return vb400;
    }
    
    /**
     * Returns the named section as stored, possibly null; a non-PSSX family throws
     * IllegalArgumentException and a null family throws NullPointerException.
     */
    public PssxDeviceProfileConfiguration getPssxConfiguration(DeviceProfileFamily family) {
        switch (family) {
            case VB_400: return vb400;
            case V500: return v500;
            case V200: return v200;
        }
        throw new IllegalArgumentException("Unsupported Pssx Device Profile Family: " + family);
    }
    
    /**
     * Absent PSSX sections are replaced by defaults; other families give null here instead of the
     * exception thrown above.
     */
    public PssxDeviceProfileConfiguration getPssxConfigurationOrDefault(DeviceProfileFamily family) {
        switch (family) {
            case VB_400: return getVB400ConfigurationOrDefault();
            case V500: return getV500ConfigurationOrDefault();
            case V200: return getV200ConfigurationOrDefault();
        }
        return null;
    }

    /**
     * Relies on getDefault having created the m500 section, then replaces its selected tags with a
     * one-element array holding firstEventTag, even if null; the three factories below do the same
     * for their families.
     */
    public static DeviceProfileConfiguration getDefaultM500(String firstEventTag) {
        DeviceProfileConfiguration c = getDefault(DeviceProfileFamily.M500);
        c.m500.selectedEventTags = new String[] {firstEventTag};
        return c;
    }

    public static DeviceProfileConfiguration getDefaultM500E(String firstEventTag) {
        DeviceProfileConfiguration c = getDefault(DeviceProfileFamily.M500E);
        c.m500e.selectedEventTags = new String[] {firstEventTag};
        return c;
    }

    public static DeviceProfileConfiguration getDefaultV700(String firstEventTag) {
        DeviceProfileConfiguration c = getDefault(DeviceProfileFamily.V700);
        c.v700.selectedEventTags = new String[] {firstEventTag};
        return c;
    }

    public static DeviceProfileConfiguration getDefaultSvx(String firstEventTag) {
        DeviceProfileConfiguration c = getDefault(DeviceProfileFamily.SVX);
        c.svx.selectedEventTags = new String[] {firstEventTag};
        return c;
    }
}
