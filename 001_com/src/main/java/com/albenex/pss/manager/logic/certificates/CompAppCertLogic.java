/*
 * Issues, caches and retires the certificates used by the companion app: per-operator mobile
 * client and device server certificates signed by an auth CA, plus a separate SSL CA and a signing
 * certificate issued by it. Validity windows are derived from companion-app settings in
 * computeCertExpiryParameters and recomputed by a config listener whenever mobile app settings
 * change. Certificate getters go through findOrCreateCert, which tries a cached chain, then a live
 * database record, and finally createCertificate, which gets the issuer through a callback, mints
 * the key pair and saves both. The auth CA also goes through findOrCreateCertWithReplacement,
 * which creates a successor before the current CA runs short. CA records can also be imported from
 * replicated metadata, after which cached chains are dropped and a CA-change event fires on
 * commit.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;

/**
 * Cache fields are written from synchronized methods and from setter lambdas passed into the find
 * helpers. The duration fields are overwritten in place whenever the listener recomputes them.
 */
public class CompAppCertLogic extends BaseLogic {
	@SuppressWarnings("hiding")
	private final static Log LOG = Log.makeLog();

	/**
	 * Lower bound applied to each configured expiry interval, so a zero or null interval still
	 * yields a positive minimum validity.
	 */
	private static final Duration ONE_MINUTE = Duration.ofMinutes(1);
	/**
	 * Used as the required remaining validity for CAs when the server-connection setting is on, so
	 * a cached or stored CA is accepted until its last day.
	 */
	private static final Duration ONE_DAY = Duration.ofDays(1);

	/**
	 * Encrypts private keys before they are stored and decrypts the CA key when a certificate is
	 * signed; shared by the import and creation paths.
	 */
	private final KeyEncryptor keyEncryptor;

	/**
	 * Min durations are how long an existing certificate must still be valid to be reused; New
	 * durations are the lifetime given to a freshly created one. All durations are set by
	 * computeCertExpiryParameters.
	 */
	private Duration compAppAuthMobileNewCertDuration;
	private Duration compAppAuthMobileMinCertDuration;
	private Duration compAppAuthDeviceNewCertDuration;
	private Duration compAppAuthDeviceMinCertDuration;
	private Duration compAppAuthCaNewCertDuration;
	private Duration compAppAuthCaMinCertDuration;
	/**
	 * Age a stored auth CA must reach before the live lookup accepts it, and also the lead time
	 * added to the minimum when deciding to create a replacement.
	 */
	private Duration compAppAuthCaReplacementCertGestationDuration;
	/**
	 * Last chain used as the current auth CA. It is revalidated against the expiry threshold
	 * before each use and cleared by import, by cleanup past its expiry and by deleteAll.
	 */
	private CachedCert cachedCompAppCa;

	/**
	 * Successor auth CA created ahead of the current one's expiry; it is promoted into
	 * cachedCompAppCa once the current cache no longer passes validation.
	 */
	private CachedCert cachedReplacementCompAppCa;

	/**
	 * Android SSL windows are copied from the device windows, so they change together with device
	 * settings.
	 */
	private Duration androidSslCaMinCertDuration;
	private Duration androidSslCaNewCertDuration;
	private Duration androidSslSigningMinCertDuration;
	private Duration androidSslSigningNewCertDuration;
	private CachedCert cachedAndroidSslCa;
	private CachedCert cachedAndroidSslSigning;

	/**
	 * Kept so shutdown can unregister the same instance the constructor added.
	 */
	private final PssServerListener.ConfigChangeListener listener;

	CompAppCertLogic(
			final Logic logic,
			final PssServerListenerSet listeners,
			final KeyEncryptor keyEncryptor) {
		super(logic, listeners);
		this.keyEncryptor = keyEncryptor;

		// Runs before the listener is registered and before any getter, which read these durations
		// and would otherwise see nulls.
		computeCertExpiryParameters();

		// Only a mobile app settings change triggers a recompute; cached chains are kept and
		// checked against the new thresholds on their next use.
		listener = changes -> {
			if (changes.mobileAppSettingsChanged) {
				computeCertExpiryParameters();
			}
		};
		listeners
				.addServerListener(listener);
	}

	/**
	 * Called for each saved certificate inside the save transaction. Only the two CA types trigger
	 * work; client, server and signing certificates are saved without an event.
	 */
	private void addNewCertificateTransactionEvents(PssHibernateThreadContext ctxt, StoredCertificate sc) {
		// Fire event when new CA cert created
		if (sc.getTypes().stream()
				.anyMatch(m -> m.getCertificateType() == StoredCertificateType.COMPAPP_AUTH_CA
						|| m.getCertificateType() == StoredCertificateType.ANDROID_SSL_CA)) {
			// Deferred to commit so listeners do not hear about a CA that a rollback discarded.
			ctxt.onCommit(this::fireCompanionAppCaChange);

			// Unlike the event, this runs immediately, before the transaction commits.
			logic.certificateLogic().clearReplicatedCertificateMetadata();
		}
	}

	/**
	 * Tells listeners the companion app CA set changed.
	 */
	private void fireCompanionAppCaChange() {
		ConfigChangeInfo cci = new ConfigChangeInfo();
		cci.companionAppCaKeysUpdated = true;
		listeners.fireConfigurationChanged(cci);
	}

	/**
	 * Example with a 10-day mobile interval, a 7-day device interval and creation intervals of 5
	 * and 3 days: mobile min 10d, mobile new 15d, device min 7d, device new 10d, CA min 16d.
	 */
	private void computeCertExpiryParameters() {
		final InitSettings initSettings = getInitSettings();
		final Duration mobileAppConfigExpiryTime = logic.getSettings().getCompanionAppConfigExpiryInterval();
		final Duration deviceConfigExpiryTime = logic.getSettings().getCompanionAppDeviceConfigExpiryInterval();

		// A null setting gives exactly one minute, since max returns the non-null side.
		compAppAuthMobileMinCertDuration = max(mobileAppConfigExpiryTime, ONE_MINUTE);
		// The new lifetime is the minimum plus a creation interval that InitSettings derives from
		// that minimum, so a fresh certificate stays reusable for that extra span before a new one
		// is needed.
		compAppAuthMobileNewCertDuration = compAppAuthMobileMinCertDuration
				.plus(initSettings.getEstateAuthMobileCertCreationInterval(compAppAuthMobileMinCertDuration));

		compAppAuthDeviceMinCertDuration = max(deviceConfigExpiryTime, ONE_MINUTE);
		compAppAuthDeviceNewCertDuration = compAppAuthDeviceMinCertDuration
				.plus(initSettings.getEstateAuthDeviceCertCreationInterval(compAppAuthDeviceMinCertDuration));

		// One day longer than the longest leaf lifetime, so a CA that passes this check can still
		// sign a full-length leaf. Example: leaf new durations of 15d and 10d give 16d.
		compAppAuthCaMinCertDuration = max(compAppAuthMobileNewCertDuration, compAppAuthDeviceNewCertDuration)
				.plusDays(1);
		// Unlike the CA min, this uses the raw settings values, so it is null only when both are
		// null; the assert catches that only when assertions are enabled.
		final Duration maxExpiryTime = max(mobileAppConfigExpiryTime, deviceConfigExpiryTime);
		assert maxExpiryTime != null;

		// A stored CA must be at least this old before the live lookup in
		// findOrCreateCertWithReplacement accepts it: the longest config expiry plus the extra
		// gestation time.
		compAppAuthCaReplacementCertGestationDuration = maxExpiryTime
				.plus(initSettings.getEstateAuthCaCertAdditionalGestationTime());
		// A new CA lives for gestation, then the full minimum, plus a day and a creation interval
		// based on twice the minimum, so once it is old enough to be used it still has more than
		// the minimum left. Example: gestation 12d, min 16d and interval 10d give 39d.
		compAppAuthCaNewCertDuration = compAppAuthCaReplacementCertGestationDuration
				.plus(compAppAuthCaMinCertDuration).plusDays(1)
				.plus(initSettings.getEstateAuthCaCertCreationInterval(compAppAuthCaMinCertDuration.multipliedBy(2)));

		LOG.info("CertificateLogic: mob_min:%s, mob_new:%s, dev_min:%s, dev_new:%s, ca_min:%s, ca_gest:%s, cs_new:%s",
				compAppAuthMobileMinCertDuration,
				compAppAuthMobileNewCertDuration,
				compAppAuthDeviceMinCertDuration,
				compAppAuthDeviceNewCertDuration,
				compAppAuthCaMinCertDuration,
				compAppAuthCaReplacementCertGestationDuration,
				compAppAuthCaNewCertDuration);

		// The signing certificate shares the device leaf windows.
		androidSslSigningMinCertDuration = compAppAuthDeviceMinCertDuration;
		androidSslSigningNewCertDuration = compAppAuthDeviceNewCertDuration;
		// The SSL CA must outlast a newly issued signing certificate to be reused.
		androidSslCaMinCertDuration = androidSslSigningNewCertDuration;
		// Normally 7300 days; only a signing minimum longer than that overrides it.
		androidSslCaNewCertDuration = max(androidSslSigningMinCertDuration, Duration.ofDays(365 * 20));
	}

	// Generate a client certificate for a Mobile App.
	// If an existing certificate is already available and
	// is valid long enough, it will be reused.
	public StoredCertificateChain getEstateAuthMobileAppClientCertificate(final PssUserOrGroup operator)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		// The operator is required because it is the lookup key and its username becomes the
		// subject.
		if (operator == null) {
			throw new IllegalArgumentException("operator cannot be null");
		}

		// No cache is passed, so each call reaches the database; the CA is fetched only when a new
		// certificate has to be created.
		return findOrCreateCert(
				DateUtil.getInstantMs(),
				StoredCertificateType.COMPAPP_AUTH_CLIENT_APP,
				operator,
				compAppAuthMobileMinCertDuration,
				compAppAuthMobileNewCertDuration,
				null,
				null,
				() -> getCompAppAuthCaCertificate(GetCertMode.WANT_LIVE),
				this::createCompClientCertificate);
	}

	// Determines whether a client certificate should be updated because it has expired or is about to expire
	public boolean shouldUpdateCompAppAuthMobileAppClientCertificate(long certId, long operatorId) {
		// Read-only check: nothing is created or cached.
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			Instant mustBeValidUntil = DateUtil.getInstant().plus(compAppAuthMobileMinCertDuration);
			StoredCertificate cert = ctxt.db.certificates.getById(certId);
			// True when the certificate is gone, is not a mobile client certificate, has no owner
			// or a different owner, or expires within the mobile minimum. Example: with a 10-day
			// minimum, a certificate expiring in 9 days needs updating.
			return cert == null || !cert.getTypes().stream()
					.anyMatch(m -> m.getCertificateType() == StoredCertificateType.COMPAPP_AUTH_CLIENT_APP)
					|| cert.getUser() == null
					|| cert.getUser().getId() != operatorId
					|| cert.getExpiryDate().isBefore(mustBeValidUntil);
		}
	}

	// Gets the server certificate for devices to authenticate against
	// site. If an existing certificate is already available and
	// is valid long enough, it will be reused.
	public StoredCertificateChain getEstateAuthDeviceServerCertificate(PssUserOrGroup operator)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		if (operator == null) {
			throw new IllegalArgumentException("operator cannot be null");
		}

		return findOrCreateCert(
				DateUtil.getInstantMs(),
				StoredCertificateType.COMPAPP_AUTH_SERVER_DEVICE,
				operator,
				compAppAuthDeviceMinCertDuration,
				compAppAuthDeviceNewCertDuration,
				null,
				null,
				() -> getCompAppAuthCaCertificate(GetCertMode.WANT_LIVE),
				this::createCompServerCertificate);
	}

	// Returns all valid CAs.
	public List<StoredCertificate> getCompAppAuthCaTrustAnchors() throws GeneralSecurityException,
			ScrambleKeyMissingException, EncryptionKeyException {
		// Called for its side effect: it makes sure a live CA exists and creates a replacement if
		// one is due, before the valid CAs are listed.
		getCompAppAuthCaCertificate(GetCertMode.WANT_LIVE);

		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.certificates.findAllValid(StoredCertificateType.COMPAPP_AUTH_CA);
		}
	}

	// Is the given trust anchor version the latest?
	public boolean isLatestCompAppAuthId(long trId)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		// WANT_LATEST returns the replacement once the current CA is within the replacement
		// window, so the current CA's id then compares as not latest.
		return getCompAppAuthCaCertificate(GetCertMode.WANT_LATEST).getLeafCert().getId() == trId;
	}

	/**
	 * Self-signed root of the Android SSL chain, cached in cachedAndroidSslCa through the setter
	 * lambda.
	 */
	private StoredCertificateChain getAndroidSslCaCertificate()
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		boolean isSite = logic.getSettings().getVdsConnectToServer();
		// With the server-connection setting on, only one remaining day is required, so an
		// existing CA is reused until its last day instead of being created here.
		Duration min = isSite ? ONE_DAY : androidSslCaMinCertDuration;
		return findOrCreateCert(
				DateUtil.getInstantMs(),
				StoredCertificateType.ANDROID_SSL_CA,
				null,
				min,
				androidSslCaNewCertDuration,
				cachedAndroidSslCa,
				x -> cachedAndroidSslCa = x,
				null,
				this::createCompAppSslCaCertificate);
	}

	/**
	 * Encodes the leaf of the SSL CA chain as PEM text in ASCII bytes.
	 */
	public byte[] getAndroidSslCaCertificateCrtFile()
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		StoredCertificateChain scc = getAndroidSslCaCertificate();
		return CertificateUtil.certToPem(scc.getLeafCert().getCertificate()).getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Signed by the SSL CA, which is fetched only when a new signing certificate has to be
	 * created.
	 */
	public StoredCertificateChain getAndroidSslSigningCertificate()
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		return findOrCreateCert(
				DateUtil.getInstantMs(),
				StoredCertificateType.ANDROID_SSL_SIGNING,
				null,
				androidSslSigningMinCertDuration,
				androidSslSigningNewCertDuration,
				cachedAndroidSslSigning,
				x -> cachedAndroidSslSigning = x,
				this::getAndroidSslCaCertificate,
				this::createCompAppSslSigningCertificate);
	}

	/**
	 * WANT_LIVE returns the certificate in current use; WANT_LATEST returns the replacement when
	 * one is due.
	 */
	private static enum GetCertMode {
		WANT_LIVE, WANT_LATEST
	};

	/**
	 * Synchronized so concurrent callers create at most one CA or replacement at a time and read
	 * the cache fields consistently with the clearing done by import, cleanup and deleteAll.
	 */
	private synchronized StoredCertificateChain getCompAppAuthCaCertificate(GetCertMode getMode)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		// In the event that site is running and connected to a CVM then the CA should not be generated here,
		// so make the minimum less than the maximum time between CA generation as only need to check that cached
		// version is still there.
		boolean isSite = logic.getSettings().getVdsConnectToServer();
		Duration min = isSite ? ONE_DAY : compAppAuthCaMinCertDuration;
		// The cache fields are passed as values and written back through the lambdas, so the
		// helper works on a snapshot taken under this lock.
		return findOrCreateCertWithReplacement(DateUtil.getInstantMs(),
				min,
				compAppAuthCaNewCertDuration,
				cachedCompAppCa,
				s -> cachedCompAppCa = s,
				compAppAuthCaReplacementCertGestationDuration,
				cachedReplacementCompAppCa,
				s -> cachedReplacementCompAppCa = s,
				getMode);
	}


	/**
	 * Unregisters the settings listener; the duration fields keep their last values.
	 */
	void shutdown() {
		if (listeners != null) {
			listeners
					.removeServerListener(listener);
		}
	}
	

	// Ensures the CA certificates exist here so that they can be replicated to sites
	// rather than being generated locally at a site.
	void ensureCertsCreatedForCvmReplication() throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		// Both calls run for their side effect of creating a missing or expiring CA; the returned
		// chains are ignored.
		getCompAppAuthCaCertificate(GetCertMode.WANT_LIVE);
		getAndroidSslCaCertificate();
	}

	// Import the BLE key and CA certificates replicated from a CVM
	void importCvmMetadata(final CertificateConfigurationMetadata estateAuth)
			throws GeneralSecurityException, ScrambleKeyMissingException {
		try (PssHibernateThreadContext ctxt = getContext()) {

			boolean authChanged = false;

			// A null BLE key leaves any stored one untouched.
			if (estateAuth.getEstateBleKey() != null) {
				StoredPrivateKey existing = ctxt.db.privateKeys.find(StoredPrivateKeyType.ESTATE_BLE_KEY);
				StoredPrivateKey spk = new StoredPrivateKey(StoredPrivateKeyType.ESTATE_BLE_KEY, keyEncryptor,
						estateAuth.getEstateBleKey());
				// Saved when absent; otherwise the existing record is updated and its boolean
				// result is folded into authChanged.
				if (existing == null) {
					ctxt.db.privateKeys
							.save(spk);
					authChanged = true;
				} else {
					authChanged |= existing.update(spk);
				}
			}

			// Non-short-circuit |= makes both imports run even after the first reports a change.
			authChanged |= importCa(ctxt, estateAuth.getEstateAuthCerts(), StoredCertificateType.COMPAPP_AUTH_CA);
			authChanged |= importCa(ctxt, estateAuth.getAndroidAuthCerts(), StoredCertificateType.ANDROID_SSL_CA);

			// The clearing is synchronized to match the locked CA getter, so the next call reloads
			// the imported CAs from the database.
			if (authChanged) {
				synchronized (this) {
					cachedCompAppCa = null;
					cachedReplacementCompAppCa = null;
					cachedAndroidSslCa = null;
				}
				// Fired only after the commit below succeeds.
				ctxt.onCommit(this::fireCompanionAppCaChange);
			}
			ctxt.commit();
		} catch (EncryptionKeyException | EncryptionFailureException e) {
			throw new GeneralSecurityException("Error during encryption of the private key", e);
		}
	}

	/**
	 * Reconciles the stored valid CAs of one type with the metadata list: entries match on
	 * identical encoded bytes, unmatched ones are added and stored ones left over are withdrawn. A
	 * null list changes nothing and returns false.
	 */
	private boolean importCa(PssHibernateThreadContext ctxt,
			final List<CertificateConfigurationMetadata.CaMetadata> certificates, StoredCertificateType type)
			throws GeneralSecurityException, ScrambleKeyMissingException {
		boolean authChanged = false;
		if (certificates != null) {
			// Entries kept by the first branch below are removed from this list; whatever remains
			// at the end is withdrawn.
			List<StoredCertificate> certs = ctxt.db.certificates.findAllValid(type);
			for (CertificateConfigurationMetadata.CaMetadata certificate : certificates) {
				byte[] certBytes = certificate.getCert();
				StoredCertificate sc = certs.stream()
						.filter(scl -> Arrays.compare(certBytes, scl.getCertificate()) == 0)
						.findFirst()
						.orElse(null);
				// Reused when the metadata carries no key, or the stored copy already has a key
				// and is not withdrawn. Otherwise, even when the bytes match, a new record with
				// the key is saved and the old one stays in the list and is withdrawn below.
				if (sc != null && (certificate.privateKey == null
						|| (sc.getPrivateKey() != null && sc.getWithdrawnDate() == null))) { // Certificate exists and key is non-null
																								// it has already been imported in which case check that withdrawn date is correct
					certs.remove(sc);
					// A withdrawn flag sets the date when none is set; a cleared flag leaves an
					// existing date in place.
					if (certificate.withdrawn && sc.getWithdrawnDate() == null) {
						authChanged = true;
						sc.setWithdrawnDate(DateUtil.getInstantMs());
					}
				} else {
					// Decoded only on this path, to build the new stored record.
					final X509Certificate cert = CertificateUtil.decodeCert(certificate.getCert());
					StoredPrivateKey privateKey = null;
					try {
						// The key arrives base64 encoded with its algorithm name; it is encrypted
						// with keyEncryptor and saved before the certificate that references it.
						if (certificate.privateKey != null) {
							byte[] privateKeyBytes = StringUtil
									.base64toByteArray(certificate.privateKey);
							PrivateKey pk = CertificateUtil.decodePrivateKey(privateKeyBytes,
									certificate.privateKeyAlg);
							privateKey = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE,
									keyEncryptor, pk);
							ctxt.db.privateKeys
									.save(privateKey);
						}
					} catch (EncryptionKeyException | EncryptionFailureException e) {
						throw new GeneralSecurityException("Error during encryption of the private key", e);
					}
					// Imported CAs have no operator and no issuer record.
					sc = new StoredCertificate(type,
							null,
							cert,
							// null for private key means it has not yet been imported
							privateKey,
							null);
					if (certificate.withdrawn) {
						sc.setWithdrawnDate(DateUtil.getInstantMs());
					}
					authChanged = true;
					ctxt.db.certificates
							.save(sc);
				}
			}
			// Withdraw any certificate in the DB that is no longer in the metadata
			for (StoredCertificate c : certs) {
				// Any leftover entry counts as a change and is withdrawn at the current time.
				authChanged = true;
				c.setWithdrawnDate(DateUtil.getInstantMs());
			}
		}
		return authChanged;
	}

	/**
	 * Reuses the CA getters so that an expiring CA or a due replacement is created; the results
	 * are discarded.
	 */
	void checkForCertificateExpiry()
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		getCompAppAuthCaCertificate(GetCertMode.WANT_LIVE);
		getAndroidSslCaCertificate();
	}

	// Returns a valid CA certificate:
	// 1. A cached current or replacement cert still valid for minValidDuration is used.
	// 2. Otherwise a live cert created at least desiredMinAgeBeforeUse ago is looked up,
	// or one is found or created.
	// 3. When the current cert will expire within desiredMinAgeBeforeUse plus minValidDuration,
	// a replacement cert is found or created; it is returned only in WANT_LATEST mode.
	private StoredCertificateChain findOrCreateCertWithReplacement(Instant now,
			final Duration minValidDuration,
			final Duration newValidDuration,
			CachedCert cachedCert,
			StoreCachedCertFun storeCachedCert,
			final Duration desiredMinAgeBeforeUse,
			CachedCert cachedReplacementCert,
			StoreCachedCertFun storeCachedReplacementCert,
			GetCertMode getCertMode)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {

		// Example with min 16d and gestation 12d: the cert must stay valid past now+16d, a stored
		// live cert must be dated before now-12d, and a replacement is due once the current cert
		// expires within 28d.
		final Instant expiryThreshold = now.plus(minValidDuration);
		final Instant desiredCreatedBefore = now.minus(desiredMinAgeBeforeUse);
		final Duration createReplacementWhenTimeRemainingBelow = desiredMinAgeBeforeUse.plus(minValidDuration);
		final Instant createReplacementIfExpiresBefore = now.plus(createReplacementWhenTimeRemainingBelow);

		StoredCertificateChain currentCert;
		// Both cache checks use the auth CA type whatever the caller, and pass no operator.
		if (cachedCert != null
				&& CertificateValidator.isCertValid(
						cachedCert.chain,
						StoredCertificateType.COMPAPP_AUTH_CA,
						null, expiryThreshold, false)) {
			currentCert = cachedCert.chain;
		} else if (cachedReplacementCert != null
				&& CertificateValidator.isCertValid(
						cachedReplacementCert.chain,
						StoredCertificateType.COMPAPP_AUTH_CA,
						null, expiryThreshold, false)) {
			// Reached when the current cache is stale but the replacement still has the minimum
			// left. Nulling the local makes the replacement check below look in the database
			// instead of reusing this chain.
			currentCert = cachedReplacementCert.chain;
			// Replacement cert has now been promoted to current.
			// Clear the cached replacement cert.
			cachedReplacementCert = null;
			if (storeCachedCert != null) {
				storeCachedCert.storeCert(new CachedCert(currentCert));
			}
			if (storeCachedReplacementCert != null) {
				storeCachedReplacementCert.storeCert(null);
			}
		} else {
			try (PssHibernateThreadContext ctxt = getContext()) {

				// Unlike findOrCreateCert, this lookup also passes desiredCreatedBefore, tying it
				// to the gestation age.
				StoredCertificate liveCert = ctxt.db.certificates
						.findLive(StoredCertificateType.COMPAPP_AUTH_CA,
								null, expiryThreshold, desiredCreatedBefore, true);

				// If no such CA exists, the fallback below repeats the lookup without that age
				// limit, creates a self-signed CA only if nothing is valid long enough, and stores
				// the result in the current cache.
				if (liveCert != null) {
					currentCert = StoredCertificateChain.from(liveCert);
					// Cache the cert if found to avoid having
					// to hit the database again.
					if (storeCachedCert != null) {
						storeCachedCert.storeCert(new CachedCert(currentCert));
					}
				} else {
					// No old enough live cert, so find or create one now
					currentCert = findOrCreateCert(now,
							StoredCertificateType.COMPAPP_AUTH_CA,
							null,
							minValidDuration,
							newValidDuration,
							null,
							storeCachedCert,
							null,
							this::createSiteCompAppSslCaCertificate);
				}

				ctxt.commit();
			}

			// After a database lookup the replacement cache is dropped, so any replacement is
			// re-read from the database before it is reused.
			cachedReplacementCert = null;
			if (storeCachedReplacementCert != null) {
				storeCachedReplacementCert.storeCert(null);
			}
		}

		// It's time to create a new replacement cert, if one doesn't already exist.
		if (currentCert.getLeafCert().getExpiryDate().isBefore(createReplacementIfExpiresBefore)) {
			// The threshold is the replacement window, which the current cert already fails, so
			// this returns a different, longer-lived CA or creates one.
			StoredCertificateChain replacementCert = findOrCreateCert(now,
					StoredCertificateType.COMPAPP_AUTH_CA,
					null,
					createReplacementWhenTimeRemainingBelow,
					newValidDuration,
					cachedReplacementCert,
					storeCachedReplacementCert,
					null,
					this::createSiteCompAppSslCaCertificate);
			if (replacementCert != null) {
				// In WANT_LIVE mode the replacement is only prepared; callers keep getting the
				// current cert until it is promoted.
				if (getCertMode == GetCertMode.WANT_LATEST) {
					return replacementCert;
				}
			}
		}

		return currentCert;
	}

	/**
	 * Null-tolerant maximum: a null side yields the other, both null yields null, and a tie
	 * returns b.
	 */
	private Duration max(Duration a, Duration b) {
		if (b == null || (a != null && a.compareTo(b) > 0)) {
			return a;
		}
		return b;
	}

	/**
	 * The database cleanup runs first; then any auth CA cache whose leaf expires before the
	 * threshold is dropped, so it is not served after its record may be gone.
	 */
	synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.certificates
					.cleanupExpiredCompAppCertificates(expiryThreshold);
			ctxt.commit();
		}
		if (cachedCompAppCa != null && cachedCompAppCa.chain != null
				&& cachedCompAppCa.chain.getLeafCert().getExpiryDate().isBefore(expiryThreshold)) {
			cachedCompAppCa = null;
		}
		if (cachedReplacementCompAppCa != null && cachedReplacementCompAppCa.chain != null
				&& cachedReplacementCompAppCa.chain.getLeafCert().getExpiryDate().isBefore(expiryThreshold)) {
			cachedReplacementCompAppCa = null;
		}
	}

	// For CVM replication to overwrite certs here they must be deleted.
	synchronized void deleteAll() {
		// Caches are cleared before the delete so no chain is served for rows about to be removed;
		// the lock keeps the auth CA getter out until both steps finish.
		cachedCompAppCa = null;
		cachedReplacementCompAppCa = null;
		cachedAndroidSslCa = null;
		cachedAndroidSslSigning = null;
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.certificates
					.deleteAllOfType(StoredCertificateType.COMP_APP_CERT_TYPES);
			ctxt.commit();
		}
	}

	private KeyPairWithCertificate createCompAppSslCaCertificate(final PssUserOrGroup operator, X500Name issuer,
			PrivateKey issuerPK, Instant start, Instant end)
			throws GeneralSecurityException {

		// If replication is enabled then certificate should only be created on the master.
		if (logic.replicationLogic().areKeysReplicatedFromCvm()) {
			// Refuses to create a local CA when keys are replicated; the exception reaches callers
			// through findOrCreateCert.
			throw new GeneralSecurityException(
					"Cannot generate Android SSL CA at site because key replication is enabled in CVM");
		}

		// Self-signed, so the subject is also the issuer.
		final X500Name subject = mkX500Name("VideoBadge Companion App SSL CA");

		return generateKeyPairAndSelfSingedCertificate(subject, KeyPurposeId.id_kp_serverAuth, start, end);
	}

	private KeyPairWithCertificate createCompAppSslSigningCertificate(final PssUserOrGroup operator, X500Name issuer,
			PrivateKey issuerPk, Instant start, Instant end)
			throws GeneralSecurityException {
		// Each signing certificate gets a fresh key pair; the CA key passed in signs it.
		final KeyPair keyPair = CertificateUtil.createKeyPair();

		final X500Name subject = mkX500Name("VideoBadge Companion App SSL Signing");
		// Intermediate certificate for server authentication, signed with the SSL CA key that
		// createCertificate decrypted.
		final X509Certificate cert = CertificateUtil.createIntermediateCertificate(
				subject,
				KeyPurposeId.id_kp_serverAuth,
				keyPair.getPublic(),
				issuer,
				issuerPk,
				start,
				end);

		return new KeyPairWithCertificate(keyPair, cert);
	}

	private KeyPairWithCertificate createSiteCompAppSslCaCertificate(final PssUserOrGroup operator, X500Name issuer,
			PrivateKey issuerPk, Instant start, Instant end)
			throws GeneralSecurityException {

		// If replication is enabled then certificate should only be created on the master.
		if (logic.replicationLogic().areKeysReplicatedFromCvm()) {
			throw new GeneralSecurityException(
					"Cannot generate Android SSL CA at site because key replication is enabled in CVM");
		}

		// The common name carries the creation time to the second in the JVM's default zone, so
		// CAs created at different times get different subjects; two created in the same second
		// share one.
		final X500Name subject = mkX500Name("VideoManager EstateAuth CA " + DateTimeFormatter.ofPattern("yyyyMMdd HHmmss").format(DateUtil
				.getInstant().atZone(ZoneId.systemDefault())));

		// No key purpose is passed, unlike the SSL CA.
		return generateKeyPairAndSelfSingedCertificate(subject, null, start, end);
	}

	/**
	 * Shared by both CA factories: a new key pair and a certificate signed by its own private key,
	 * valid from start to end.
	 */
	private KeyPairWithCertificate generateKeyPairAndSelfSingedCertificate(final X500Name x500Name,
			final KeyPurposeId keyPurposeId, Instant start, Instant end)
			throws GeneralSecurityException {
		final KeyPair keyPair = CertificateUtil.createKeyPair();
		final X509Certificate cert = CertificateUtil.createSelfSignedCaCertificate(
				x500Name,
				keyPurposeId,
				keyPair,
				start,
				end);

		return new KeyPairWithCertificate(keyPair, cert);
	}

	private KeyPairWithCertificate createCompServerCertificate(final PssUserOrGroup operator, X500Name issuer,
			PrivateKey issuerPk, Instant start, Instant end)
			throws GeneralSecurityException {
		final KeyPair keyPair = CertificateUtil.createKeyPair();

		// The operator's username becomes the only common name; the key purpose argument below is
		// null.
		final X500Name subject = mkX500Name(operator.getUsername());
		final X509Certificate cert = CertificateUtil.createServerCertificate(subject,
				null,
				keyPair.getPublic(),
				issuer,
				issuerPk,
				start,
				end);

		// Update listeners so that any admin GUIs get
		// provided with the new system object certificate
		// encoding.
		{
			// Notifies listeners of a user update with an empty user map. This fires during
			// creation, before the certificate is saved or committed.
			ConfigChangeInfo changes = new ConfigChangeInfo();
			changes.usersUpdated = true;
			changes.updatedUserOrGroupMap = Map.of();
			listeners
					.fireConfigurationChanged(changes, false);
		}

		return new KeyPairWithCertificate(keyPair, cert);
	}

	private KeyPairWithCertificate createCompClientCertificate(final PssUserOrGroup operator, X500Name issuer,
			PrivateKey issuerPk, Instant start, Instant end)
			throws GeneralSecurityException {
		final KeyPair keyPair = CertificateUtil.createKeyPair();

		// The operator's username becomes the subject; the auth CA key signs the certificate.
		final X500Name subject = mkX500Name(operator.getUsername());
		final X509Certificate cert = CertificateUtil.createClientCertificate(
				subject,
				keyPair.getPublic(),
				issuer,
				issuerPk,
				start,
				end);

		return new KeyPairWithCertificate(keyPair, cert);
	}

	// Returns a valid certificate for the specified user
	// If an existing one is already valid and meets the required minimum remaining duration
	// for the certificate to remain valid then it will be returned,
	// otherwise a new certificate retrieved from the specified method.
	protected StoredCertificateChain findOrCreateCert(Instant now,
			StoredCertificateType type,
			final PssUserOrGroup operator,
			final Duration minValidDuration,
			final Duration newValidDuration,
			CachedCert cachedCert,
			StoreCachedCertFun storeCachedCert,
			GetCaFunc getCa,
			MkCertFunc mkCertFunc)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {

		// Any stored cert must remain valid past this instant. Example: at noon with a 10-day
		// minimum, expiry must fall after noon ten days later.
		final Instant expiryThreshold = now.plus(minValidDuration);

		// First check the cached certificate
		if (cachedCert != null
				&& CertificateValidator.isCertValid(cachedCert.chain, type, operator, expiryThreshold, false)) {
			return cachedCert.chain;
		}

		// Cached cert is not valid, so get it from the DB
		try (PssHibernateThreadContext ctxt = getContext()) {

			// Null for the age argument: leaf lookups have no minimum age.
			StoredCertificate sc = ctxt.db.certificates
					.findLive(type, operator, expiryThreshold, null, true);

			// Creation happens inside this context, so the new cert is saved before the result is
			// cached.
			if (sc == null) {
				sc = createCertificate(now, type, operator, newValidDuration, getCa, mkCertFunc);
			}

			StoredCertificateChain result = StoredCertificateChain.from(sc);

			// The cache is filled whether the cert was found or created.
			if (storeCachedCert != null) {
				storeCachedCert.storeCert(new CachedCert(result));
			}

			ctxt.commit();

			return result;
		}
	}

	/**
	 * Builds a name holding a single CN attribute.
	 */
	protected X500Name mkX500Name(String cn) {
		X500NameBuilder builder = new X500NameBuilder();
		builder.addRDN(BCStyle.CN, cn);
		return builder.build();
	}

	// Generates a certificate, signed by the CA if one is given,
	// and saves it in the DB.
	protected StoredCertificate createCertificate(Instant now,
			StoredCertificateType type,
			final PssUserOrGroup operator,
			final Duration newValidDuration,
			GetCaFunc getCa,
			MkCertFunc mkCertFunc)
			throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {

		// Issuer, key and CA stay null when no CA callback is given, as for self-signed CAs.
		X500Name issuer = null;
		PrivateKey issuerPrivateKey = null;
		StoredCertificate ca = null;
		Instant end = now.plus(newValidDuration);
		if (getCa != null) {
			StoredCertificateChain caChain = getCa.getCa();
			ca = caChain.getLeafCert();

			// Get certificate info that might be required for creating an intermediate CA
			final X509Certificate issuerCert = CertificateUtil.decodeCert(ca.getCertificate());
			issuer = JcaX500NameUtil.getIssuer(issuerCert);
			try {
				StoredPrivateKey privateKey = ca.getPrivateKey();
				// The CA key is stored encrypted; it is decrypted by key id and decoded with its
				// stored algorithm. Failures report only the CA id, without the cause.
				byte[] privateKeyBytes = keyEncryptor.decryptBytes(privateKey.getKeyId(),
						privateKey.getScrambledPrivateKey());
				issuerPrivateKey = CertificateUtil.decodePrivateKey(privateKeyBytes,
						privateKey.getPrivateKeyAlgorithm());
			} catch (KeyInvalidException | DecryptionFailureException e) {
				throw new GeneralSecurityException("Could not decode private key for certificate " + ca.getId());
			}

			// Example: a 15-day leaf requested against a CA expiring in 10 days gets the CA's
			// expiry as its end.
			if (ca.getExpiryDate().isBefore(end)) {
				// Cannot last longer than the CA, so reduce validity to last as long
				// as the CA in order to avoid issuing invalid certs.
				LOG.info("Creating %s certificate with shortened expiry date, as CA expires too soon %s->%s",
						type, end, ca.getExpiryDate());
				end = ca.getExpiryDate();
			}
		}

		final KeyPairWithCertificate keyPairWithCertificate = mkCertFunc.mkCert(operator,
				issuer,
				issuerPrivateKey,
				now,
				end);

		// The CA record, or null, is stored as the issuer of the new certificate.
		StoredCertificate certificateToStoreInDb = getCertificateToStoreInDb(keyPairWithCertificate, type, operator, ca);
		// Save in DB
		saveCertificateAndKeyPairInDb(certificateToStoreInDb);
		return certificateToStoreInDb;
	}

	/**
	 * Single-item form of the list save below.
	 */
	public void saveCertificateAndKeyPairInDb(StoredCertificate storedCertsAndPrivateKey) {
		saveCertificateAndKeyPairInDb(List.of(storedCertsAndPrivateKey));
	}


	/**
	 * All saves share one transaction: each key is saved before the certificate that references
	 * it, and CA events are queued for this commit.
	 */
	public void saveCertificateAndKeyPairInDb(List<StoredCertificate> storedCertsAndPrivateKey) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			for (StoredCertificate scpk : storedCertsAndPrivateKey) {
				ctxt.db.privateKeys
						.save(scpk.getPrivateKey());
				ctxt.db.certificates
						.save(scpk);
				addNewCertificateTransactionEvents(ctxt, scpk);
			}
			ctxt.commit();
		}

	}

	/**
	 * Encrypts the private key with keyEncryptor and pairs it with the certificate, operator and
	 * issuer; each failure becomes a GeneralSecurityException.
	 */
	private StoredCertificate getCertificateToStoreInDb(final KeyPairWithCertificate keyPairWithCertificate,
			final StoredCertificateType type, final PssUserOrGroup operator, final StoredCertificate issuer)
			throws GeneralSecurityException {
		final StoredPrivateKey spk;
		try {
			spk = new StoredPrivateKey(
					StoredPrivateKeyType.CERTIFICATE,
					keyEncryptor,
					keyPairWithCertificate.keyPair().getPrivate());
			return new StoredCertificate(
					type,
					operator,
					keyPairWithCertificate.certificate(),
					spk,
					issuer);
		} catch (EncryptionKeyException | EncryptionFailureException | ScrambleKeyMissingException e) {
			// Rather than report encryption exceptions to the calling
			// function we just provide a general GeneralSecurityException.
			throw new GeneralSecurityException("Error during encryption of the certificate key", e);
		} catch (CertificateEncodingException e) {
			throw new GeneralSecurityException("Error during CertificateEncodingException ", e);
		}
	}
}
