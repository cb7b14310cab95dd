/*
 * Bundles a username, an RFID string and the detailed user info object, written by Gson under the
 * keys u, r and i.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.google.gson.annotations.SerializedName;

public class UserAdto {
    @SerializedName("u")
    public String username;

    @SerializedName("r")
    public String rfid;

    @SerializedName("i")
    public UserInfoAdto info;

    public UserAdto() {

    }

    public UserAdto(String username, String rfid, UserInfoAdto info) {
        this.username = username;
        this.rfid = rfid;
        this.info = info;
    }
}
