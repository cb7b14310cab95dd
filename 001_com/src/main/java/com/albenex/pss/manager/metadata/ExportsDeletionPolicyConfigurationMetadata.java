/*
 * Carries the export deletion settings of a DeletionPolicy as JAXB-bound XML elements: whether
 * exports are deleted automatically and how many seconds they are kept.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExportsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    @XmlElement
    public int keepExportForSecs;
    @XmlElement
    public boolean autoDeleteExports;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    protected ExportsDeletionPolicyConfigurationMetadata() {
    }

    public ExportsDeletionPolicyConfigurationMetadata(final DeletionPolicy deletionPolicy) {
        this.autoDeleteExports = deletionPolicy.getAutoDeleteExports();
        this.keepExportForSecs = deletionPolicy.getKeepExportsForSecs();
    }
}
