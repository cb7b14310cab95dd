/*
 * Provides the settings and services that the vault upload code reads through one interface:
 * device and agency ids, the identity and vault hosts, the OAuth client credentials, controller
 * registration, upload mapping, and the custom fields used for tags. Its default methods hold the
 * retry backoff arithmetic and fixed answers: refresh does nothing, and debugging and enablement
 * both report false until an implementation overrides them.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.ResultHandler;

public interface CCVaultHelper {

    /**
     * Upper bound for any backoff, in seconds: 10 * 60 = 600.
     */
    public static final long MAX_BACKOFF_SECS = 10 * 60;

    /**
     * The reason string is not used; the wait is only clamped from above, so 30 gives 30, 900
     * gives 600, and a negative wait passes through unchanged.
     */
    default long backoff(long wait, String why) {
        return wait < MAX_BACKOFF_SECS ? wait : MAX_BACKOFF_SECS;
    }

    default long nextBackoffTime(long timeBetweenRetriesSecs) {
        // A zero interval starts at 2, and any other interval doubles; Math.max turns a negative
        // result into 0, and the cap then applies. For example 0 gives 2, 2 gives 4, 400 gives 800
        // capped to 600, 600 or more gives 600, and -5 gives -10 raised to 0.
        return timeBetweenRetriesSecs < MAX_BACKOFF_SECS ? Math.min(Math.max(timeBetweenRetriesSecs == 0 ? 2 : timeBetweenRetriesSecs * 2, 0), MAX_BACKOFF_SECS) : MAX_BACKOFF_SECS;
    }

    default void refresh() {
    }

    String getDeviceId();
    boolean shutdownCheck(CCVaultController controller, ResultHandler<?> resultHandler);
    CCVaultController initVaultController(int priority);
    void registerController(CCVaultController controller);
    void unregisterController(CCVaultController controller);
    CCVaultServiceManager getVaultServiceManager();
    String getIdManagementUrl();
    String getVaultHost();
    String getClientId();
    String getClientSecret() throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException;
    String getClientScope();
    FileMappedUpload mapUploadRequest(String uploadDirectory, String relativePath);
    String getAgencyId();
    CustomField.CustomFieldPurpose getCustomFieldPurposeForTags();
    CustomFieldFamily getCustomFieldFamilyForTags();
    String sanitizeName(String name);
    UploadCompletionChecksum checksumFromFileData(FileData fileData);
    boolean retryOnServerExceptions(int controllerUploadId);
    default boolean debugCCRequests() { return false; }

    default boolean isEnabled() {
        return false;
    }
}
