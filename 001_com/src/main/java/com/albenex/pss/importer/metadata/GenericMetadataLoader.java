/*
 * Fallback loader that reads nothing and adds no metadata, so the resource keeps only the data it
 * already has.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;

public class GenericMetadataLoader extends BaseMetadataLoader {

    /**
     * It does nothing
     */
    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
    }

}
