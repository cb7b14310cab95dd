/*
 * Reports one device's state as seen by an agent: identity, raw hardware and firmware JSON,
 * connection status, any error, discovered and deleted files, location, battery, capabilities,
 * upgrade progress and BLE pairings.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ExternalAgentDeviceDto {
    public String did;
    public String type;
    public JsonElement hardware;
    public JsonElement firmware;
    public String shortId;
    public JsonElement configuration;
    public ExternalAgentDeviceStatus status;
    public ErrorDto error;
    /**
     * Boxed Booleans here and in suppressIdle can be null, leaving the flag unset rather than
     * false.
     */
    public Boolean touchAssigning;
    public List<ExternalAgentFileDto> discoveredFiles;
    public List<String> deletedFiles;
    public Boolean suppressIdle;
    public JsonElement location;
    public BatteryStatus batteryStatus;
    public JsonArray deviceCapabilities;
    public ExternalAgentUpgradeStatusDto upgradeStatus;
    public JsonObject blePairings;
}
