package com.albenex.pss.manager.util;

/**
 * Provides JSON serialization and deserialization through {@link JsonUtil}.
 */
public interface JsonSerializer {

    /** Deserialize as a GSON-formatted JSON object.
     */
    default <T> T deserialize(String value, Class<T> clazz) {
        return JsonUtil.deserialize(value, clazz);
    }

    /**
     * Serialize an object to a JSON string.
     * @param <T> the type of the object
     * @param object the object to serialize
     *
     * @return the JSON string, or null if the object is null.
     */
    default <T> String serialize(T object) {
        return JsonUtil.serialize(object);
    }
}
