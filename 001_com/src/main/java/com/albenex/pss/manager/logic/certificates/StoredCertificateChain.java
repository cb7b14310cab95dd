package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;

import java.util.ArrayList;

/**
 * Ordered certificate chain: index 0 is the leaf and each later entry is the issuer of the one
 * before it. from() builds it by following getIssuer() until null. It allows at most ten
 * certificates and throws an Error when an eleventh would be added.
 */
public class StoredCertificateChain {
  private static final int MAX_CERT_CHAIN_LENGTH = 10;
  public final ArrayList<StoredCertificate> certs;

  public StoredCertificateChain() {
    this.certs = new ArrayList<>();
  }

  /**
   * Throws from ArrayList on an empty chain; chains built by from() always hold at least one
   * entry.
   */
  public StoredCertificate getLeafCert() {
    return certs.get(0);
  }

  public static StoredCertificateChain from(StoredCertificate cert) {
    final var result = new StoredCertificateChain();
    do {
      // Checked before each add, so ten certificates pass and an eleventh triggers the Error.
      if (result.certs.size() >= MAX_CERT_CHAIN_LENGTH) {
        throw new Error("Certificate chain too long");
      }
      result.certs.add(cert);
      cert = cert.getIssuer();
    } while (cert != null);
    return result;
  }
}
