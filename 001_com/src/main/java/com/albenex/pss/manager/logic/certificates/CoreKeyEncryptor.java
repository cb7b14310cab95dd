package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.monitor.CryptoKeyUnavailableWarning;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

/**
 * Class for encrypting/decrypting keys and grid data stored in database
 * 
 * It uses a special key (KEYCHECK) which is stored in encrypted form in the database.
 * The decrypted value of this is stored in a file in the config dir. Whenever the server
 * starts up, the key in the file is checked against the one in the db, if they differ
 * then the core encryptor refuses to encrypt or decrypt anything using it's key.
 * 
 * The warning will also be shown if the file is missing.
 */
public class CoreKeyEncryptor extends BaseKeyEncryptor {
    private static final Log LOG = Log.makeLog();

    public static final String KEY_FILENAME = "crypto.bin";
    static final int KEY_SIZE = 16; // 128 bits

    /**
     * Known plaintext whose encrypted form is stored in the database; decrypting it with the disk
     * key and getting these bytes back proves the disk key matches.
     */
    private static final byte[] KEYCHECK = "VideoManagerKeyCheck12345".getBytes(StandardCharsets.UTF_8);

    /**
     * NO_KEY and KEY_OK both count as usable; KEY_MISSING and WRONG_KEY disable crypto and raise a
     * warning.
     */
    private enum KeyState {
        NO_KEY, KEY_OK, WRONG_KEY, KEY_MISSING;
    };

    private Logic logic;
    private KeyState keyState;
    private String keyId;
    /** Current encryption key */
    private byte[] key;
    private CryptoKeyUnavailableWarning warning;

    public CoreKeyEncryptor(Logic logic) {
        this.logic = logic;
        // Passing true lets a key file found on disk be adopted when the database has no check
        // record yet.
        loadAndCheckKeyIfAny(true);
    }

    @Override
    public String newEncryptionKey() throws EncryptionKeyException {
        try {
            checkKeyState(true);
        } catch (ScrambleKeyMissingException e) {
            throw new EncryptionKeyException("Failed to create new encryption key", e);
        }
        return keyId;
    }

    @Override
    public byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException {
        try {
            return encryptBytes(cleartext);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    @Override
    public byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException {
        try {
            return decryptBytes(cyphertext);
        } catch (ScrambleKeyMissingException | DecryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    @Override
    public String encrypt(String keyId, String data) throws EncryptionKeyException {
        try {
            return encrypt(data);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    @Override
    public String encrypt(String keyId, String data, boolean asBase64EncodedString)
            throws EncryptionKeyException, EncryptionFailureException {
        try {
            return encrypt(data, asBase64EncodedString);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    @Override
    public String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException {
        try {
            return decrypt(data);
        } catch (ScrambleKeyMissingException | DecryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    @Override
    public String decrypt(String keyId, String data, boolean asBase64EncodedString)
            throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException {
        try {
            return decrypt(data, asBase64EncodedString);
        } catch (ScrambleKeyMissingException | DecryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    /**
     * Get the scramble key
     *
     * This will throw an exception if the scramble key is missing.
     *
     * @param createIfMissing If true and no key exists yet, create one.
     * @return Scramble key
     */
    @Override
    protected byte[] getKey(boolean createIfMissing) throws ScrambleKeyMissingException {
        checkKeyState(createIfMissing);
        return key;
    }

    /** Re-check key file on disk */
    @Override
    protected synchronized boolean recheckKeyFile() {
        // Only failure states are re-read; with NO_KEY or KEY_OK this returns false without
        // touching disk.
        if (keyState != KeyState.KEY_MISSING && keyState != KeyState.WRONG_KEY) {
            return false;
        }
        loadAndCheckKeyIfAny(false);
        return isKeyOk();
    }

    // Return true if the file exists and matches the value in DB or if no value in the DB
    @Override
    public boolean isKeyOk() {
        // Read once into a local so both comparisons see the same value.
        KeyState s = keyState;
        return s == KeyState.KEY_OK || s == KeyState.NO_KEY;
    }

    /** Special test case which forces refresh of encryption key */
    public void unitTest_restart() {
        // Clearing the state first makes the reload behave like a fresh start.
        keyState = null;
        loadAndCheckKeyIfAny(true);
    }
    

    // Check file and database key matches and update cached state and warnings
    private void loadAndCheckKeyIfAny(boolean acceptUncheckedKeyFromDisk) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            StoredPrivateKey keyCheck = ctxt.db.privateKeys.find(StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK);

            if (keyCheck == null) {
                keyState = KeyState.NO_KEY;

                // Only at start up; a recheck never adopts an unchecked disk key, so it cannot
                // overwrite a missing database record mid-run.
                if (acceptUncheckedKeyFromDisk) {
                    try {
                        moveOldKeyToNewIfExists();

                        byte key[] = loadKeyFromDisk();
                        // A file of any other length is ignored and the state stays NO_KEY.
                        if (key != null && key.length == KEY_SIZE) {
                            LOG.info("Accepting crypto key from config dir");
                            // Writes the file back and saves a new check record, so the state
                            // becomes KEY_OK.
                            setupKey(key);
                        }
                    } catch (IOException | EncryptionKeyException | ScrambleKeyMissingException e) {
                        // Failures here are ignored during start up
                    }
                }
                if (keyState == KeyState.NO_KEY) {
                    LOG.info("No crypto key at start up");
                }
            } else {
                try {
                    try {
                        byte[] key = loadKeyFromDisk();
                        if (key == null) {
                            LOG.info("Crypto key referenced in database, but missing on disk (%s)", getKeyFile());
                            keyState = KeyState.KEY_MISSING;
                        } else {
                            // A wrong key may either decrypt to different bytes or throw
                            // KeyInvalidException; both are treated as WRONG_KEY below.
                            byte decryptedBytes[] = doDecryptBytes(keyCheck.getScrambledPrivateKey(), key);
                            if (Arrays.equals(decryptedBytes, KEYCHECK)) {
                                LOG.info("Crypto key in DB matches disk - crypto is OK");
                                keyState = KeyState.KEY_OK;
                                this.key = key;
                                this.keyId = keyCheck.getKeyId();
                            } else {
                                LOG.info("Crypto key in DB does not match disk (%s) - crypto disabled", getKeyFile());
                                keyState = KeyState.WRONG_KEY;
                            }
                        }
                    } catch (KeyInvalidException e) {
                        LOG.info("Crypto key in DB does not match disk (%s) - crypto disabled", getKeyFile());
                        keyState = KeyState.WRONG_KEY;
                    }
                } catch (IOException e) {
                    LOG.error(e, "Failed to load encryption key");
                    keyState = KeyState.KEY_MISSING;
                }
            }
        }

        // At most one warning is kept; it is cleared on success and replaced on each failing
        // check.
        if (isKeyOk()) {
            if (warning != null) {
                logic.clearWarning(warning);
                warning = null;
            }
        } else {
            Object keyFile;
            try {
                keyFile = getKeyFile().getAbsolutePath();
            } catch (FileNotFoundException e) {
                keyFile = UiBundle.Key.CryptoKeyUnavailableWarningUnknownPath.noArgs();
            }
            // The boolean tells the warning whether the file is absent rather than mismatched.
            warning = new CryptoKeyUnavailableWarning(keyFile, keyState == KeyState.KEY_MISSING);
            logic.addWarning(warning);
        }
    }

    /** Check that key state matches database state, throwing exception if not OK */
    private void checkKeyState(boolean createIfMissing) throws ScrambleKeyMissingException {
        // A null keyState, as set by unitTest_restart, would throw NullPointerException here.
        switch (keyState) {
            case KEY_MISSING:
                throw new ScrambleKeyMissingException("Encryption key file is missing", null);
            case WRONG_KEY:
                throw new ScrambleKeyMissingException("Encryption key file doesn't match database", null);
            case NO_KEY:
                if (createIfMissing) {
                    // Creating a key turns the state to KEY_OK, so the switch falls out to the
                    // break.
                    createKey();
                } else {
                    throw new ScrambleKeyMissingException("Cannot decrypt - no crypto key", null);
                }
                break;
            case KEY_OK:
                break;
        }
    }

    /** Create a new scramble key and overwrite old one */
    private synchronized void createKey() throws ScrambleKeyMissingException {
        // Re-checked under the lock: if another thread already created a key, this returns or
        // throws instead of generating a second one.
        if (keyState != KeyState.NO_KEY) {
            checkKeyState(false);
            return;
        }

        byte key[] = generateKey();

        try {
            setupKey(key);
        } catch (EncryptionKeyException e) {
            throw new ScrambleKeyMissingException("Error during encryption of the private key", e);
        }
    }

    private void setupKey(byte[] key) throws EncryptionKeyException, ScrambleKeyMissingException {
        // Encrypted before any write, so an encryption failure leaves both disk and database
        // unchanged.
        byte checkBytes[] = doEncryptBytes(KEYCHECK, key);

        try {
            // The file is written before the database record; if writing fails the server stops
            // with an Error rather than keeping a key only in memory.
            storeKeyOnDisk(key);
        } catch (IOException e) {
            throw new Error("Failed to store crypto key", e);
        }

        String newKeyId;
        // The enclosing Hibernate context is suspended so this save commits in its own
        // transaction, independent of any caller's.
        try (HibernateContext.SuspendedHibernateContext push = HibernateContext.suspendEnclosingContext();
                PssHibernateThreadContext ctxt = logic.getContext()) {
            StoredPrivateKey k = new StoredPrivateKey(StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK, checkBytes);
            ctxt.db.privateKeys.save(k);
            newKeyId = k.getKeyId();
            ctxt.commit();
        }

        // In-memory state is updated only after the commit succeeds.
        this.key = key;
        this.keyState = KeyState.KEY_OK;
        this.keyId = newKeyId;
    }

    /** Create new random scramble key */
    static byte[] generateKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // KEY_SIZE is in bytes; 16 * 8 = 128 bits for AES.
            generator.init(KEY_SIZE * 8);

            return generator.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {

            LOG.error(e, "Problem generating key");
            throw new Error(e);
        }
    }

    /**
     * If the key file does not exist, and the old key file does, move the old key file to the new name.
     * Failures are logged or ignored, since they are recoverable during start up.
     */
    private void moveOldKeyToNewIfExists() {
        try {
            File newKeyFile = getKeyFile();
            // Older key file name in the same directory; it is moved only if the new name does not
            // exist yet, so an existing crypto.bin is never overwritten.
            File oldKeyFile = new File(newKeyFile.getParent(), "albenex.bin");
            try {
                if (oldKeyFile.exists() && !newKeyFile.exists()) {
                    Files.move(oldKeyFile.toPath(), newKeyFile.toPath());
                    LOG.info("Moved %s to %s", oldKeyFile.toPath(), newKeyFile.toPath());
                }
            } catch (Throwable e) {
                LOG.error(e, "Failed to move %s to %s", oldKeyFile, newKeyFile);
            }
        } catch (Throwable e) {
            // Nothing to do here
        }

    }

    /** Read scramble key from config dir */
    private byte[] loadKeyFromDisk() throws IOException {
        File file = getKeyFile();
        if (file.exists()) {
            return Files.readAllBytes(file.toPath());
        } else {
            // null means absent; an empty file returns a zero-length array instead.
            return null;
        }
    }

    /** Get scramble key path and filename */
    public static File getKeyFile() throws FileNotFoundException {
        File configDir = OsUtil.getAppConfigDir();
        return new File(configDir, KEY_FILENAME);
    }

    /** Write scramble key to disk */
    private void storeKeyOnDisk(byte[] key) throws IOException {
        File file = getKeyFile();
        Files.write(file.toPath(), key);
    }

    /** Delete file containing scramble key */
    @Override
    void deleteKeyFromDiskIfExists() {
        try {
            File file = getKeyFile();
            file.delete();
        } catch (FileNotFoundException e) {
            // If file doesn't exist or cannot be found, then no need to delete it.
        }
    }

    @Override
    public CryptoKeyStatusAdto getKeyStatus() {
        CryptoKeyStatusAdto adto = new CryptoKeyStatusAdto();

        // NO_KEY and KEY_OK leave status null, and the path is then left unset.
        switch (keyState) {
            case KEY_MISSING:
                adto.status = CryptoKeyErrorStatus.MISSING;
                break;

            case WRONG_KEY:
                adto.status = CryptoKeyErrorStatus.WRONG_KEY;
                break;

            default:
        }
        if (adto.status != null) {
            try {
                adto.path = getKeyFile().getAbsolutePath();
            } catch (FileNotFoundException e) {
                adto.path = "<unknown path>";
            }
        }
        return adto;
    }

    @Override
    public ScrambleKeyRespMsg processScrambleKeyRequest(ScrambleKeyReqMsg req) {
        ScrambleKeyRespMsg resp = new ScrambleKeyRespMsg();
        // A missing key is reported through error instead of an exception; key stays null in that
        // case.
        resp.createIfMissing = req.createIfMissing;
        resp.keyOk = isKeyOk();
        try {
            resp.key = getKey(req.createIfMissing);
        } catch (ScrambleKeyMissingException e) {
            resp.error = e.getMessage();
        }
        return resp;
    }
}
