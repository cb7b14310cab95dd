/*
 * Answers a challenge by Base64-decoding it and decrypting it with RSA OAEP (SHA-1, MGF1) through
 * the Bouncy Castle "BC" provider, using a private key parsed from the PEM text of a Key. Any
 * failure in decoding, parsing or decryption is logged with the key's description and fingerprint,
 * and the caller gets an empty string instead of an exception. The two key helpers share the same
 * parsing and differ only in which half of the pair they return.
 */
package com.albenex.pss.javaagent.auth;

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
     * Decrypts a base64 encoded challenge with the given private key.
     *
     * @return the decrypted challenge as a UTF-8 string, or the empty string in
     *         case of errors.
     */
    public static String generateResponse(String base64Challenge, Key privateKey) {
        try {
            byte[] challengeBytes = Base64.getDecoder().decode(base64Challenge);
            PrivateKey pkey = getPrivateKeyFromKey(privateKey);

            // The "BC" provider has to be registered with the JCA before this call, or getInstance
            // throws and the empty string is returned.
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, "BC");

            cipher.init(Cipher.DECRYPT_MODE, pkey);
            byte[] responseBytes = cipher.doFinal(challengeBytes);

            return StringUtil.fromUtf8(responseBytes);
        } catch (Throwable t) {
            LOG.error(t, String.format("Error generating response for key \"%s\": fingerprint=%s", privateKey.getDescription(), privateKey.getFingerprint()));
        }
        return "";
    }

    public static PrivateKey getPrivateKeyFromKey(Key key) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        // try-with-resources closes the parser and its reader on both success and exception.
        try (PEMParser parser = new PEMParser(new StringReader(key.getKeyText()))) {
            Object keyobj = parser.readObject();
            // Only a PEM block holding a full key pair is accepted; a bare private or public key
            // fails here, as does text with no PEM object, where readObject yields null.
            if (!(keyobj instanceof PEMKeyPair)) {
                throw new IllegalArgumentException("Key was not instanceof PEMKeyPair");
            }
            PEMKeyPair keypair = (PEMKeyPair) keyobj;
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            return converter.getPrivateKey(keypair.getPrivateKeyInfo());
        }
    }

    public static PublicKey getPublicKeyFromKey(Key key) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        try (PEMParser parser = new PEMParser(new StringReader(key.getKeyText()))) {
            Object keyobj = parser.readObject();
            if (!(keyobj instanceof PEMKeyPair)) {
                throw new IllegalArgumentException("Key was not instanceof PEMKeyPair");
            }
            PEMKeyPair keypair = (PEMKeyPair) keyobj;
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            return converter.getPublicKey(keypair.getPublicKeyInfo());
        }
    }
}
