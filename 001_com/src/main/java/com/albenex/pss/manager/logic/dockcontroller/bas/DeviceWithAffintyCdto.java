/*
 * Links a device id string to a user and a start time, written by Gson under the keys d, u and s.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.google.gson.annotations.SerializedName;

public class DeviceWithAffintyCdto {
    @SerializedName("d")
    public String did;

    @SerializedName("u")
    public String user;

    @SerializedName("s")
    public long start;

    public DeviceWithAffintyCdto() {
    }

    /**
     * The parameter names differ from the fields: userAffinity fills user, and
     * userAffinityStartTime fills start.
     */
    public DeviceWithAffintyCdto(String did, String userAffinity, long userAffinityStartTime) {
        this.did = did;
        this.user = userAffinity;
        this.start = userAffinityStartTime;
    }

}
