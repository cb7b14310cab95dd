package com.albenex.pss.licence.model;

import com.google.gson.annotations.SerializedName;

/**
 * Aggregated device groups or licence bundles e.g. VT100, VT50 -> VIDEOTAG grant.
 */
public enum PssDeviceLicenceGroup {
    VIDEOBADGE(true),
    VIDEOTAG(true),
    BODYWORN(true),
    M500(true), //M500s inherit from CVM
    /**
     * Serialised as "V700" while the constant is named VSERIES, so stored JSON uses "V700".
     */
    @SerializedName("V700") VSERIES(true),
    UNKNOWN(false); // used for devices with licence IDs not recognised by this release

    private boolean recorderDevice;

    PssDeviceLicenceGroup(boolean recorderDevice) {
        this.recorderDevice = recorderDevice;
    }

    /**
     * UNKNOWN groups come from unrecognised licence IDs and cannot be granted.
     */
    public boolean canGrant() {
        return this != UNKNOWN;
    }

    public boolean isRecorderLicenceGroup() {
        return this.recorderDevice;
    }

    /**
     * Inheritance from the CVM currently follows the recorder flag exactly.
     */
    public boolean inheritFromCvm() {
        return this.recorderDevice;
    }
}
