package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

/**
 * Signer for CSRs used when constructing CAs used to sign VMA
 * device client certificates.
 */
public class VdsVmaDeviceClientCsrSigner implements VdsCsrSigner
{
    private static final Log LOG = Log.makeLog();

    private final String siteName;
    private final VmaCertLogic vmaCertLogic;

    /**
     * Create a new signer for a site.
     *
     * @param siteName      the site that is requesting the signing.
     * @param vmaCertLogic VmaCertLogic for this manager.
     */
    public VdsVmaDeviceClientCsrSigner(String siteName, VmaCertLogic vmaCertLogic)
    {
        this.siteName = siteName;
        this.vmaCertLogic = vmaCertLogic;
    }

    /**
     * Sign a certificate request.
     *
     * @param csr the PKCS10 Certificate Request to sign.
     * @return the site's signed certificate.
     * @throws VdsCsrSignerException if the certificate cannot be signed.
     */
    @Override
    public StoredCertificateChain sign(String csr) throws VdsCsrSignerException
    {
        try
        {
            // The argument order here is csr then siteName, the reverse of the other signers'
            // calls.
            return vmaCertLogic.signDeviceClientCertRequestForSite(csr, siteName);
        } catch (GeneralSecurityException |
                KeyInvalidException | CertificateLogic.CertificateSigningException | DecryptionFailureException |
                EncryptionKeyException e)
        {
            // The cause is logged here because only its message is carried forward.
            LOG.error(e, "Failed to sign CA CSR for site %s", siteName);

            throw new VdsCsrSignerException(e.getMessage());
        }
    }
}
