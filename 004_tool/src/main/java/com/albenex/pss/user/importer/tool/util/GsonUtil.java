package com.albenex.pss.user.importer.tool.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.serializer.DefaultSerializer;

/**
 * Turns Graph API model objects into plain JSON objects, using the Graph serializer so that the wire names
 * ("@odata.type", "id", ...) and any additional data are kept.
 */
public final class GsonUtil {

    private static final DefaultSerializer SERIALIZER = new DefaultSerializer(new DefaultLogger());

    private GsonUtil() {
    }

    public static JsonObject toJsonObject(Object object) {
        return JsonParser.parseString(SERIALIZER.serializeObject(object)).getAsJsonObject();
    }
}
