package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

/**
 * Factory for VdsCsrSigners.
 */
public class VdsCsrSignerFactory
{
    private final String siteName;
    private final CertificateLogic certificateLogic;
    private final GenerateKeySpecAdto keySpec;

    /**
     * Create a new factory for a given site.
     *
     * @param siteName         the name of the site.
     * @param certificateLogic the CertificateLogic for this manager
     * @param keySpec          specification for encryption/signing scheme and store password for generated keys
     */
    public VdsCsrSignerFactory(String siteName, CertificateLogic certificateLogic, GenerateKeySpecAdto keySpec)
    {
        this.siteName = siteName;
        this.certificateLogic = certificateLogic;
        this.keySpec = keySpec;
    }

    /**
     * Create a new CSR signer for a site and purpose.
     *
     * @param purpose the purpose of the certificate being signed.
     * @return a new signer.
     */
    public VdsCsrSigner create(VdsSiteCsrPurpose purpose)
    {
        VdsCsrSigner signer;
        // Each purpose gets its own signer. Footage and VMA signing use keySpec, while the device
        // client signer doesn't take one.
        switch (purpose)
        {
            case FOOTAGE_SIGNING_CA:
                signer = new VdsFootageSigningCsrSigner(siteName, certificateLogic.footageSigningCertLogic(), keySpec);
                break;
            case DEVICE_VMA_CLIENT:
                signer = new VdsVmaDeviceClientCsrSigner(siteName, certificateLogic.vmaCertLogic());
                break;
            case VMA_SIGNING:
                signer = new VdsVmaSigningCertificateSigner(siteName, certificateLogic.vmaCertLogic(), keySpec);
                break;
            // Reached only if a purpose value exists that this switch doesn't handle, which
            // mirrors how an enum switch behaves when the enum has gained a constant.
            default:
                throw new IncompatibleClassChangeError();
        }

        return signer;
    }
}
