package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lazily builds and caches a set of trust anchors from the provider's stored certificates, and
 * rebuilds after clear(). The cached set itself is returned to every caller. If any one
 * certificate fails to decode, the whole result is an empty set, and that empty set stays cached
 * until clear().
 */
public class TrustAnchorCache {

  private static final Log LOG = Log.makeLog();

  private final CertificateProvider certificateProvider;
  private Set<TrustAnchor> trustAnchors;

  public TrustAnchorCache(final CertificateProvider certificateProvider) {
    this.certificateProvider = certificateProvider;
  }

  public synchronized Set<TrustAnchor> get() {
    if (trustAnchors == null) {
      trustAnchors = buildTrustAnchorSet();
    }
    return trustAnchors;
  }

  public synchronized void clear() {
    trustAnchors = null;
  }

  private Set<TrustAnchor> buildTrustAnchorSet() {
    final var localTrustAnchors = new HashSet<TrustAnchor>();
    for (final StoredCertificate certificate : certificateProvider.getList()) {
      try {
        final X509Certificate cert = CertificateUtil.decodeCert(certificate.getCertificate());
        // The null second argument means the anchor carries no name constraints.
        localTrustAnchors.add(new TrustAnchor(cert, null));
      } catch (final GeneralSecurityException t) {
        LOG.error(t, "Failed to parse stored trust anchor %s", certificate.getId());
        // Failing on one certificate discards those already parsed, which is the all-or-nothing
        // rule.
        return Collections.emptySet();
      }
    }
    return localTrustAnchors;
  }

}
