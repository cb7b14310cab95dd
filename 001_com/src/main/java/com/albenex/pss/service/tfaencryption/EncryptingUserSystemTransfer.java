/*
 * Encrypts and decrypts a transfer stream with AES in CBC mode, using a key derived from a
 * passphrase by SHA-256. writeOpen starts the stream with 16 random bytes followed by a fixed
 * identification string. read skips the first 16 bytes and checks that string to confirm the
 * passphrase. init must be called first, because both directions derive their key through the
 * digester it creates.
 */
package com.albenex.pss.service.tfaencryption;

import com.albenex.pss.manager.util.CipherInputStream;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The class to handle the system transfer by encrypting all details into an inputstream
 * 
 */
public class EncryptingUserSystemTransfer {

    private static final String KEY_TYPE = "AES";
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CIPHER_NAME = "AES/CBC/PKCS5Padding";
    private static final int PADDING_BYTES = 16;
    private static final String IDENTIFICATION_STRING = "userTransfer1234";

    private final SecureRandom random;
    /**
     * Shared by both directions and locked while in use, since a MessageDigest is not thread-safe.
     * It stays null until init runs.
     */
    private MessageDigest passPhraseDigester;

    public EncryptingUserSystemTransfer() {
        random = new SecureRandom();
    }
    
    public void init() throws IOException {
        try {
            passPhraseDigester = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (Throwable t) {
            throw new IOException("Hash algorithm " + HASH_ALGORITHM + " not supported");
        }
    }

    public CipherInputStream read(String passPhrase, InputStream input)
            throws EncryptingUserException, IOException {
        Cipher cipher = createCipher();
        SecretKeySpec key = getKeyForPassPhrase(passPhrase.getBytes(StandardCharsets.UTF_8));

        // This IV is random and need not match the writer's. In CBC mode the IV only affects the
        // first decrypted block, which holds the writer's random padding and is skipped below.
        byte[] iv = new byte[PADDING_BYTES];
        random.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } catch (Throwable t) {
            throw new IOException("Failed to initialise cipher for decryption", t);
        }

        CipherInputStream cis = newCipherInputStream(input, cipher);
        IoUtil.skip(PADDING_BYTES, cis);

        // Reading back the identification string confirms the passphrase. A wrong key produces
        // different bytes here, so validation fails with EncryptingUserException.
        byte[] validationBytes = IoUtil.readBytes(IDENTIFICATION_STRING.length(), cis, true);

        String deciphered = new String(validationBytes);
        if (!StringUtil.areEqual(deciphered, IDENTIFICATION_STRING)) {
            throw new EncryptingUserException("Validation failed");
        }

        // The returned stream is positioned just after the header, at the start of the caller's
        // data.
        return cis;
    }

    /**
     * Kept as a separate package-private method, which subclasses in the package can override.
     */
    CipherInputStream newCipherInputStream(InputStream input, Cipher cipher) {
        return new CipherInputStream(input, cipher);
    }

    public CipherOutputStream writeOpen(String passPhrase, OutputStream outputStream)
            throws IOException {
        Cipher cipher = createCipher();
        SecretKeySpec key = getKeyForPassPhrase(passPhrase.getBytes(StandardCharsets.UTF_8));

        byte[] iv = new byte[PADDING_BYTES];
        random.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } catch (Throwable t) {
            throw new IOException("Failed to initialise cipher for encryption", t);
        }
        CipherOutputStream os = new CipherOutputStream(outputStream, cipher);

        // The random block absorbs the effect of whatever IV the reader uses. The identification
        // string that follows lets the reader check the key.
        byte[] padding = new byte[PADDING_BYTES];
        new Random().nextBytes(padding);
        byte[] paddingWithIdentification = ArrayUtil.join(padding, IDENTIFICATION_STRING.getBytes());
        os.write(paddingWithIdentification);
        return os;
    }

    protected Cipher createCipher() throws IOException {
        try {
            return Cipher.getInstance(CIPHER_NAME);
        } catch (Throwable t) {
            throw new IOException("Cannot initialse cipher " + CIPHER_NAME);
        }
    }

    protected SecretKeySpec getKeyForPassPhrase(byte[] passPhrase) {
        byte[] passPhraseHash;
        synchronized(passPhraseDigester) {
            passPhraseHash = passPhraseDigester.digest(passPhrase);
        }
        
        // SHA-256 yields 32 bytes, so the result is a 256-bit AES key.
        return new SecretKeySpec(passPhraseHash, KEY_TYPE);
    }
}
