/*
 * Lists the roles a stored certificate can play and groups them by purpose: companion apps,
 * footage signing, VMA, trusted timestamping, clients and deprecated types. The static block
 * asserts that the group sizes add up to the number of constants. With assertions enabled, this
 * exposes a new constant left out of every group. otherTypesToBeDelete gives the set of types that
 * are removed together with a given type.
 */
package com.albenex.pss.manager.model.security;

import java.util.Set;

public enum StoredCertificateType {

	// Companion applications
	COMPAPP_AUTH_CA,
	COMPAPP_AUTH_CLIENT_APP,
	COMPAPP_AUTH_SERVER_DEVICE,

	/**
	 * Listed in DEPRECATED_TYPES, which takes part in the size check in the static block.
	 */
	XXX_ESTATE_BLE_KEY,

	XXX_KEY_ENCRYPTOR_CHECK,

	ANDROID_SSL_CA,

	ANDROID_SSL_SIGNING,

	// Footage signing
	FOOTAGE_SIGNING_CA,
	DEVICE_FOOTAGE_SIGNING,

	FOOTAGE_SIGNING_SITE_CA,

	// Trusted Timestamping
	TRUSTED_TIMESTAMP_CA,

	VMA_CA,
	VMA_SIGNING,

	SERVER_TRUST_ROOT,

	CLIENT_TRUST_ROOT,

	ECMS_CLIENT,

	VMA_CLIENT,

	TRANSFER_AGENT_CLIENT,

	VMA_DEVICE_CLIENT;

	public static final Set<StoredCertificateType> COMP_APP_CERT_TYPES = Set.of(
			COMPAPP_AUTH_CA,
			COMPAPP_AUTH_CLIENT_APP,
			COMPAPP_AUTH_SERVER_DEVICE,

			ANDROID_SSL_CA,
			ANDROID_SSL_SIGNING
	);

	public static final Set<StoredCertificateType> FOOTAGE_SIGNING_CERT_TYPES = Set.of(
			FOOTAGE_SIGNING_CA,
			DEVICE_FOOTAGE_SIGNING,
			FOOTAGE_SIGNING_SITE_CA
	);

	public static final Set<StoredCertificateType> VMA_CERT_TYPES = Set.of(
			VMA_CA,
			VMA_SIGNING,
			SERVER_TRUST_ROOT,
			CLIENT_TRUST_ROOT
	);

	private static final Set<StoredCertificateType> TRUSTED_TIMESTAMP_CERT_TYPES = Set.of(
			TRUSTED_TIMESTAMP_CA
	);

	private static final Set<StoredCertificateType> DEPRECATED_TYPES = Set.of(
			XXX_ESTATE_BLE_KEY,
			XXX_KEY_ENCRYPTOR_CHECK
	);

	public static final Set<StoredCertificateType> CLIENT_CERT_TYPES = Set.of(
			VMA_CLIENT,
			ECMS_CLIENT,
			TRANSFER_AGENT_CLIENT,
			VMA_DEVICE_CLIENT
	);

	static {
		// If we ever add a new value of this enum and don't add it to any of the above sets this will be easy to spot.
		assert (StoredCertificateType.values().length == COMP_APP_CERT_TYPES.size()
				+ FOOTAGE_SIGNING_CERT_TYPES.size()
				+ TRUSTED_TIMESTAMP_CERT_TYPES.size()
				+ VMA_CERT_TYPES.size()
				+ CLIENT_CERT_TYPES.size()
				+ DEPRECATED_TYPES.size());
	}

	/**
	 * Deleting VMA_CA also deletes VMA_SIGNING, but not the trust roots in VMA_CERT_TYPES.
	 * Deleting FOOTAGE_SIGNING_CA takes all of FOOTAGE_SIGNING_CERT_TYPES. Any other type maps to
	 * a set holding only itself. Every returned set is immutable.
	 */
	public static Set<StoredCertificateType> otherTypesToBeDelete(StoredCertificateType type) {

		Set<StoredCertificateType> deletedTypes = switch (type) {
			case VMA_CA:
				yield Set.of(
						VMA_CA,
						VMA_SIGNING
				);
			case FOOTAGE_SIGNING_CA:
				yield FOOTAGE_SIGNING_CERT_TYPES;
			default:
				yield Set.of(type);
		};

		return deletedTypes;
	}
}
