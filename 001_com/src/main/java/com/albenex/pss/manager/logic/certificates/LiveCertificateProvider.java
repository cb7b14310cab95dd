/*
 * Looks up, in a read-only database context, the single live stored certificate of one configured
 * type that is still valid past a given instant. It then expands that certificate into its issuer
 * chain. It returns null when no certificate matches. Each call opens and closes its own context.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.db.PssDatabaseProvider;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Instant;

public class LiveCertificateProvider {
  private final PssDatabaseProvider databaseProvider;
  private final StoredCertificateType type;

  public LiveCertificateProvider(final StoredCertificateType type, final PssDatabaseProvider databaseProvider) {
    this.databaseProvider = databaseProvider;
    this.type = type;
  }

  public StoredCertificateChain findLive(final Instant expiryThreshold, final boolean requirePrivateKey) {
    // try-with-resources closes the context even when the lookup throws; the chain is built before
    // the close.
    try (PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
      final StoredCertificate sc = ctxt.db.certificates.findLive(type, null, expiryThreshold, null, requirePrivateKey);
      if (sc == null) {
        return null;
      }
      return StoredCertificateChain.from(sc);
    }
  }
}
