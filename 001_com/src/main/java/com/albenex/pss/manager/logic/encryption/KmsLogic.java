package com.albenex.pss.manager.logic.encryption;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.encryption.service.KmsService;
import com.albenex.pss.manager.model.KeyManagementServiceConfiguration;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

/**
 * The methods in this class will actually go off and do the call to the downstream
 * KMS and perform the key management.
 * <p>
 * It acts as an abstraction layer on top of the downstream KMS system - that is, the
 * key management/interaction with the downstream KMS is completely in here, and no one
 * else has to know about it.
 * <p>
 * If you're calling into this service then you never have to deal with tracking which
 * key is the default key; this service is responsible for using the downstream KMS correctly.
 * <p>
 * If KMS is disabled, it will still offer the get default key etc, but it will throw
 * KmsOperationException if you try to do something that would normally use the KMS
 * downstream.  Use isKmsActive to query whether the kms is enabled or not.
 *
 */
public class KmsLogic extends BaseLogic {

    // ========================================================================| Statics

    private static final Log LOG = Log.makeLog();

    // ========================================================================| Final instance fields

    private final boolean usingKms;
    private final boolean verboseLogging;

    // ========================================================================| Mutable instance fields

    private KmsService kmsService;
    /**
     * Empty only when initialization failed; that case always throws, so a constructed active
     * instance holds a non-empty id.
     */
    private String defaultKeyUid;

    // ========================================================================| Initializers

    /**
     * The service to the KMS should only be provided if the kms is required - that is, use
     * the disabled method if kmsConfig.isEnabled is FALSE.
     */
    public static KmsLogic enabled(Logic logic, PssServerListenerSet listeners, KmsService kmsService) throws KmsOperationException {
        return new KmsLogic(logic, listeners, true, kmsService);
    }

    public static KmsLogic disabled(Logic logic, PssServerListenerSet listeners) throws KmsOperationException {
        return new KmsLogic(logic, listeners, false, null);
    }

    private KmsLogic(
            Logic logic,
            PssServerListenerSet listeners,
            boolean isActive,
            KmsService kmsService
    ) throws KmsOperationException {
        super(logic, listeners);

        // Fixed at construction; every key-using operation checks this flag before touching
        // kmsService, which stays null when inactive.
        this.usingKms = isActive;
        // Read before the first logIfVerbose call, since that method depends on this field.
        verboseLogging = logic.getInitSettings().isKryptusVerboseLoggingEnabled();
        logIfVerbose("KMS is %senabled", usingKms ? "" : "not ");
        if (usingKms) {
            this.kmsService = kmsService;
            // Set the verbose logging flag here so that we don't have to inject the setting
            // and double up on some logging logic.
            this.kmsService.setDebugLogging(this.verboseLogging);
            // Runs only when active, so a disabled instance keeps defaultKeyUid null and
            // getDefaultKeyUid returns null.
            initialize();
            logIfVerbose("KMS is initialized");
        }
    }

    private void logIfVerbose(String message, String... args) {
        if (verboseLogging) {
            LOG.info(message, (Object[]) args);
        }
    }

    private void initialize() throws KmsOperationException {
        final var current = getStoredKmsConfig();
        this.defaultKeyUid = current.getKeyEncryptionKeyUuid();
        logIfVerbose("Current default keyUid [%s]", this.defaultKeyUid);
        // A stored id is used as it stands and is not checked against the downstream KMS; a new
        // key is made only when none is stored.
        if (StringUtil.isEmpty(this.defaultKeyUid)) {
            try {
                this.defaultKeyUid = createAndActivateNewKey();
                // The key is created downstream before the id is saved, so a failed save leaves a
                // key in the KMS that nothing refers to.
                storeCreatedKeyId(this.defaultKeyUid);
            }
            catch (KmsOperationException e) {
                LOG.error("Initialization error for KMS.  No default decryption key was set, and attempting to create with the current configuration failed", e.getMessage());
                this.defaultKeyUid = "";
                // Wraps the cause with its stack trace so listeners and callers see where creation
                // failed, then fails construction.
                var propagate = new KmsOperationException("Error during key creation within KMS service initialization, cannot continue execution: %s", e.getMessage());
                propagate.setStackTrace(e.getStackTrace());
                listeners.fireError(propagate);
                throw propagate;
            }
        }
    }

    // ========================================================================| KMS-Space Key management and cryptography operations

    public boolean isKmsActive() {
        return usingKms;
    }

    /**
     * Two calls with no rollback: if activation fails, the created key stays downstream, inactive
     * and unrecorded.
     */
    public String createAndActivateNewKey() throws KmsOperationException {
        if (isKmsActive() == false) {
            throw new KmsOperationException("Trying to use KMS to create a new key when logic is disabled");
        }
        final var createKey = kmsService.createNewKey();
        if (createKey.success()) {
            final var activateKey = kmsService.activateKey(createKey.keyId());
            if (activateKey.success()) {
                logIfVerbose("Created and activated a new key: %s", activateKey.keyId());
                // Returns the id from the create result rather than the one echoed by activation.
                return createKey.keyId();
            }
            else {
                LOG.error("Failed to activate the created key for downstream KMS");
                throw new KmsOperationException("Key activation failure! %s", activateKey.errorMessage());
            }
        }
        else {
            LOG.error("Failed to create a new key on the downstream KMS");
            throw new KmsOperationException("Key creation failure! %s", createKey.errorMessage());
        }
    }

    public String revokeAndDestroyKey(String keyId) throws KmsOperationException {
        preconditionCheckKeyUsingOperation("revoke and destroy", keyId);

        final var result = kmsService.revokeAndDestroyKey(keyId);
        if (result.success()) {
            logIfVerbose("Revoked and destroyed key: %s", result.keyId());
            return result.keyId();
        }
        else {
            LOG.error("Failed to revoke and destroy key %s on the downstream KMS", keyId);
            throw new KmsOperationException("Revoke and destroy failure! %s", result.errorMessage());
        }
    }

    private void storeCreatedKeyId(String keyId) {
        try (var context = logic.getContext()) {
            // Does nothing when no config row exists, so the new key id is silently not persisted.
            context.db.keyManagementServiceConfiguration.get().ifPresent(config -> {
                config.setKeyEncryptionKeyUuid(keyId);
                context.db.keyManagementServiceConfiguration.update(config);
                context.commit();
            });
        }
    }

    // ========================================================================| Configuration

    private KeyManagementServiceConfiguration getStoredKmsConfig() {
        // A config row is expected to exist by this point; its absence is treated as a programming
        // error, not a KMS failure.
        try (var context = logic.getReadOnlyContext()) {
            return context.db.keyManagementServiceConfiguration.get().orElseThrow(() -> {
                return new IllegalStateException("Should not be in KMSLogic without a stored KMS config!");
            });
        }
    }

    // ========================================================================| Cryptography operations

    public byte[] encrypt(String keyId, byte[] data) throws KmsOperationException {
        preconditionCheckKeyUsingOperation("encrypt", keyId);

        final var result = kmsService.encrypt(keyId, data);
        if (result.success()) {
            return result.data();
        }
        else {
            throw new KmsOperationException("Encryption failure! %s", result.errorMessage());
        }
    }

    public byte[] encrypt(byte[] data) throws KmsOperationException {
        // Uses the default key captured at startup; if the KMS is inactive the precondition check
        // throws before the null id matters.
        return encrypt(this.defaultKeyUid, data);
    }

    public byte[] decrypt(String keyId, byte[] data) throws KmsOperationException {
        preconditionCheckKeyUsingOperation("decrypt", keyId);

        final var result = kmsService.decrypt(keyId, data);
        if (result.success()) {
            return result.data();
        }
        else {
            throw new KmsOperationException("Decryption failure! %s", result.errorMessage());
        }
    }

    public byte[] decrypt(byte[] data) throws KmsOperationException {
        return decrypt(this.defaultKeyUid, data);
    }

    // ========================================================================| Private helpers

    private void preconditionCheckKeyUsingOperation(String operation, String key) throws KmsOperationException {
        if (isKmsActive() == false) {
            throw new KmsOperationException("Trying to use KMS to " + operation + " when logic is disabled");
        }
        if (StringUtil.isEmpty(key)) {
            throw new KmsOperationException("Trying to use KMS to " + operation + " but blank/null key UID was given");
        }
    }

    // ========================================================================| Getters, setters, etc

    public String getDefaultKeyUid() {
        return this.defaultKeyUid;
    }

}
