/*
 * Declares one callback that takes a Metadata to extract data into.
 */
package com.albenex.pss.importer.metadata;

public interface Extractable {

    void extractMetadata(Metadata metadata);

}
