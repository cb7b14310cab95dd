/*
 * Pairs a replication configuration with a VMA CA configuration in one hashed metadata element.
 * Both are stored as the same references that were passed in, and the getters return them
 * unchanged.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.CvmVmaCaConfiguration;

public class CvmReplicationConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    protected CvmReplicationConfigurationMetadata() {}

    /**
     * The parameter vmaCaConfiguration is stored in the field vmCaConfiguration. Neither argument
     * is checked, so nulls are kept as given.
     */
    public CvmReplicationConfigurationMetadata(CvmReplicationConfiguration cvmReplicationConfiguration, CvmVmaCaConfiguration vmaCaConfiguration) {
        this.cvmReplicationConfiguration = cvmReplicationConfiguration;
        this.vmCaConfiguration = vmaCaConfiguration;
    }

    private CvmReplicationConfiguration cvmReplicationConfiguration;
    private CvmVmaCaConfiguration vmCaConfiguration;

    public CvmReplicationConfiguration getCvmReplicationConfiguration() {
        return cvmReplicationConfiguration;
    }

    public CvmVmaCaConfiguration getVmCaConfiguration() {
        return vmCaConfiguration;
    }
}
