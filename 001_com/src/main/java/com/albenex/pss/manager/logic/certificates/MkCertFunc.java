package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.Instant;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Single-method contract, usable as a lambda, that produces a key pair with a certificate for a
 * user or group. It takes the subject name, the signing private key and the validity window, and
 * may fail with a security error or a missing scramble key.
 */
public interface MkCertFunc {
  KeyPairWithCertificate mkCert(PssUserOrGroup user, X500Name name, PrivateKey signingPrivateKey, Instant validFrom,
      Instant validTo) throws GeneralSecurityException, ScrambleKeyMissingException;
}
