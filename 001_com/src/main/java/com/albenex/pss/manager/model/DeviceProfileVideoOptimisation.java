/*
 * Enumerates two video optimisation modes, QUALITY and BALANCED.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileVideoOptimisation {
    QUALITY,
    BALANCED
}
