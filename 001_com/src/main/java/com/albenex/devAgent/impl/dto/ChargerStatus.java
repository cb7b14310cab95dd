/*
 * Names the charger states a device can report in its battery status.
 */
package com.albenex.devAgent.impl.dto;

public enum ChargerStatus {
    unknown,
    discharging,
    disabled,
    precharge,
    done,
    charge,
    fault_sleep,
    half,

}
