package com.albenex.pss.manager.model.security;

/**
 * What a StoredPrivateKey holds. Stored by ordinal (private_key.type, also in native SQL): append
 * new types at the end.
 */
public enum StoredPrivateKeyType {
	/** The private key of a StoredCertificate. */
	CERTIFICATE,
	/** The estate's Bluetooth key that companion apps and devices share. */
	ESTATE_BLE_KEY,
	/** A known value encrypted with the server's scramble key, to check the key file. */
	KEY_ENCRYPTOR_CHECK
}
