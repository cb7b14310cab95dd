/*
 * Carries pairing state for a device assignment: whether an operator pairing mutex is held, plus
 * BLE and Bluetooth pairing strings, each written by Gson under a short key.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class AssignDevicePairingInfoCdto {
    @SerializedName("op")
    public boolean hasOperatorPairingMutex;
    @SerializedName("ble")
    public String blePairings;
    @SerializedName("blu")
    public String bluetoothPairings;

    public AssignDevicePairingInfoCdto() {
        // default constructor
    }
    /**
     * The boolean comes last here but is the first field, so check argument order at call sites.
     */
    public AssignDevicePairingInfoCdto(String blePairings, String bluetoothPairings, boolean hasOperatorMutex) {
        this.hasOperatorPairingMutex = hasOperatorMutex;
        this.blePairings = blePairings;
        this.bluetoothPairings = bluetoothPairings;
    }



}
