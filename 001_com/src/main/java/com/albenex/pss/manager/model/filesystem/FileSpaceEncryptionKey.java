/*
 * Describes an AES key for a file space: an id, a type, a bit length, and the key bytes held as a
 * hex string. The hex may be plaintext or bytes encrypted by a KeyEncryptor under the key id.
 * Factories make random keys in either form, and encryptedCopy and getUnencryptedCopy convert
 * between the two. The Hibernate user type stores the key as JSON and copies it with clone().
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.util.RandomUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;

public class FileSpaceEncryptionKey implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Largest AES key length, in bits, that the JCE policy allows when the class loads. If AES is
     * unavailable it is 0, and isSupportedKeyLength then rejects every size.
     */
    public static final int MAX_SUPPORTED_KEY_SIZE;
    static {
        int maxKeySize;
        try {
            maxKeySize = Cipher.getMaxAllowedKeyLength("AES");
        } catch (NoSuchAlgorithmException e) {
            // shouldn't happen
            maxKeySize = 0;
        }
        MAX_SUPPORTED_KEY_SIZE = maxKeySize;
    }

    public enum KeyType {
        AES
    }

    private String keyId;
    private KeyType keyType;
    private String keyData; // hex-encoded
    private int keyLength;


    /**
     * Accepts only the standard AES sizes, and only within the policy limit. For example, 256
     * passes only if MAX_SUPPORTED_KEY_SIZE is at least 256, and 512 is always rejected.
     */
    public static boolean isSupportedKeyLength(int bits) {
        return (bits == 128 || bits == 192 || bits == 256) && bits <= MAX_SUPPORTED_KEY_SIZE;
    }

    /**
     * The assertion is checked only when assertions are enabled. The key bytes are kept
     * unencrypted under a fresh random UUID id.
     */
    public static FileSpaceEncryptionKey newRandom(int bits)
            throws EncryptionKeyException, EncryptionFailureException {
        assert(isSupportedKeyLength(bits));
        byte[] keyBytes = randomBytes(bits);
        return createKeyFor(UUID.randomUUID().toString(), bits, keyBytes);
    }

    /**
     * The id comes from the encryptor, and the bytes are encrypted under that id before hex
     * encoding. Reading the real key then needs getKeyData(KeyEncryptor).
     */
    public static FileSpaceEncryptionKey newRandomWithEncryption(
            int bits, KeyEncryptor keyEncryptor)
            throws EncryptionKeyException, EncryptionFailureException {
        assert(isSupportedKeyLength(bits));
        byte[] keyBytes = randomBytes(bits);
        String id = keyEncryptor.newEncryptionKey();
        return createKeyFor(id, bits, keyEncryptor.encryptBytes(id, keyBytes));
    }

    /**
     * Uses one byte per eight bits, so 256 bits gives 32 bytes from RandomUtil's strong generator.
     */
    private static byte[] randomBytes(int bits) {
        Random random = RandomUtil.getInstanceStrong();
        byte[] keyBytes = new byte[bits / 8];
        random.nextBytes(keyBytes);
        return keyBytes;
    }

    /**
     * Stores the given bytes as they are, whether plain or encrypted, and always marks the type
     * AES.
     */
    public static FileSpaceEncryptionKey createKeyFor(String id, int bits, byte[] keyDataBytes) {
        FileSpaceEncryptionKey key = new FileSpaceEncryptionKey();
        key.keyId = id;
        key.keyType = KeyType.AES;
        key.keyLength = bits;
        key.keyData = Hex.toHexString(keyDataBytes);
        return key;
    }

    /**
     * The length is taken as four bits per character of the string, so 32 characters give 128. The
     * stored bytes are the string's own bytes in the platform charset.
     */
    public static FileSpaceEncryptionKey newUnitTest(String keyData) {
        FileSpaceEncryptionKey key = new FileSpaceEncryptionKey();
        key.keyId = UUID.randomUUID().toString();
        key.keyType = KeyType.AES;
        key.keyLength = keyData.length() * 4;
        key.keyData = Hex.toHexString(keyData.getBytes());
        return key;
    }

    /**
     * Treats the source keyData as plaintext and encrypts it under the source id. A new id is
     * requested from the encryptor only when the source id is null.
     */
    public static FileSpaceEncryptionKey encryptedCopy(KeyEncryptor keyEncryptor, FileSpaceEncryptionKey key)
            throws EncryptionKeyException, EncryptionFailureException {
        FileSpaceEncryptionKey newKey = new FileSpaceEncryptionKey();
        byte[] decodedKey = Hex.decode(key.keyData);
        newKey.keyId = key.keyId == null ? keyEncryptor.newEncryptionKey() : key.keyId;
        newKey.keyType = key.keyType;
        // Counts eight bits per decoded byte, so a 32-byte key is recorded as 256.
        newKey.keyLength = key.keyLength == 0 ? decodedKey.length * 8 : key.keyLength;
        newKey.keyData = Hex.toHexString(keyEncryptor.encryptBytes(newKey.keyId, decodedKey));
        return newKey;
    }

    /**
     * Reverse of encryptedCopy: decrypts under the same id and copies the id, type and length
     * unchanged.
     */
    public FileSpaceEncryptionKey getUnencryptedCopy(KeyEncryptor keyEncryptor)
            throws KeyInvalidException, EncryptionKeyException, DecryptionFailureException {
        FileSpaceEncryptionKey key = new FileSpaceEncryptionKey();
        key.keyId = keyId;
        key.keyType = keyType;
        key.keyLength = keyLength;
        key.keyData = Hex.toHexString(getKeyData(keyEncryptor));
        return key;
    }

    public String getKeyId() {
        return keyId;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    /**
     * Returns the stored bytes undecoded beyond hex. This is the real key only when the key was
     * not encrypted.
     */
    public byte[] getKeyData() {
        return Hex.decode(keyData);
    }

    public byte[] getKeyData(KeyEncryptor keyEncryptor)
            throws KeyInvalidException, EncryptionKeyException, DecryptionFailureException {
        return keyEncryptor.decryptBytes(keyId, Hex.decode(keyData));
    }

    /**
     * A stored length of 0 falls back to four bits per hex digit, so 64 hex characters give 256.
     */
    public int getKeyLength() {
        return keyLength != 0 ? keyLength : keyData.length() * 4;
    }

    /**
     * Builds a new instance and copies the four fields, sharing the immutable strings.
     * super.clone() is not used.
     */
    @Override public FileSpaceEncryptionKey clone() {
        FileSpaceEncryptionKey k = new FileSpaceEncryptionKey();
        k.keyId = keyId;
        k.keyData = keyData;
        k.keyType = keyType;
        k.keyLength = keyLength;
        return k;
    }

    /**
     * Uses the same four fields that equals compares, so equal keys hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyId == null) ? 0 : keyId.hashCode());
        result = prime * result + ((keyData == null) ? 0 : keyData.hashCode());
        result = prime * result + ((keyType == null) ? 0 : keyType.hashCode());
        result = prime * result + keyLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FileSpaceEncryptionKey other = (FileSpaceEncryptionKey) obj;
        if (!StringUtil.areEqual(keyId, other.keyId)) {
            return false;
        }
        if (keyType != other.keyType) {
            return false;
        }
        if (!StringUtil.areEqual(keyData, other.keyData)) {
            return false;
        }
        if (keyLength != other.keyLength) {
            return false;
        }
        return true;
    }

    // custom hibernate user type
    public static class HibernateUserType extends JsonUserType<FileSpaceEncryptionKey> {
        /**
         * Tells the JSON user type which class to read and write.
         */
        public HibernateUserType() {
            super(FileSpaceEncryptionKey.class);
        }

        @Override
        protected FileSpaceEncryptionKey cloneObject(FileSpaceEncryptionKey obj) {
            // Passes null through, since a mapped column may hold no key.
            return obj != null ? obj.clone() : null;
        }
    }
}
