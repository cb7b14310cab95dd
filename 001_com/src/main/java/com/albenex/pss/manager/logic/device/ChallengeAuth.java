/*
 * Answers an RSA challenge by decrypting the Base64 challenge with the private key parsed from a
 * stored PEM key pair. The decryption uses OAEP with SHA-1 through the Bouncy Castle provider, and
 * the plaintext is returned as a UTF-8 string. The two key helpers parse the key text the same way
 * and return the private or the public half.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Key;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class ChallengeAuth {
	private static final Log LOG = Log.makeLog();

	private static final String CIPHER_TRANSFORMATION = "RSA/None/OAEPWithSHA1AndMGF1Padding";
	/**
	 * Cipher.getInstance and the PEM converter both name this provider, so it must be registered
	 * with the JCA or key conversion and decryption fail.
	 */
	private static final String CIPHER_AND_PEM_SECURITY_PROVIDER = "BC";

	/**
	 * Every failure, from bad Base64 to a key that is not a key pair or a failed decryption, is
	 * logged with the key's description and fingerprint and turns into an empty string.
	 */
	public static String generateResponse(String base64Challenge, Key privateKey) {
		try {
			byte[] challengeBytes = Base64.getDecoder().decode(base64Challenge);
			
			PrivateKey pkey = getPrivateKeyFromKey(privateKey);
			Cipher cipher = Cipher.getInstance(
					CIPHER_TRANSFORMATION, CIPHER_AND_PEM_SECURITY_PROVIDER);
			cipher.init(Cipher.DECRYPT_MODE, pkey);
			
			byte[] responseBytes = cipher.doFinal(challengeBytes);
			return StringUtil.fromUtf8(responseBytes);
		} catch (Throwable t) {
			LOG.error(t, "Error generating response for key \"%s\": fingerprint=%s",
					privateKey.getDescription(), privateKey.getFingerprint());
		}
		
		return "";
	}

	public static PrivateKey getPrivateKeyFromKey(Key key) throws IOException,
			NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		// The key text must hold a PEM key pair; any other object read, including null when the
		// text has no PEM object, is rejected with IllegalArgumentException.
		try (PEMParser p = new PEMParser(new StringReader(key.getKeyText()))) {
			Object keyobj = p.readObject();
			if (!(keyobj instanceof PEMKeyPair))
				throw new IllegalArgumentException("Key was not instanceof PEMKeyPair");
			
			PEMKeyPair keypair = (PEMKeyPair) keyobj;
			JcaPEMKeyConverter converter = 
					new JcaPEMKeyConverter().setProvider(CIPHER_AND_PEM_SECURITY_PROVIDER);
			return converter.getPrivateKey(keypair.getPrivateKeyInfo());
		}
	}
	
	public static PublicKey getPublicKeyFromKey(Key key) throws IOException,
	NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		try (PEMParser p = new PEMParser(new StringReader(key.getKeyText()))) {
			Object keyobj = p.readObject();
			if (!(keyobj instanceof PEMKeyPair))
				throw new IllegalArgumentException("Key was not instanceof PEMKeyPair");
			
			PEMKeyPair keypair = (PEMKeyPair) keyobj;
			JcaPEMKeyConverter converter = 
					new JcaPEMKeyConverter().setProvider(CIPHER_AND_PEM_SECURITY_PROVIDER);
			return converter.getPublicKey(keypair.getPublicKeyInfo());
		}
	}
}
