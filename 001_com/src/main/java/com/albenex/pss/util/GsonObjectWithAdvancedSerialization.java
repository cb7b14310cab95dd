package com.albenex.pss.util;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

/**
 * Implement this if additional work is required around GSON serialisation.
 */
public interface GsonObjectWithAdvancedSerialization {
    /**
     * Code executed before a serialization.
     */
    default void beforeGsonSerialize() {}

    /**
     *  Code to execute before deserialization.
     */
    default void beforeGsonDeserialize() {}

    /**
     *  Code to execute after deserialization.
     *
     * @param deserializedFields The fields that were deserialized at the top level. If the field had child fields,
     *                           i.e. is an object or array, then it will be listed as a single field.
     *                           This list does not contain fields that were ignored.
     * @param fieldsNotDeserialized Map for fields that were ignored, and weren't deserialized into the current object.
     *                              The key is the field name, and the value is its JSON element.
     */
    default void afterGsonDeserialize(Set<String> deserializedFields,
                                   Map<String, JsonElement> fieldsNotDeserialized) {}
}
