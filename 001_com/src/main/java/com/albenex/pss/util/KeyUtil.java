/*
 * Derives OpenSSH-style public key data from RSA keys. A PEM private key is decoded to PKCS#8
 * bytes, parsed with the JDK RSA KeyFactory, and reduced to BouncyCastle public parameters holding
 * the modulus and public exponent. Those parameters are then encoded in OpenSSH wire format and
 * either digested into a fingerprint or Base64-encoded. generate runs the same path on a fresh
 * pair from RSAKeyFactory and packs the fingerprint, private key text and public key string into a
 * KeyAdto.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.RSAKeyFactory;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil;

public class KeyUtil {
	private static final Log LOG = Log.makeLog();
	
	public static RSAKeyParameters getPublicKeyParamsFromKeyPem(char[] privateKeyPem) throws InvalidKeyException {
		PrivateKey key;
		try {
			key = getPrivateKeyFromPem(privateKeyPem);
			return getPublicKeyParams(key);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// The JDK's checked parsing failures are rewrapped so callers handle a single
			// InvalidKeyException.
			throw new InvalidKeyException(e);
		}
	}

	private static PrivateKey getPrivateKeyFromPem(char[] privateKeyPem)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] privateKeyBytes = CertificateUtil.decodePem(new String(privateKeyPem));
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
		return kf.generatePrivate(keySpec);
	}

	private static RSAKeyParameters getPublicKeyParams(PrivateKey privateKey) {
		// The cast assumes the key carries CRT fields, since only those expose the public
		// exponent; a key of another class ends in ClassCastException.
		RSAPrivateCrtKey privk = (RSAPrivateCrtKey) privateKey;
		// The false flag marks these parameters as a public key.
		return new RSAKeyParameters(false, privk.getModulus(), privk.getPublicExponent());
	}

	public static String getSshPublicKeyFingerprint(RSAKeyParameters publicKeyParams) throws InvalidKeyException {
		try {
			byte[] publicKeyBytes = OpenSSHPublicKeyUtil.encodePublicKey(publicKeyParams);
			return DigestController.createMd5Digest(publicKeyBytes);
		} catch (Throwable t) {
			throw new InvalidKeyException(t);
		}
	}

	public static String getSshPublicKeyString(RSAKeyParameters publicKeyParams)
			throws InvalidKeyException {
		try {
			byte[] publicKeyBytes = OpenSSHPublicKeyUtil.encodePublicKey(publicKeyParams);
			return Base64.getEncoder().encodeToString(publicKeyBytes);
		} catch (Throwable t) {
			throw new InvalidKeyException(t);
		}
	}
	
	public static KeyAdto generate() {
		KeyAdto key = null;
		try {
			RSAKeyFactory.RsaKeyPair pair = RSAKeyFactory.getKeyPair();
			RSAKeyParameters publicKeyParams = getPublicKeyParams(pair.getPrivateKey());
			key = new KeyAdto(getSshPublicKeyFingerprint(publicKeyParams),
					new String(pair.getPrivateKeyChars()),
					getSshPublicKeyString(publicKeyParams),
					null);
		} catch(InvalidKeyException | InterruptedException e) {
			LOG.error(e, "Failed to generate key");
		}
		return key;
	}
}
