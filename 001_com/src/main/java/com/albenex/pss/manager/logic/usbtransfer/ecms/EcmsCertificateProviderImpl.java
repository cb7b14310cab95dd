/*
 * Supplies certificates from the VMA certificate logic. The root certificate is read and
 * base64-encoded. Each client request instead issues a fresh keystore, records the new certificate
 * through the repository, and returns the keystore base64-encoded. Checked failures from issuing,
 * saving or encoding become CLIENT_CERTIFICATE_FAILURE with the original cause attached.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

public class EcmsCertificateProviderImpl implements EcmsCertificateProvider{

  private final VmaCertLogic vmaCertLogic;
  private final EcmsCertificateRepository certificateRepository;

  public EcmsCertificateProviderImpl(VmaCertLogic vmaCertLogic, EcmsCertificateRepository certificateRepository) {
    this.vmaCertLogic = vmaCertLogic;
    this.certificateRepository = certificateRepository;
  }

  @Override
  public String getBase64EncodedRootCertificate() throws EcmsConfigGenerationException {
    StoredCertificate storedCertificate = vmaCertLogic.getVmaRootStoredCertificate();
    if (storedCertificate == null) {
      throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.ROOT_CERTIFICATE_FAILURE);
    }
    // Standard base64 encoder, so the output has padding and no line breaks.
    return Base64.getEncoder().encodeToString(storedCertificate.getCertificate());
  }

  @Override
  public String getBase64EncodedClientCertificate(String password) throws EcmsConfigGenerationException {
    try {
      // The subject is fixed, so every call issues a certificate with the same subject name.
      VmaCertLogic.ClientCertificateInfo certificateInfo = vmaCertLogic.createKeyStoreWithClientCertificate("CN=ECMS Certificate", password);
      // All four parts are required; a partial result is rejected before anything is saved, so the
      // repository never receives a certificate without its issuer.
      if(certificateInfo == null || certificateInfo.clientCertificate() == null || certificateInfo.issuerCertificate() == null || certificateInfo.keyStore() == null) {
        throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.CLIENT_CERTIFICATE_FAILURE);
      }

      // Saving happens before encoding, so if writing the keystore fails afterwards, the new
      // certificate is already recorded.
      certificateRepository.save(certificateInfo.clientCertificate(), certificateInfo.issuerCertificate());

      try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
        // The keystore is written with the same password the caller puts into the settings, so
        // both must stay in step.
        certificateInfo.keyStore().store(os, password.toCharArray());
        return Base64.getEncoder().encodeToString(os.toByteArray());
      }
    } catch (GeneralSecurityException | KeyInvalidException | ScrambleKeyMissingException | DecryptionFailureException | IOException e) {
      throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.CLIENT_CERTIFICATE_FAILURE, e);
    }
  }
}
