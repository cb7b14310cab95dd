/*
 * Deprecated referenceable metadata that exposes a basestation reference through a read-only
 * getter.
 */
package com.albenex.pss.manager.metadata;

@Deprecated
public class FileSpaceMetadata extends ReferenceableMetadata {
    private BasestationMetadata basestation;


    protected FileSpaceMetadata() {
        super();
    }

    public BasestationMetadata getBasestation() {
        return basestation;
    }
}
