package com.albenex.pss.manager.model.security;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.security.PrivateKey;
import java.sql.Types;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A secret kept in the database only in encrypted form: the encoded private key of a certificate,
 * the estate Bluetooth key, or the server's key check value. keyId names the encryption key it was
 * encrypted with; decrypt with KeyEncryptor.decryptBytes(keyId, scrambledPrivateKey).
 */
@Entity
@Table(name = "private_key")
public class StoredPrivateKey extends HibernateEntity {

	private StoredPrivateKeyType type;
	private String keyId;
	private byte[] scrambledPrivateKey;
	private String privateKeyAlgorithm;

	/**
	 * For JPA.
	 */
	protected StoredPrivateKey() {
	}

	/**
	 * Encrypts the encoded (PKCS#8) private key.
	 */
	public StoredPrivateKey(StoredPrivateKeyType type, KeyEncryptor keyEncryptor, PrivateKey privateKey)
			throws EncryptionKeyException, EncryptionFailureException, ScrambleKeyMissingException {
		this(type, keyEncryptor, privateKey.getEncoded());
		// Set after the delegated constructor, which leaves the algorithm null, as for raw key
		// bytes.
		this.privateKeyAlgorithm = privateKey.getAlgorithm();
	}

	/**
	 * Encrypts raw key bytes, which have no algorithm.
	 */
	public StoredPrivateKey(StoredPrivateKeyType type, KeyEncryptor keyEncryptor, byte[] keyBytes)
			throws EncryptionKeyException, EncryptionFailureException, ScrambleKeyMissingException {
		this.type = type;
		// The encryptor may give no key id; then the bytes are encrypted without one and keyId
		// stays null.
		this.keyId = keyEncryptor.newEncryptionKey();
		this.scrambledPrivateKey = keyId == null ? keyEncryptor.encryptBytes(keyBytes) : keyEncryptor.encryptBytes(keyId, keyBytes);
	}

	/**
	 * Holds bytes that are already encrypted, under a new key id.
	 */
	public StoredPrivateKey(StoredPrivateKeyType type, byte[] scrambledBytes) {
		this.type = type;
		// A random id, not one that the encryptor issued.
		this.keyId = UUID.randomUUID().toString();
		this.scrambledPrivateKey = scrambledBytes;
	}

	/**
	 * Takes the key of another (unsaved) copy; true when anything differs.
	 */
	public boolean update(StoredPrivateKey other) {
		// Compared before the fields are copied. Arrays count as equal by content, so a copy
		// holding the same bytes in another array is no change.
		boolean changed = type != other.type || !Arrays.equals(scrambledPrivateKey, other.scrambledPrivateKey)
				|| !Objects.equals(keyId, other.keyId) || !Objects.equals(privateKeyAlgorithm, other.privateKeyAlgorithm);
		type = other.type;
		keyId = other.keyId;
		// The array is taken over as it is, so this entity and the other share it.
		scrambledPrivateKey = other.scrambledPrivateKey;
		privateKeyAlgorithm = other.privateKeyAlgorithm;
		return changed;
	}

	@NotNull
	public StoredPrivateKeyType getType() {
		return type;
	}

	protected void setType(StoredPrivateKeyType type) {
		this.type = type;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getKeyId() {
		return keyId;
	}

	protected void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	@NotNull
	public byte[] getScrambledPrivateKey() {
		return scrambledPrivateKey;
	}

	protected void setScrambledPrivateKey(byte[] scrambledPrivateKey) {
		this.scrambledPrivateKey = scrambledPrivateKey;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getPrivateKeyAlgorithm() {
		return privateKeyAlgorithm;
	}

	protected void setPrivateKeyAlgorithm(String privateKeyAlgorithm) {
		this.privateKeyAlgorithm = privateKeyAlgorithm;
	}
}
