package com.albenex.pss.licence.model;

import com.google.gson.annotations.SerializedName;

/** The type of device licence. */
public enum PssDeviceLicenceType {
    /** The licences which form the base-line subscription for each device. */
    STANDARD,

    /** Extra licences that can be issued to Connect plans to add additional functionality to the standard subscription. */
    @SerializedName(value = "CONNECT", alternate = "CORE") CONNECT,

    /** An upgrade to an existing standard licence. */
    UPGRADE,
}
