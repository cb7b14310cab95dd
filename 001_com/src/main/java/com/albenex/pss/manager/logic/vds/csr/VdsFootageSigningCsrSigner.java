package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.FootageSigningCertLogic;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

/**
 * Signer implementation for footage signing CSR requests.
 */
public class VdsFootageSigningCsrSigner implements VdsCsrSigner
{
    private static final Log LOG = Log.makeLog();

    private final String siteName;
    private final FootageSigningCertLogic footageSigningCertLogic;
    private final GenerateKeySpecAdto keySpec;

    /**
     * Create a new signer for a site.
     *
     * @param siteName      The site to sign certificate requests for.
     * @param footageSigningCertLogic FootageSigningCertLogic for the current manager.
     * @param keySpec       specification for encryption/signing scheme and store password for generated keys
     */
    public VdsFootageSigningCsrSigner(String siteName, FootageSigningCertLogic footageSigningCertLogic,
                                      GenerateKeySpecAdto keySpec)
    {
        this.siteName = siteName;
        this.footageSigningCertLogic = footageSigningCertLogic;
        this.keySpec = keySpec;
    }

    /**
     * Sign a certificate request.
     *
     * @param csr the PKCS10 Certificate Request to sign.
     * @return this newly signed certificate.
     * @throws VdsCsrSignerException if the certificate cannot be signed.
     */
    @Override
    public StoredCertificateChain sign(String csr) throws VdsCsrSignerException
    {
        // Logged before signing, so the attempt is recorded even if signing fails.
        LOG.info("Processing footage signing CA CSR for site %s", siteName);

        try
        {
            // keySpec supplies the scheme and store password for any keys generated while signing
            // the site CA request.
            return footageSigningCertLogic.signSiteCaCertRequest(siteName, csr, keySpec);
        } catch (GeneralSecurityException |
                 ScrambleKeyMissingException | KeyInvalidException | CertificateLogic.CertificateSigningException |
                 DecryptionFailureException | EncryptionKeyException e)
        {
            // The full exception is logged here. Callers only get its message, because
            // VdsCsrSignerException takes no cause.
            LOG.error(e, "Failed to sign CA CSR for site %s", siteName);
            // Collapses every signing failure into the single checked exception the VdsCsrSigner
            // interface declares.
            throw new VdsCsrSignerException(e.getMessage());
        }
    }
}
