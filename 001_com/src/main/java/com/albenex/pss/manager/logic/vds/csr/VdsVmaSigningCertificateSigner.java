package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

/**
 * Responsible for signing the request to create a site VMA signing certificate.
 */
public class VdsVmaSigningCertificateSigner implements VdsCsrSigner
{
    private static final Log LOG = Log.makeLog();

    private final String siteName;
    private final VmaCertLogic vmaCertLogic;
    private final GenerateKeySpecAdto keySpec;

    /**
     * Create a new signer for a site.
     *
     * @param siteName      The site to sign certificate requests for.
     * @param vmaCertLogic  VmaCertLogic for the current manager.
     * @param keySpec       specification for encryption/signing scheme and store password for generated keys
     */
    public VdsVmaSigningCertificateSigner(String siteName, VmaCertLogic vmaCertLogic,
                                          GenerateKeySpecAdto keySpec)
    {
        this.siteName = siteName;
        this.vmaCertLogic = vmaCertLogic;
        this.keySpec = keySpec;
    }

    @Override
    public StoredCertificateChain sign(String csr) throws VdsCsrSignerException
    {
       try
       {
           // keySpec sets the scheme and store password for the keys generated for the site
           // signing certificate.
           return vmaCertLogic.signSiteSigningCert(siteName, csr, keySpec);
       } catch (GeneralSecurityException |
               KeyInvalidException | CertificateLogic.CertificateSigningException | DecryptionFailureException |
               EncryptionKeyException e)
       {
           // The stack trace is kept in the log, since VdsCsrSignerException carries only the
           // message text.
           LOG.error(e, "Failed to sign signing cert CSR for site %s", siteName);

           throw new VdsCsrSignerException(e.getMessage());
       }
    }
}
