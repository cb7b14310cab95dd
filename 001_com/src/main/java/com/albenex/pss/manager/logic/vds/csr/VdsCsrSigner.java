package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;

/**
 * Provides signing of a CertificateSigningRequest from a VDS.
 */
public interface VdsCsrSigner
{
    /**
     * Sign a CSR.
     *
     * @param csr the CSR to sign in PEM form.
     * @return the certificate chain to verify the signature.
     * @throws VdsCsrSignerException if the signer is unable to sign the certificate.
     */
    StoredCertificateChain sign(String csr) throws VdsCsrSignerException;
}
