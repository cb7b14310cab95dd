/*
 * Contract for loaders: loadMetadata records a resource's metadata on it, and the shown loaders
 * open the file through getReader.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;

import java.io.Reader;
import java.nio.file.Path;

public interface MetadataLoader {

    void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable;

    Reader getReader(Path path) throws Exception;
}
