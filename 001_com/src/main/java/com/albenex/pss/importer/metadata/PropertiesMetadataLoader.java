/*
 * Reads a Java properties file and stores each entry, value trimmed, as text in a child metadata
 * created with trustedSource false. The reader is closed before the metadata is created.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;

import java.io.Reader;
import java.util.Properties;

public class PropertiesMetadataLoader extends BaseMetadataLoader {

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
        Properties properties = new Properties();
        try (Reader reader = getReader(resource.getPath())) {
            properties.load(reader);
        }

        Metadata metadata = resource.createMetadata(resource.getPath(), false);

        properties.forEach((propertyKey, propertyValue) -> metadata.put(String.valueOf(propertyKey), String.valueOf(propertyValue).trim()));
    }
}
