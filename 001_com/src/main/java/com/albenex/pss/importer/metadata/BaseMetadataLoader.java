/*
 * Gives subclasses a default reader that opens the file as buffered UTF-8 text.
 */
package com.albenex.pss.importer.metadata;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class BaseMetadataLoader implements MetadataLoader {

    @Override
    public Reader getReader(Path path) throws Exception {
        return Files.newBufferedReader(path);
    }

}
