/*
 * Archive resource treated as a container directory. It keeps the archive's own file path apart
 * from its resource path, and its isInZipContainer override makes every descendant report true.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.logic.PssFileType;

import java.nio.file.Path;

public class AssetZip extends AssetResource {

    private final Path pathToZipFile;

    public AssetZip(AssetResource parent, Path pathToZipFile, Path path, String filename) {
        super(parent, path, filename, PssFileType.UNKNOWN, true, null);
        setContainer(true);
        this.pathToZipFile = pathToZipFile;
    }

    @Override
    public boolean isInZipContainer() {
        return true;
    }

    public Path getPathToZipFile() {
        return pathToZipFile;
    }

}
