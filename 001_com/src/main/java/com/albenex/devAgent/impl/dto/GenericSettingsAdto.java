/*
 * Carries generic device settings, made up only of BLE pairings as raw JSON.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonObject;

public class GenericSettingsAdto {
    public JsonObject blePairings;
}
