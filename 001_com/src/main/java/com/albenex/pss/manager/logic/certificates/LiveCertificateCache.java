/*
 * Caches the live certificate chain of a provider together with its decoded X.500 subject and
 * expiry. It refreshes only when the cache is empty or the cached leaf expires before now plus
 * minimumDuration. When no chain is found, an entry with all null fields is cached. That entry has
 * no expiry, so it stays until clear() is called, either directly or through a change of
 * localPrivateKey. All public methods are synchronized on the instance.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;

import org.bouncycastle.asn1.x500.X500Name;

public class LiveCertificateCache {
  private static final Log LOG = Log.makeLog();
  private final LiveCertificateProvider certificateProvider;
  private final CertificateX500NameDecoder certificateNameDecoder;
  /**
   * Margin added to the current time, so a certificate that expires within this window is treated
   * as already expired.
   */
  private final Duration minimumDuration;
  /**
   * Null means not yet looked up. A non-null value can still hold a null chain, meaning no live
   * certificate was found.
   */
  private CachedCertificateInfo certificateInfo;
  /**
   * Passed to the provider to demand a certificate that has a private key; changing it invalidates
   * the cache.
   */
  private boolean localPrivateKey;

  public LiveCertificateCache(final LiveCertificateProvider certificateProvider,
      final CertificateX500NameDecoder certificateNameDecoder, final Duration minimumDuration,
      final boolean localPrivateKey) {
    this.certificateProvider = certificateProvider;
    this.certificateNameDecoder = certificateNameDecoder;
    this.minimumDuration = minimumDuration;
    this.localPrivateKey = localPrivateKey;
  }

  /**
   * A repeat call with the same value keeps the cached entry.
   */
  public synchronized void updateLocalPrivateKey(final boolean localPrivateKey) {
    if (localPrivateKey != this.localPrivateKey) {
      this.localPrivateKey = localPrivateKey;
      clear();
    }
  }

  public synchronized StoredCertificateChain get() {
    // Example: with a 1 hour margin at 10:00, a leaf expiring at 10:30 counts as expired, and a
    // new lookup asks for certificates valid past 11:00.
    final Instant expiryThreshold = DateUtil.getInstantMs().plus(minimumDuration);
    // An entry with a null expiry never counts as expired, so a cached "not found" result is
    // reused.
    if (certificateInfo == null || isCertificateExpired(expiryThreshold)) {
      certificateInfo = findCertificateInfo(expiryThreshold);
    }
    return certificateInfo.chain();
  }

  /**
   * Clear the cache if the cached certificate expires before the given threshold
   */
  public synchronized void cleanup(final Instant expiryThreshold) {
    // Unlike get(), this works from a caller-given threshold and does not reload; the next get()
    // does the lookup.
    if (certificateInfo != null && certificateInfo.expiry() != null && certificateInfo.expiry().isBefore(expiryThreshold)) {
      clear();
    }
  }

  public synchronized void clear() {
    this.certificateInfo = null;
  }

  /**
   * get() makes sure certificateInfo is set. The name can be null if no chain was found or the
   * leaf failed to decode.
   */
  public synchronized X500Name getX500Name() {
    get();
    return certificateInfo.x500Name();
  }

  public synchronized CertActiveState getActiveFor(final StoredCertificate sc) {
    get();

    // Classifies sc against the chain as the leaf, any other member, or not present.
    final var active = certificateInfo.chain();

    if (active == null) {
      return CertActiveState.INACTIVE;
    } else if (ObjectUtil.areEqual(sc, active.getLeafCert())) {
      return CertActiveState.ACTIVE;
    } else if (active.certs.stream().anyMatch(c -> ObjectUtil.areEqual(c, sc))) {
      return CertActiveState.ACTIVE_PARENT;
    }

    return CertActiveState.INACTIVE;
  }

  private boolean isCertificateExpired(final Instant threshold) {
    return certificateInfo != null && certificateInfo.expiry != null && certificateInfo.expiry.isBefore(threshold);
  }

  private CachedCertificateInfo findCertificateInfo(final Instant expiryThreshold) {
    final var chain = certificateProvider.findLive(expiryThreshold, localPrivateKey);

    // A null or leafless result becomes an all-null entry, not a null reference, so callers can
    // always dereference certificateInfo after get().
    if (chain == null || chain.getLeafCert() == null) {
      return new CachedCertificateInfo(null, null, null);
    }

    final StoredCertificate certificate = chain.getLeafCert();
    final Instant expiry = certificate.getExpiryDate();
    // A decode failure is logged and leaves the name null, but the chain is still cached and used.
    final X500Name name = getName(certificate);
    return new CachedCertificateInfo(chain, name, expiry);
  }

  private X500Name getName(final StoredCertificate certificate) {
    try {
      return certificateNameDecoder.decode(certificate.getCertificate());
    } catch (final GeneralSecurityException e) {
      LOG.error(e, "Failed to decode cached certificate %s", certificate.getThumbprint());
      return null;
    }
  }

  /**
   * Immutable snapshot, so the chain, name and expiry are always replaced together.
   */
  private record CachedCertificateInfo(StoredCertificateChain chain, X500Name x500Name, Instant expiry) {
  }
}
