/*
 * Builds proof-of-possession challenges for an OpenSSH ssh-rsa public key. The constructor parses
 * the Base64 key blob into an RSA PublicKey. Each createChallenge call makes 64 random printable
 * characters and encrypts their UTF-8 bytes with RSA-OAEP (SHA-1, MGF1). It returns the Base64
 * ciphertext together with the plaintext the key holder is expected to send back. The cipher
 * transformation name is chosen once, when the class loads.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.impl.dto.KeyDto;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class KeyChallengeGenerator {

	private static final String	CIPHER_TRANSFORMATION_PRIMARY	= "RSA/None/OAEPWithSHA1AndMGF1Padding";
	private static final String	CIPHER_TRANSFORMATION_FALLBACK	= "RSA/NONE/OAEPwithSHA-1andMGF1Padding";
	private static final String CIPHER_TRANSFORMATION;

	static {
		String cipherName;
		// Probes the primary transformation name; if the provider rejects it with any Throwable,
		// the alternate spelling is used without being probed.
		try {
			Cipher.getInstance(CIPHER_TRANSFORMATION_PRIMARY);
			cipherName = CIPHER_TRANSFORMATION_PRIMARY;
		} catch (Throwable t) {
			cipherName = CIPHER_TRANSFORMATION_FALLBACK;
		}
		CIPHER_TRANSFORMATION = cipherName;
	}

	public class Challenge {
		public String	challenge;
		public String	expectedResponse;
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private PublicKey publicKey;

	public KeyChallengeGenerator (KeyDto key) throws Exception {
		this.publicKey = extractPublicKey(key);
	}

	public Challenge createChallenge () throws Exception {
		String challengeString = crateRandomString();
		byte[] challengeBytes = challengeString.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encryptedBytes = cipher.doFinal(challengeBytes);
		Challenge c = new Challenge();
		c.challenge = Base64.encode(encryptedBytes);
		c.expectedResponse = challengeString;
		return c;
	}

	private static String crateRandomString () {
		char[] chars = new char[64];
		for (int i=0; i<chars.length; i++) {
			// nextInt(96) gives 0..95, so each char falls in 32..127; for example, 0 yields a
			// space and 95 yields code 127.
			chars[i] = (char) (32 + RANDOM.nextInt(96));
		}
		return new String(chars);
	}

	private static PublicKey extractPublicKey (KeyDto key) throws Exception {

		/*
		 * Parses an OpenSSH "ssh-rsa" public key blob.
		 */

		byte[] publicKeyBytes = Base64.decode(key.publicKeyText.toCharArray());

		ByteBuffer bb = ByteBuffer.wrap(publicKeyBytes);
		bb.order(ByteOrder.BIG_ENDIAN);

		String keyFormat = readString(bb);

		if (!Util.areEqual(keyFormat, "ssh-rsa")) {
			throw new IOException("Can't handle RSA public key '" + keyFormat + "'");
		}

		// The ssh-rsa wire format stores the public exponent before the modulus, each as a
		// length-prefixed two's-complement integer.
		BigInteger e = readBigInt(bb);
		BigInteger n = readBigInt(bb);

		// Any bytes left after the modulus reject the whole key.
		if (bb.remaining() != 0) {
			throw new IOException("Padding in RSA public key!");
		}

		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(new RSAPublicKeySpec(n, e));
	}

	private static byte[] readBytes (ByteBuffer bb) throws IOException {
		// Reads a 4-byte big-endian length, then that many bytes; a length larger than what is
		// left in the buffer is rejected.
		int strLen = bb.getInt();
		if (strLen>bb.remaining()) {
			throw new IOException("Invalid length");
		}
		byte[] bytes = new byte[strLen];
		bb.get(bytes);
		return bytes;
	}

	private static String readString (ByteBuffer bb) throws IOException {
		return new String(readBytes(bb), "ISO-8859-1");
	}

	public static BigInteger readBigInt (ByteBuffer bb) throws IOException {
		byte[] raw = readBytes(bb);
	    BigInteger b;
	    // An empty field stands for zero; new BigInteger on an empty array would throw.
	    if (raw.length == 0) {
	    	b = BigInteger.ZERO;
	    } else {
	    	// The bytes are read as signed two's complement, so the leading zero byte of an
	    	// ssh-rsa modulus keeps it positive.
	    	b = new BigInteger(raw);
	    }
	    return b;
	}
}
