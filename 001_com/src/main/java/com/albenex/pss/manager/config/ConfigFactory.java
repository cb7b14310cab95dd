/*
 * Builds config transfer objects either from Gson JSON trees or from plain arguments. Each JSON
 * method makes a fresh Gson through ConfigGsonBuilder.createSimpleGson and binds the tree to one
 * target class, so the mapping follows the SerializedName keys on that class. Calls share no
 * state. The argument-based methods set only the fields they are given and leave the rest at fixed
 * values.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ConfigFactory {

    public static WifiProfileCdto wifiProfileFromJson (JsonObject json) {
        return ConfigGsonBuilder.createSimpleGson().fromJson(json, WifiProfileCdto.class);
    }

    public static List<WifiNetworkWithStaticIpCdto> networksFromJson (JsonElement json) {

        // The anonymous TypeToken keeps the element type that erasure would drop, so Gson builds
        // WifiNetworkWithStaticIpCdto elements rather than generic maps, and the result is an
        // ArrayList.
        return ConfigGsonBuilder.createSimpleGson().fromJson(json, new TypeToken<ArrayList<WifiNetworkWithStaticIpCdto>>(){}.getType());
    }

    public static DeviceProfileCdto deviceProfileFromJson(JsonObject json) {
        return ConfigGsonBuilder.createSimpleGson().fromJson(json, DeviceProfileCdto.class);
    }

    public static StaticIpAddressConfigCdto staticIpAddressCongicFromJson(JsonObject json) {
        return ConfigGsonBuilder.createSimpleGson().fromJson(json, StaticIpAddressConfigCdto.class);
    }

    /**
     * DeviceCdto has no SerializedName keys, so the JSON must use the Java field names, such as
     * serialNumber and longId.
     */
    public static DeviceCdto deviceFromJson(JsonObject json) {
        return ConfigGsonBuilder.createSimpleGson().fromJson(json, DeviceCdto.class);
    }

    public static DeviceCdto deviceFromParams(String serialNumber, String shortId, String longId) {
        // Always builds a non-source device, because isSource is fixed to false.
        return new DeviceCdto(false, serialNumber, shortId, longId);
    }

    public static DeviceOperatorCdto deviceOperatorFromJson(JsonObject json) {
        return ConfigGsonBuilder.createSimpleGson().fromJson(json, DeviceOperatorCdto.class);
    }

    public static PssFirmwareCdto firmwareFromParams(PssUiCapabilities uiCaps, List<DeviceUiSchemaVersionAdto> uiFsmSchemaSupport) {
        // Config capabilities are left null; only UI capabilities and schema support are set.
        return new PssFirmwareCdto(uiCaps, uiFsmSchemaSupport, null);
    }

    public static PssHardwareCdto hardwareFromParams(String uiLayout) {
        return new PssHardwareCdto(uiLayout);
    }

    /**
     * Sets operator, state and action; preAssigned is not touched, so it stays false.
     */
    public static PendingOperatorAssignmentCdto pendingAssignmentFromParams(DeviceOperatorCdto operator , DeviceAssignmentStateCdto assignmentState, DeviceAssignmentAction assignmentAction) {

        PendingOperatorAssignmentCdto assignment = new PendingOperatorAssignmentCdto();

        assignment.operator = operator;
        assignment.assignmentState = assignmentState;
        assignment.assignmentAction = assignmentAction;

        return assignment;

    }

}
