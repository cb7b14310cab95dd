/*
 * Maps a file type to the loader that reads it. Loaders for the six named types are created on
 * first request and then reused from a static map, so all callers asking for a type share one
 * instance and any state it holds. The one-argument form passes a null suffix.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class MetadataLoaderFactory {

    private static Map<PssFileType, MetadataLoader> loaders = new HashMap<>();

    public static MetadataLoader getLoader(PssFileType pssFileType) {
        return getLoader(pssFileType, null);
    }

    /**
     * Look-up order is the cached loader first, then the switch; only the named cases reach the
     * put at the end.
     */
    public static MetadataLoader getLoader(PssFileType pssFileType, String suffix) {
        MetadataLoader loader = loaders.get(pssFileType);
        if (loader != null) {
            return loader;
        }
        switch (pssFileType) {
        case INCIDENT_JSON:
            loader = new IncidentMetadataLoader();
            break;
        case GENERIC_JSON:
            loader = new JsonMetadataLoader();
            break;
        case GENERIC_PROPERTIES:
            loader = new PropertiesMetadataLoader();
            break;
        case GENERIC_XML:
            loader = new XmlMetadataLoader();
            break;
        case GENERIC_XMP:
            loader = new XmpMetadataLoader();
            break;
        case PSS_RECOVERY_META:
            loader = new com.albenex.pss.importer.metadata.PssRecoveryMetadataLoader();
            break;
        default:
            // The cache key ignores the suffix, so default-type loaders depend on the suffix and are
            // created per lookup instead of being cached.
            if (StringUtil.areEqualIgnoringCase(suffix, "vtt")) {
                return new VttMetadataLoader();
            }
            return new GenericMetadataLoader();
        }
        // Caching happens after the switch, so later calls for this type return this same
        // instance.
        loaders.put(pssFileType, loader);
        return loader;
    }

}
