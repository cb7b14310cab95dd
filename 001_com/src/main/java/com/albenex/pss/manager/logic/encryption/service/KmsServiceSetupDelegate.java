/*
 * Builds the KMS service at startup from a configuration row kept in the database. The first run
 * validates the init settings and stores either an enabled configuration or a disabling one. Later
 * runs copy any changed host, username or password from the settings into the stored row and write
 * it back only if something changed. The stored row's enabled flag then decides whether a service
 * is returned, and a settings switch picks the simulated or the Kryptus implementation.
 * Credentials are kept encrypted by the given KeyEncryptor when it is non-null, and decrypted
 * again only to build the real service.
 */
package com.albenex.pss.manager.logic.encryption.service;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.encryption.service.credentials.KmsUsernamePasswordCredentials;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.CryptoConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.KeyManagementServiceConfiguration;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Should create one instance and setup one service.
 *
 */
public class KmsServiceSetupDelegate {

    // ========================================================================| Statics

    private static final Log LOG = Log.makeLog();

    // ========================================================================| Final instance fields

    private final Logic logic;
    /**
     * Read once from the init settings at construction; it gates every logIfVerbose call.
     */
    private final boolean verboseLogging;

    // ========================================================================| Initializers

    public KmsServiceSetupDelegate(Logic logicForGettingDbContext) {
        this.logic = logicForGettingDbContext;
        this.verboseLogging = logic.getInitSettings().isKryptusVerboseLoggingEnabled();
        logIfVerbose("Enabled verbose logging");
    }

    /**
     * The string varargs are passed on as an Object array, so the logger receives them as separate
     * format arguments rather than as one array.
     */
    private void logIfVerbose(String msg, String... args) {
        if (verboseLogging) {
            LOG.info(msg, (Object[])args);
        }
    }

    /**
     * Settings must be all or nothing. When KMS is enabled, host, username and password must all
     * be non-empty; when it is disabled, all three must be empty. For example, enabled with a host
     * and username but an empty password throws, and so does disabled with only a host set. This
     * check runs only on first-time setup, and it does not look at the protocol version.
     */
    private void assertKmsConfigIsValid(InitSettings init) {
        if (init.kmsEnabled()) {
            // If it's enabled, then ALL of these must be set
            final var valid =
                StringUtil.isNotEmpty(init.getKryptusKmsHost())
                && StringUtil.isNotEmpty(init.getKryptusKmsUsername())
                && StringUtil.isNotEmpty(init.getKryptusKmsPassword())
            ;
            if (! valid) {
                throw new RuntimeException("Inconsistent config: KMS is enabled, but required settings are not defined.  Host, Username and Password must ALL be set.");
            }
        }
        else {
            final var valid =
                StringUtil.isEmpty(init.getKryptusKmsHost())
                && StringUtil.isEmpty(init.getKryptusKmsUsername())
                && StringUtil.isEmpty(init.getKryptusKmsPassword())
            ;
            if (! valid) {
                throw new RuntimeException("Inconsistent config: KMS is disabled, but one or more of the host, username and password have still been defined in the settings.");
            }
        }
    }

    /**
     * Returns the KMS service if the stored config enables KMS, otherwise empty.
     */
    public Optional<KmsService> setupKmsIfRequired(KeyEncryptor credentialsEncryptor) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionFailureException, IOException, EncryptionKeyException {
        Optional<KeyManagementServiceConfiguration> config;

        // Read-only context, closed before any write below opens its own context.
        try (var context = logic.getReadOnlyContext()) {
            config = context.db.keyManagementServiceConfiguration.get();
        }
        logIfVerbose("%s stored config for KMS in the database", (config.isPresent() ? "Found" : "Did not find"));
        // First-time setup if nothing is stored, otherwise update the stored config from the settings
        if (config.isEmpty()) {
            config = Optional.of(doFirstTimeConfigSetup(logic.getInitSettings(), credentialsEncryptor));
        }
        else {
            // Check the pre-existing config and update from the settings at this point
            config = Optional.of(checkAndUpdateDbConfigFromInitSettings(config.get(), logic.getInitSettings(), credentialsEncryptor));
        }
        // Both branches above wrap a configuration, so this logs the stored host when the row is
        // enabled, or DISABLED otherwise.
        LOG.info("Setup %s KMS config", (config.isPresent() && config.get().isEnabled()) ? config.get().getHost() : "DISABLED");

        // The decision uses the stored row's enabled flag, not the current kmsEnabled setting. The
        // flag is set only at first setup; the updaters change host and credentials but never the
        // flag.
        if (config.isPresent() && haveGotConfigInTheDbThatEnablesKryptusKms(config.get())) {
            // The simulated service needs only a data path from the settings. The real service
            // gets the stored host and the decrypted credentials.
            return Optional.of(
                logic.getInitSettings().useSimulatedKryptusKmsService()
                ? createSimulatedKmsServiceFromConfig(config.get())
                : createKryptusKmsServiceFromConfig(credentialsEncryptor, config.get())
            );
        }
        else {
            return Optional.empty();
        }
    }

    private KeyManagementServiceConfiguration checkAndUpdateDbConfigFromInitSettings(KeyManagementServiceConfiguration config, InitSettings initSettings, KeyEncryptor encryptor) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionFailureException, EncryptionKeyException {
        // Run each updater and flip the has-updated-something switch, that way we catch
        // all of them in one go.

        // This switch indicates whether any of the underlying updates have actually had an effect
        boolean configUpdated = updateHost(config, initSettings);
        // The updater call comes before the OR so it always runs. Written as configUpdated ||
        // updateUsername(...), a true from updateHost would short-circuit and skip the username
        // and password updates.
        configUpdated = updateUsername(config, initSettings, encryptor) || configUpdated;
        configUpdated = updatePassword(config, initSettings, encryptor) || configUpdated;

        // At most one database write, however many fields changed.
        if (configUpdated) {
            updateInDb(config);
        }
        else {
            logIfVerbose("No changes to settings in config");
        }

        return config;
    }

    // Each updater returns true if it changed the config
    private boolean updateHost(KeyManagementServiceConfiguration config, InitSettings initSettings) {
        final String settingsHost = initSettings.getKryptusKmsHost();
        // An empty setting keeps the stored host, so clearing a setting never clears the database.
        // For example, stored "h1" with setting "" returns false and leaves "h1"; setting "h2"
        // replaces it and returns true.
        if (StringUtil.isNotEmpty(settingsHost) && ! settingsHost.equals(config.getHost())) {
            logIfVerbose("Updating host from %s to %s in config", config.getHost(), settingsHost);
            config.setHost(settingsHost);
            return true;
        }
        return false;
    }

    private boolean updateUsername(KeyManagementServiceConfiguration config, InitSettings initSettings, KeyEncryptor encryptor) throws ScrambleKeyMissingException, KeyInvalidException, EncryptionFailureException, DecryptionFailureException, EncryptionKeyException {
        final String settingsUsername = initSettings.getKryptusKmsUsername();
        // The stored username is compared after decryption. Otherwise the plaintext setting would
        // be compared with its stored encrypted form.
        final String current = decryptIfPossible(config.getUsername(), encryptor);
        if (StringUtil.isNotEmpty(settingsUsername) && ! settingsUsername.equals(current)) {
            logIfVerbose("Updating the kms username from settings");
            // The new value is stored encrypted, matching what decryptIfPossible expects on the
            // next run.
            config.setUsername(encryptIfPossible(settingsUsername, encryptor));
            return true;
        }
        return false;
    }

    private boolean updatePassword(KeyManagementServiceConfiguration config, InitSettings initSettings, KeyEncryptor encryptor) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionFailureException, EncryptionKeyException {
        final String settingsPassword = initSettings.getKryptusKmsPassword();
        // Same plaintext-to-plaintext comparison as the username, with the same rule that an empty
        // setting keeps the stored value.
        final String current = decryptIfPossible(config.getPassword(), encryptor);
        if (StringUtil.isNotEmpty(settingsPassword) && ! settingsPassword.equals(current)) {
            logIfVerbose("Updating the kms password from settings");
            config.setPassword(encryptIfPossible(settingsPassword, encryptor));
            return true;
        }
        return false;
    }

    private void updateInDb(KeyManagementServiceConfiguration config) {
        // The update and its commit happen in one write context.
        try (var context = logic.getContext()) {
            context.db.keyManagementServiceConfiguration.update(config);
            context.commit();
        }
    }

    /**
     * Only the stored enabled flag is checked here; host and credentials are not inspected.
     */
    private boolean haveGotConfigInTheDbThatEnablesKryptusKms(KeyManagementServiceConfiguration config) {
        return config.isEnabled();
    }

    // Only called if nothing saved in the db
    private KeyManagementServiceConfiguration doFirstTimeConfigSetup(InitSettings initSettings, KeyEncryptor encryptor) throws ScrambleKeyMissingException, EncryptionFailureException {
        // Verify the config from the init settings before storing anything.
        assertKmsConfigIsValid(initSettings);

        // Here the init settings decide, because nothing has been stored yet.
        if (initSettings.kmsEnabled()) {
            return setupKmsFromInitialSettings(initSettings, encryptor);
        }
        else {
            return createDisablingConfigInTheDB();
        }
    }

    /**
     * Host and protocol version are stored as given. Username and password go through
     * encryptIfPossible first.
     */
    private KeyManagementServiceConfiguration setupKmsFromInitialSettings(InitSettings initSettings, KeyEncryptor encryptor) throws ScrambleKeyMissingException, EncryptionFailureException {
        final var host = initSettings.getKryptusKmsHost();
        final var username = encryptIfPossible(initSettings.getKryptusKmsUsername(), encryptor);
        final var password = encryptIfPossible(initSettings.getKryptusKmsPassword(), encryptor);
        // The protocol version is a pair; its left and right values become two separate
        // constructor arguments below.
        final var protocol = initSettings.getKryptusKmsProtocolVersion();

        return createAndSaveIntoDb(host, username, password, protocol);
    }

    private KeyManagementServiceConfiguration createAndSaveIntoDb(String host, String username, String password, Pair<Integer, Integer> protocol) {
        KeyManagementServiceConfiguration config;
        try (var context = logic.getContext()) {
            // The credentials type is always usernamePassword on this path.
            config = new KeyManagementServiceConfiguration(
                    host,
                    KeyManagementServiceConfiguration.CredentialsType.usernamePassword,
                    username,
                    password,
                    protocol.getLeft(),
                    protocol.getRight()
            );
            // save inserts a new row, unlike update in updateInDb. Only the first-time path
            // reaches it.
            context.db.keyManagementServiceConfiguration.save(config);
            context.commit();
            LOG.info("Stored a new configuration for KMS %s into the database, from properties", host);
            return config;
        }
    }

    private KeyManagementServiceConfiguration createDisablingConfigInTheDB() {
        KeyManagementServiceConfiguration config;

        try (var context = logic.getContext()) {
            // Storing a disabling row means later runs take the existing-config branch. There they
            // find the flag off and return an empty Optional.
            config = KeyManagementServiceConfiguration.disabled();
            context.db.keyManagementServiceConfiguration.save(config);
            context.commit();
            LOG.info("Stored a disabling configuration for KMS into the database");
            return config;
        }
    }

    private KryptusKmsService createKryptusKmsServiceFromConfig(
            KeyEncryptor encryptor,
            KeyManagementServiceConfiguration config
    ) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, IOException, EncryptionKeyException {

        // Credentials are turned back into plaintext for the service, using the same encryptor
        // that stored them.
        final var credentials = new KmsUsernamePasswordCredentials(
                decryptIfPossible(config.getUsername(), encryptor),
                decryptIfPossible(config.getPassword(), encryptor)
        );
        // The crypto config is always the default one for now.
        final var crypto = CryptoConfig.getDefault();
        return new KryptusKmsService(config.getHost(), credentials, crypto);
    }

    private KmsService createSimulatedKmsServiceFromConfig(KeyManagementServiceConfiguration config) {
        // The simulated service is built from the data path in the init settings.
        return new SimulatedKmsService(logic.getInitSettings().simulatedKryptusServiceDataPath());
    }

    // ========================================================================| Private helpers

    private String encryptIfPossible(String value, KeyEncryptor encryptor) throws ScrambleKeyMissingException, EncryptionFailureException {
        // With a null encryptor the value passes through unchanged, so the credentials are stored
        // as plaintext.
        return encryptor == null ? value : encryptor.encrypt(value);
    }

    private String decryptIfPossible(String value, KeyEncryptor decryptor) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
        // A null decryptor returns the stored value as is. This only round-trips if the same
        // encryptor presence was used when the value was written.
        return decryptor == null ? value : decryptor.decrypt(value);
    }
}
