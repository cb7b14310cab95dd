/*
 * Key object for an unassigned device's UI profile, combining UI capabilities, schema info,
 * profile family and layout with an int derived from the UI model. The model is not stored: its
 * JSON text from ConfigGsonBuilder's simple Gson is hashed once in the constructor, so equality
 * rests on that int, and later changes to the model do not change the key.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.Objects;

public class UnassignedDeviceProfileHash {

    private final PssUiCapabilities uiCaps;
    private final UiModel.DeviceUiSchemaInfo schemaInfo;
    private final DeviceProfileFamily deviceProfileFamily;
    private final DeviceUiLayout deviceUiLayout;
    public final int hash;

    public UnassignedDeviceProfileHash(UiModel.DeviceUiSchemaInfo schemaInfo, PssUiCapabilities uiCaps, DeviceProfileFamily deviceProfileFamily, DeviceUiLayout deviceUiLayout, UiModel fsm) {
        this.schemaInfo = schemaInfo;
        this.uiCaps = uiCaps;
        this.deviceProfileFamily = deviceProfileFamily;
        this.deviceUiLayout = deviceUiLayout;
        this.hash = getFsmJsonHash(fsm);
    }

    private int getFsmJsonHash(UiModel fsm) {
        // String.hashCode of the serialized JSON, so two models with the same JSON text give the
        // same value.
        return ConfigGsonBuilder.createSimpleGson().toJson(fsm).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnassignedDeviceProfileHash that = (UnassignedDeviceProfileHash) o;
        // Family and layout are compared by identity and the rest with Objects.equals; hashCode
        // uses the same five fields, which keeps it consistent with equals.
        return hash == that.hash &&
                Objects.equals(uiCaps, that.uiCaps) &&
                Objects.equals(schemaInfo, that.schemaInfo) &&
                deviceProfileFamily == that.deviceProfileFamily &&
                deviceUiLayout == that.deviceUiLayout;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uiCaps, schemaInfo, deviceProfileFamily, deviceUiLayout, hash);
    }
}
