/*
 * Says for a Wi-Fi network whether streaming, upload and docking are allowed, and keeps a separate
 * set of the same three flags under pss4-prefixed keys.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class WifiNetworkBehaviourCdto {

    @SerializedName(value = "se")
    public boolean streamingEnabled;
    @SerializedName(value = "ue")
    public boolean uploadEnabled;
    @SerializedName(value = "da")
    public boolean dockingAllowed;

    /**
     * These pss4 flags are independent fields; setting the first three leaves them unchanged.
     */
    @SerializedName(value = "pss4se")
    public boolean pss4StreamingEnabled;
    @SerializedName(value = "pss4ue")
    public boolean pss4UploadEnabled;
    @SerializedName(value = "pss4da")
    public boolean pss4DockingAllowed;

    /**
     * Leaves all six flags false, so a JSON input that lacks a key turns that behaviour off.
     */
    public WifiNetworkBehaviourCdto () {
    	/* default constructor */
    }

    /**
     * Arguments follow the field order: the three general flags first, then the three pss4 flags.
     */
    public WifiNetworkBehaviourCdto (
            boolean streamingEnabled,
            boolean uploadEnabled,
            boolean dockingAllowed,
            boolean pss4StreamingEnabled,
            boolean pss4UploadEnabled,
            boolean pss4DockingAllowed) {

        this.streamingEnabled = streamingEnabled;
        this.uploadEnabled = uploadEnabled;
        this.dockingAllowed = dockingAllowed;

        this.pss4StreamingEnabled = pss4StreamingEnabled;
        this.pss4UploadEnabled = pss4UploadEnabled;
        this.pss4DockingAllowed = pss4DockingAllowed;
    }

}
