package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Checks that a driver reaches a usable file store: the root exists, the marker file names this
 * server (and, on encrypted stores, the same key), and files can be written and deleted.
 *
 * The marker is a plaintext properties file holding the owner's UUID ("uuid") and, when the store
 * is encrypted, the fingerprint of its key ("key"). An empty marker names no owner.
 */
public class FileStoreValidator {

    private static final Log LOG = Log.makeLog();

    static final String MARKER = Filesystem.PSS_FILESYSTEM_MARKER;
    static final String TEST_FILE = "_PSS_write_test";
    private static final String UUID_KEY = "uuid";
    private static final String FINGERPRINT_KEY = "key";

    private FileStoreValidator() {
    }

    /**
     * @param driver The driver to check.
     * @param markerUuid UUID of this server, or null to skip the marker.
     * @param isNew A new file store: its root is created and a missing marker is written.
     * @param testWrite Write and delete a test file.
     * @param cleanupTestFiles Delete a test file left by an earlier check first.
     * @return the first failure found, or success.
     */
    public static ValidationResult validateDriver(FileStoreDriver driver, String markerUuid, boolean isNew, boolean testWrite, boolean cleanupTestFiles) {
        // Nothing is kept in a null container, so there is nothing to find there.
        if (driver instanceof FileStoreNullDriver) {
            return ValidationResult.success();
        }
        try {
            // The root is checked first. isNew lets the driver create it.
            driver.checkRootExists(isNew);
        } catch (FileStoreValidationException e) {
            return e.getValidationResult();
        }
        try {
            // The marker is checked before the test write, so nothing is written to a store that
            // belongs to another server.
            if (markerUuid != null) {
                ValidationResult r = checkMarker(driver, markerUuid, isNew);
                if (r.isFail()) {
                    return r;
                }
            }
            if (testWrite) {
                // A test file left by an interrupted check would let the existence check below
                // pass even if the new write failed.
                if (cleanupTestFiles && driver.fileExists(TEST_FILE)) {
                    driver.delete(TEST_FILE, false);
                }
                try {
                    driver.writeTextFile(TEST_FILE, "test", false);
                    // This catches a store that accepts a write without keeping it.
                    if (!driver.fileExists(TEST_FILE)) {
                        return new ValidationResult(ValidationResult.Result.ERR_CANNOT_WRITE, "Test file was not stored in " + driver);
                    }
                } catch (IOException e) {
                    LOG.error(e, "Cannot write test file to %s", driver);
                    return new ValidationResult(ValidationResult.Result.ERR_CANNOT_WRITE, e.getMessage());
                }
                try {
                    // A failed delete gets its own result, apart from a failed write.
                    driver.delete(TEST_FILE, false);
                } catch (IOException e) {
                    LOG.error(e, "Cannot delete test file from %s", driver);
                    return new ValidationResult(ValidationResult.Result.ERR_CANNOT_DELETE, e.getMessage());
                }
            }
            return ValidationResult.success();
        } catch (IOException e) {
            // An I/O failure in the marker check or in fileExists ends up here.
            LOG.error(e, "Cannot access %s", driver);
            return new ValidationResult(ValidationResult.Result.ERR_ACCESSING, e.getMessage());
        }
    }

    private static ValidationResult checkMarker(FileStoreDriver driver, String markerUuid, boolean isNew) throws IOException {
        // This is read first so that a new marker records it. Null means the store is not
        // encrypted and no "key" line is written.
        String fingerprint = driver.getKeyFingerprint();
        if (!driver.fileExists(MARKER)) {
            if (!isNew) {
                // An existing store without a marker is refused rather than claimed.
                return new ValidationResult(ValidationResult.Result.ERR_NO_MARKER, "Marker file " + MARKER + " is missing from " + driver);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(UUID_KEY).append('=').append(markerUuid).append('\n');
            if (fingerprint != null) {
                sb.append(FINGERPRINT_KEY).append('=').append(fingerprint).append('\n');
            }
            try {
                driver.writeTextFile(MARKER, sb.toString(), true);
            } catch (IOException e) {
                LOG.error(e, "Cannot write marker to %s", driver);
                return new ValidationResult(ValidationResult.Result.ERR_CANNOT_CREATE_MARKER, e.getMessage());
            }
            // A newly written marker is not read back.
            return ValidationResult.success();
        }
        Properties marker = new Properties();
        try (InputStream is = driver.read(MARKER, 0, null, true)) {
            // Properties.load(InputStream) would decode the file as ISO-8859-1; going through a
            // String read as UTF-8 avoids that.
            marker.load(new java.io.StringReader(new String(IoUtil.readInputStream(is), StandardCharsets.UTF_8)));
        }
        String owner = marker.getProperty(UUID_KEY);
        // A marker without a uuid belongs to no one, so it is accepted.
        if (owner != null && !owner.equals(markerUuid)) {
            return new ValidationResult(ValidationResult.Result.ERR_MARKER_BELONGS_TO_ANOTHER_BASESTATION, "File store " + driver + " belongs to " + owner);
        }
        String storedFingerprint = marker.getProperty(FINGERPRINT_KEY);
        // The key is compared only when both sides have one, so an unencrypted driver or a marker
        // without "key" passes.
        if (storedFingerprint != null && fingerprint != null && !storedFingerprint.equals(fingerprint)) {
            return new ValidationResult(ValidationResult.Result.ERR_WRONG_KEY, "File store " + driver + " is encrypted with another key");
        }
        return ValidationResult.success();
    }
}
