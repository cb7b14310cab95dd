/*
 * Wraps one protocol message as a Type tag and a payload whose class depends on the tag, and
 * converts it to and from JSON of the form {"type": name, "value": payload}. classForType is the
 * single table of payload classes, used both by the constructor's assertion and by the
 * deserializer. registerTypeAdapters installs the envelope adapter and the payload adapters into a
 * GsonBuilder, which can then be handed to JsonStreamer's reader and writer. A type name that is
 * not recognised is kept, not rejected: it becomes an unknown message that carries the name.
 */
package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.util.json.adapters.DateToTimestampTypeAdapter;
import com.albenex.pss.util.ObjectUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.sql.Timestamp;
import java.util.Date;

public class Message {
    /**
     * Constant names are the names sent on the wire, since deserialization looks them up with
     * valueOf; renaming one changes the protocol.
     */
    public static enum Type {
        interfaceVersion,
        requestDeviceCapabilities,
        deviceCapabilities,
        requestCapsConfiguration,
        capsConfiguration,
        capsConfigure,
        touchAssignEnable,
        batteryStatusEnable,
        batteryStatus,
        reassignRequestStatus,
        reassignStatus,
        reassignConfigure,
        reassignConfigureResponse,
        reassignClear,
        reassignUpdateTimeZone,
        clockSyncEnable,
        clockSync,
        clockSyncStatus,
        unknown,
    }

    private Type type;
    private Object value;

    public Message(Type type, Object value) {
        // With assertions enabled, the payload's runtime class is compared with classForType, so a
        // type mapped to null needs a null payload.
        assert ObjectUtil.areEqual(classForType(type), value == null ? null : value.getClass());

        this.type = type;
        this.value = value;
    }

    @SuppressWarnings("unused") // for Gson
    protected Message() {}

    public Type getType() {
        return type;
    }

    /*
     * Accessors for value.
     */

    public InterfaceVersion asInterfaceVersion() {
        // These accessors only cast; with assertions off, a payload of another class gives a
        // ClassCastException.
        assert type == Type.interfaceVersion;
        return (InterfaceVersion)value;
    }

    public DeviceCapability[] asDeviceCapabilities() {
        assert type == Type.deviceCapabilities;
        return (DeviceCapability[])value;
    }

    public DeviceCapabilityConfiguration[] asCapsConfiguration() {
        assert type == Type.capsConfiguration;
        return (DeviceCapabilityConfiguration[])value;
    }

    public BatteryStatus asBatteryStatus() {
        assert type == Type.batteryStatus;
        return (BatteryStatus)value;
    }

    public ReassignStatus asReassignStatus() {
        assert type == Type.reassignStatus;
        return (ReassignStatus)value;
    }

    public ReassignConfigurationResponse asReassignConfigurationResponse() {
        assert type == Type.reassignConfigureResponse;
        return (ReassignConfigurationResponse)value;
    }

    public ClockSync asClockSync() {
        assert type == Type.clockSync;
        return (ClockSync)value;
    }

    public ClockSyncStatus asClockSyncStatus() {
        assert type == Type.clockSyncStatus;
        return (ClockSyncStatus)value;
    }

    public String getUnknownType() {
        assert type == Type.unknown;
        // For unknown messages the value is the type name exactly as it was received.
        return (String)value;
    }

    /**
     * Date, java.sql.Date and Timestamp all share one adapter; without this registration Message
     * would be handled by Gson's reflection instead of Adapter.
     */
    public static void registerTypeAdapters(GsonBuilder builder) {
        builder.registerTypeAdapter(Message.class, new Adapter());
        builder.registerTypeAdapter(DeviceCapability.class, new DeviceCapability.Adapter());
        builder.registerTypeAdapter(DeviceCapabilityConfiguration.class, new DeviceCapabilityConfiguration.Adapter());
        builder.registerTypeAdapter(ChargerStatus.class, new ChargerStatus.Adapter());
        builder.registerTypeAdapter(ClockSyncClientState.class, new ClockSyncClientState.Adapter());
        builder.registerTypeAdapter(ClockSync.class, new ClockSync.ServerAdapter());
        builder.registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter());
        builder.registerTypeAdapter(java.sql.Date.class, new DateToTimestampTypeAdapter());
        builder.registerTypeAdapter(Timestamp.class, new DateToTimestampTypeAdapter());
    }

    private static class Adapter implements JsonDeserializer<Message>, JsonSerializer<Message> {

        @Override
        public Message deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws
            JsonParseException {
            JsonObject o = json.getAsJsonObject();

            String typeName = o.get("type").getAsString();
            Type type;
            Object value;
            try {
                // A name not found in Type throws IllegalArgumentException; the catch turns "foo"
                // into Message(unknown, "foo") and ignores the value element.
                type = Type.valueOf(typeName);
                // The value element is decoded as the class from classForType, so a
                // deviceCapabilities message expects a JSON array.
                value = context.deserialize(o.get("value"), classForType(type));

            } catch (IllegalArgumentException e) {
                type = Type.unknown;
                value = typeName;
            }

            return new Message(type, value);
        }

        @Override
        public JsonElement serialize(Message src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();

            o.add("type", context.serialize(src.type));
            // The payload is serialized through the context, so adapters registered on the same
            // builder also apply to nested values.
            o.add("value", context.serialize(src.value));

            return o;
        }
    }

    /**
     * Null marks a message with no payload; capsConfiguration and capsConfigure share one payload
     * class, and unknown maps to String because it holds the unrecognised name.
     */
    public static java.lang.reflect.Type classForType(Type type) {
        switch(type) {
            case interfaceVersion:   return InterfaceVersion.class;
            case requestDeviceCapabilities: return null;
            case deviceCapabilities: return DeviceCapability[].class;
            case requestCapsConfiguration:   return null;
            case capsConfiguration:  return DeviceCapabilityConfiguration[].class;
            case capsConfigure:      return DeviceCapabilityConfiguration[].class;
            case batteryStatusEnable: return null;
            case touchAssignEnable: return null;
            case batteryStatus:      return BatteryStatus.class;
            case reassignRequestStatus:   return null;
            case reassignStatus:     return ReassignStatus.class;
            case reassignConfigure:  return ReassignConfiguration.class;
            case reassignConfigureResponse:  return ReassignConfigurationResponse.class;
            case reassignUpdateTimeZone: return String.class;
            case reassignClear: return null;
            case clockSyncEnable: return null;
            case clockSync: return  ClockSync.class;
            case clockSyncStatus: return ClockSyncStatus.class;
            case unknown:            return String.class;
            default:                 return null;
        }
    }
}
