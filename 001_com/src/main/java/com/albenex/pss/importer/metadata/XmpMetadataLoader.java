/*
 * Handles XMP resources by doing nothing: loadMetadata returns without reading the file or adding
 * metadata.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;

public class XmpMetadataLoader extends BaseMetadataLoader {

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
        // not supported currently
    }

}
