package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.CvmVmaCaConfiguration;

/**
 * Generates the VMA CA configuration that is replicated to sites.
 */
public class CvmVmaCaConfigurationGenerator {

    private final VmaCertLogic vmaCertLogic;
    private final boolean doReplicateVmaCa;

    /**
     * Constructs a new instance for generating Central VideoManager VMA CA configuration
     * @param vmaCertLogic Certificate logic object for getting the VMA CA certificate
     * @param doReplicateVmaCa Whether the VMA CA should be included at all
     */
    public CvmVmaCaConfigurationGenerator(
            final VmaCertLogic vmaCertLogic,
            final boolean doReplicateVmaCa) {
        this.vmaCertLogic = vmaCertLogic;
        this.doReplicateVmaCa = doReplicateVmaCa;
    }

    public CvmVmaCaConfiguration generate() {
        final CvmVmaCaConfiguration config = new CvmVmaCaConfiguration();

        // The CA is included only when replication is requested and connection info can be signed
        // at this moment. Otherwise the configuration is sent with vmaCa left unset rather than
        // null, and a later VMA CA change triggers a resend.
        if (doReplicateVmaCa && vmaCertLogic.canSignConnectionInfoRightNow()) {
            config.vmaCa = new CertificateConfigurationMetadata.CaMetadata(vmaCertLogic.getVmaRootStoredCertificate());
        }

        return config;
    }
}
