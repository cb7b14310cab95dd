/*
 * Persists a newly issued client certificate together with the stored certificate of its issuer;
 * storage problems may surface as GeneralSecurityException.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public interface EcmsCertificateRepository {

  void save(X509Certificate clientCertificate, StoredCertificate issuerCertificate) throws GeneralSecurityException;

}
