/*
 * Reads a flat JSON object and stores each entry as trimmed text in a child metadata created with
 * trustedSource false. Values pass through String.valueOf, so nested objects are stored in their
 * string form.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JsonMetadataLoader extends BaseMetadataLoader {

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
        Properties properties = new Properties();
        try (Reader reader = getReader(resource.getPath())) {
            Gson gson = MetadataGsonBuilder.createSimpleGson();
            // An empty file yields null, which leaves the properties empty.
            HashMap<String, Object> json = gson.fromJson(reader, new TypeToken<HashMap<String, Object>>() {
            }.getType());

            if (json != null) {
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    // Entries whose string form is empty are skipped; the rest go into Properties,
                    // which keeps one value per key.
                    if (StringUtil.isNotEmpty(String.valueOf(entry.getValue()))) {
                        properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }

        }

        // The child is created even when the file yielded nothing, so the resource gets an empty
        // metadata.
        Metadata metadata = resource.createMetadata(resource.getPath(), false);

        // Values are trimmed here, so " abc " is stored as "abc".
        properties.forEach((propertyKey, propertyValue) -> metadata.put(String.valueOf(propertyKey), String.valueOf(propertyValue).trim()));
    }

}
