/*
 * Links a device profile family and profile UUID with two sets of assignment pairing info, one
 * under the pairing mutex key and one under the peer-assisted key.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class UserProfilePairingInfoCtdo {
    @SerializedName(value = "f")
    public DeviceProfileFamily family;

    @SerializedName(value = "dp")
    public UUID deviceProfile;

    @SerializedName(value = "pm")
    public AssignDevicePairingInfoCdto pairingMutexInfo;

    @SerializedName(value = "pa")
    public AssignDevicePairingInfoCdto peerAssistedInfo;




}
