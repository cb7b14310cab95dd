/*
 * Keeps AES-256 keys in memory, keyed by random UUID strings, and rewrites the whole set as JSON
 * to the file at dataPath after every change, loading it once in the constructor. A key starts
 * inactive and moves between states through activateKey, revokeKey and revokeAndDestroyKey, which
 * set flags by way of setState. Only active AES keys can encrypt or decrypt, using the JDK Cipher.
 * keyLock guards map reads, state changes and file writes, so each save writes the map as it
 * stands under the lock. Failures come back as KeyOperationResult or CryptoResult messages rather
 * than exceptions.
 */
package com.albenex.pss.manager.logic.encryption.service;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * SimulatedKmsService is a mock implementation of KmsService.
 * It stores keys on the filesystem and allows for simulated encryption and decryption.
 */
public class SimulatedKmsService implements KmsService {
    private static final Log LOG = Log.makeLog();
    private final String dataPath;
    /**
     * Maps key id to Key; after construction, every access goes through keyLock.
     */
    private final Map<String, Key> keys = new HashMap<>();
    private final Gson gson;
    /**
     * Starts false, so the loading message in loadKeysFromFile is not logged when the constructor
     * runs.
     */
    private boolean loggingEnabled = false;
    private final Object keyLock = new Object();

    public SimulatedKmsService(String dataPath) {
        this.dataPath = dataPath;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        // Runs before any other method; if the file is missing or unreadable, the store starts
        // empty.
        this.loadKeysFromFile();
    }

    /**
     * Used only as the argument to setState; a Key stores the three booleans rather than this
     * value.
     */
    private enum KeyState {
        ACTIVE, REVOKED, DESTROYED
    }

    /**
     * Gson writes these fields, raw keyMaterial bytes included, straight to the data file and
     * reads them back on load.
     */
    private static class Key {
        String id;
        String type;
        byte[] keyMaterial;
        boolean active;
        boolean revoked;
        boolean destroyed;

        public Key(String id, String type, byte[] keyMaterial, boolean active) {
            this.id = id;
            this.type = type;
            this.keyMaterial = keyMaterial;
            this.active = active;
            this.revoked = false;
            this.destroyed = false;
        }

        /**
         * ACTIVE sets only active. REVOKED sets only revoked. DESTROYED sets revoked and
         * destroyed, so a destroyed key also reads as revoked. Any state other than ACTIVE clears
         * active, and ACTIVE clears both other flags.
         */
        public void setState(KeyState aState) {
            this.active = aState == KeyState.ACTIVE;
            this.revoked = aState == KeyState.REVOKED || aState == KeyState.DESTROYED;
            this.destroyed = aState == KeyState.DESTROYED;
        }
    }

    @Override
    public KmsService setDebugLogging(boolean debugLogging) {
        this.loggingEnabled = debugLogging;
        LOG.info("[KMS] logging is %s", debugLogging ? "enabled" : "disabled");
        return this;
    }

    @Override
    public KeyOperationResult createNewKey() {
        try {
            // Generate a random AES key
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256); // 256-bit key
            SecretKey secretKey = keyGen.generateKey();
            byte[] keyBytes = secretKey.getEncoded();

            String keyId = UUID.randomUUID().toString();
            Key key = new Key(keyId, "AES", keyBytes, false);

            synchronized (keyLock) {
                if (loggingEnabled) {
                    LOG.info("[KMS] Created new key with ID %s", keyId);
                }
                keys.put(keyId, key);
                saveKeysToFile();
            }

            return KeyOperationResult.succeeded(keyId);
        } catch (NoSuchAlgorithmException e) {
            return KeyOperationResult.failed(e.getMessage());
        }
    }

    @Override
    public KeyOperationResult activateKey(String keyId) {
        synchronized (keyLock) {
            Key key = keys.get(keyId);
            if (key == null) {
                return KeyOperationResult.failed("Key not found");
            }
            if (key.active) {
                return KeyOperationResult.failed("Key already active");
            }
            if (loggingEnabled) {
                LOG.info("[KMS] Activating key with ID %s", keyId);
            }
            key.setState(KeyState.ACTIVE);
            saveKeysToFile();
        }
        return KeyOperationResult.succeeded(keyId);
    }

    @Override
    public CryptoResult encrypt(String keyId, byte[] data) {
        Key key;
        synchronized (keyLock) {
            key = keys.get(keyId);
        }
        if (key == null) {
            return CryptoResult.failed("Key not found");
        }
        if (!key.active) {
            return CryptoResult.failed("Key not active");
        }
        if (!"AES".equals(key.type)) {
            return CryptoResult.failed("Unsupported key type");
        }
        try {
            if (loggingEnabled) {
                LOG.info("[KMS] Encrypting data with key ID %s", keyId);
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.keyMaterial, "AES");
            // Same transformation string as decrypt, so the two use the provider's same default
            // AES mode and padding and undo each other.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] encryptedData = cipher.doFinal(data);
            return CryptoResult.succeeded(encryptedData);
        } catch (Exception e) {
            return CryptoResult.failed(e.getMessage());
        }
    }

    @Override
    public CryptoResult decrypt(String keyId, byte[] data) {
        Key key;
        synchronized (keyLock) {
            key = keys.get(keyId);
        }
        if (key == null) {
            return CryptoResult.failed("Key not found");
        }
        if (!key.active) {
            return CryptoResult.failed("Key not active");
        }
        if (!"AES".equals(key.type)) {
            return CryptoResult.failed("Unsupported key type");
        }
        try {
            if (loggingEnabled) {
                LOG.info("[KMS] Decrypting data with key ID %s", keyId);
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.keyMaterial, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decryptedData = cipher.doFinal(data);
            return CryptoResult.succeeded(decryptedData);
        } catch (Exception e) {
            return CryptoResult.failed(e.getMessage());
        }
    }

    @Override
    public KeyOperationResult revokeKey(String keyId) {
        synchronized (keyLock) {
            Key key = keys.get(keyId);
            if (key == null) {
                return KeyOperationResult.failed("Key not found");
            }
            if (key.revoked) {
                return KeyOperationResult.failed("Key already revoked");
            }
            if (loggingEnabled) {
                LOG.info("[KMS] Revoking key with ID %s", keyId);
            }
            key.setState(KeyState.REVOKED);
            saveKeysToFile();
        }
        return KeyOperationResult.succeeded(keyId);
    }

    @Override
    public KeyOperationResult revokeAndDestroyKey(String keyId) {
        synchronized (keyLock) {
            Key key = keys.get(keyId);
            if (key == null) {
                return KeyOperationResult.failed("Key not found");
            }
            if (key.revoked || key.destroyed) {
                return KeyOperationResult.failed("Key already revoked and destroyed");
            }
            if (loggingEnabled) {
                LOG.info("[KMS] Revoking and destroying key with ID %s", keyId);
            }
            key.setState(KeyState.DESTROYED);
            saveKeysToFile();
        }
        return KeyOperationResult.succeeded(keyId);
    }

    /**
     * Any IOException, including a missing file, leaves the map empty. An empty file parses to
     * null and is skipped, and if two entries share an id, the later one wins.
     */
    private void loadKeysFromFile() {
        if (loggingEnabled) {
            LOG.info("[KMS] Loading keys from file %s", dataPath);
        }
        try (FileReader reader = new FileReader(dataPath)) {
            Type keyListType = new TypeToken<List<Key>>(){}.getType();
            List<Key> keyList = gson.fromJson(reader, keyListType);
            if (keyList != null) {
                for (Key key : keyList) {
                    keys.put(key.id, key);
                }
            }
        } catch (IOException e) {
            LOG.info("[KMS] No existing key file found. Starting with an empty key store.");
        }
    }

    /**
     * Callers hold keyLock. The file is rewritten in full on each save, and a write error is only
     * logged, so the map and the file can differ until the next successful save.
     */
    private void saveKeysToFile() {
        if (loggingEnabled) {
            LOG.info("[KMS] Saving keys to file %s", dataPath);
        }
        try (FileWriter writer = new FileWriter(dataPath)) {
            List<Key> keyList = new ArrayList<>(keys.values());
            gson.toJson(keyList, writer);
        } catch (IOException e) {
            LOG.error(e, "[KMS] Failed to save keys to file");
        }
    }
}
