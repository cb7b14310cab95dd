/*
 * Groups four profile-wide settings, three booleans and one int, each under a short Gson key.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.google.gson.annotations.SerializedName;

public class GlobalProfileSettingsAdto {
    /**
     * Because all four are primitives, an unset value goes out as false or 0, never as a missing
     * key.
     */
    @SerializedName("ec")
    public boolean deviceExpectConnectivityOnCharger;

    @SerializedName("cl")
    public int deviceConnectionLossRestartTime;

    @SerializedName("pc")
    public boolean partialChargeBattery;

    @SerializedName("swc")
    public boolean shutdownWhenCharged;
}
