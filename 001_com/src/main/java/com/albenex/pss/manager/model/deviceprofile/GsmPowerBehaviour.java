/*
 * Three GSM power behaviours as plain enum constants with no attached values.
 */
package com.albenex.pss.manager.model.deviceprofile;

public enum GsmPowerBehaviour {
    MANUAL, ALWAYS_ON, AUTOMATIC
}
