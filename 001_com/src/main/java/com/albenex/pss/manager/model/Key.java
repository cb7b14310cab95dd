package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.util.KeyUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.sql.Types;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.hibernate.annotations.JdbcTypeCode;

/**
 * An RSA key pair that devices are given for challenge authentication (table key_). The key text
 * is the PEM private key; the fingerprint is the MD5 of the public key in OpenSSH form, as devices
 * report it. Shareable keys are the access-control keys an administrator manages; the built-in
 * demonstration and reset keys are read from the key files of the install (see OsUtil).
 */
@Entity
@Table(name = "key_")
public class Key extends SerializableHibernateEntity {

	private static final long serialVersionUID = 1L;

	private static final String DEMO_KEY_PROPERTY = "keys.device.demo";
	private static final String RESET_KEY_PROPERTY = "keys.device.reset";
	private static final String DEMO_KEY_DESCRIPTION = "Demonstration key";
	private static final String RESET_KEY_DESCRIPTION = "Reset key";

	private String description;
	private String keyText;
	private String fingerprint;
	private boolean shareable;

	/**
	 * For JPA.
	 */
	protected Key() {
	}

	/**
	 * @throws InvalidKeyException when the text holds no RSA private key
	 */
	public Key(String description, char[] keyText, boolean shareable) throws InvalidKeyException, IOException {
		this.description = description;
		this.shareable = shareable;
		assignKeyText(new String(keyText));
	}

	/**
	 * The built-in demonstration key that devices hold from the factory.
	 */
	public static Key demo(InitSettings initSettings) {
		Key key = fromFile(DEMO_KEY_PROPERTY, DEMO_KEY_DESCRIPTION, true);
		// demo() never returns null: a missing or unreadable demonstration key file stops the
		// caller with an Error, whereas reset() returns null for the same case.
		if (key == null) {
			throw new Error("Built-in key file missing or unreadable: " + OsUtil.getProperty(DEMO_KEY_PROPERTY));
		}
		return key;
	}

	/**
	 * The built-in key that a device reset returns to, or null when the install has none.
	 */
	public static Key reset(InitSettings initSettings) {
		return fromFile(RESET_KEY_PROPERTY, RESET_KEY_DESCRIPTION, false);
	}

	private static Key fromFile(String property, String description, boolean shareable) {
		String path = OsUtil.getProperty(property);
		// An unset property, or one naming no regular file, is treated like an absent key rather
		// than an error.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			// The file is read as UTF-8. A read failure, or text holding no RSA private key, also
			// gives null, so callers cannot tell these cases from a missing file.
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			return new Key(description, text.toCharArray(), shareable);
		} catch (IOException | InvalidKeyException e) {
			return null;
		}
	}

	public boolean isDemonstrationKey(InitSettings initSettings) {
		// Reads and parses the demonstration key file on every call, and throws the Error of
		// demo() when that file is missing.
		return fingerprint != null && fingerprint.equals(demo(initSettings).getFingerprint());
	}

	/**
	 * The key as the web client and devices get it; the private text only when asked for.
	 */
	public static KeyAdto toKeyAdto(Key key, boolean includeKeyText) {
		String publicKeyText;
		try {
			// Key text that no longer parses still yields a DTO, with a null public key.
			publicKeyText = KeyUtil.getSshPublicKeyString(getPublicKeyParams(key.keyText));
		} catch (InvalidKeyException e) {
			publicKeyText = null;
		}
		return new KeyAdto(key.fingerprint, includeKeyText ? key.keyText : null, publicKeyText, key.description);
	}

	/**
	 * Changes the description and, unless null, the key text.
	 */
	public void update(String description, char[] keyText) throws InvalidKeyException, IOException {
		this.description = description;
		if (keyText != null) {
			assignKeyText(new String(keyText));
		}
	}

	/**
	 * Two keys may not share a description. The fingerprint is unique too, which is what
	 * KeyConstraintViolationException reports.
	 */
	@NotNull
	@Column(unique = true, length = 255)
	public String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getKeyText() {
		return keyText;
	}

	protected void setKeyText(String keyText) {
		this.keyText = keyText;
	}

	/**
	 * Sets the key text and the fingerprint that goes with it.
	 */
	private void assignKeyText(String keyText) throws InvalidKeyException {
		// The fingerprint is computed before either field is set, so rejected text throws and
		// leaves the key text and fingerprint unchanged and still matching each other.
		this.fingerprint = KeyUtil.getSshPublicKeyFingerprint(getPublicKeyParams(keyText));
		this.keyText = keyText;
	}

	@NotNull
	@Column(unique = true, length = 128)
	public String getFingerprint() {
		return fingerprint;
	}

	protected void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public boolean isShareable() {
		return shareable;
	}

	protected void setShareable(boolean shareable) {
		this.shareable = shareable;
	}

	/**
	 * The public half of a PEM RSA private key, in PKCS#1 ("RSA PRIVATE KEY") or PKCS#8 ("PRIVATE
	 * KEY") form.
	 */
	private static RSAKeyParameters getPublicKeyParams(String pem) throws InvalidKeyException {
		if (pem == null) {
			throw new InvalidKeyException("No key text");
		}
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			Object obj = parser.readObject();
			AsymmetricKeyParameter params;
			// A PKCS#1 key pair carries its public half directly. A PKCS#8 PrivateKeyInfo yields
			// private parameters, which are reduced to the public key below.
			if (obj instanceof PEMKeyPair) {
				params = PublicKeyFactory.createKey(((PEMKeyPair) obj).getPublicKeyInfo());
			} else if (obj instanceof PrivateKeyInfo) {
				params = PrivateKeyFactory.createKey((PrivateKeyInfo) obj);
			} else {
				throw new InvalidKeyException("Not an RSA private key");
			}
			// The public key is rebuilt from the modulus and public exponent. An RSA private key
			// without CRT parts, or any key that is not RSA, is rejected.
			if (params instanceof RSAPrivateCrtKeyParameters) {
				RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) params;
				return new RSAKeyParameters(false, priv.getModulus(), priv.getPublicExponent());
			}
			if (params instanceof RSAKeyParameters && !params.isPrivate()) {
				return (RSAKeyParameters) params;
			}
			throw new InvalidKeyException("Not an RSA private key");
		} catch (IOException | RuntimeException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	public String toString() {
		return description + " (" + fingerprint + ")";
	}
}
