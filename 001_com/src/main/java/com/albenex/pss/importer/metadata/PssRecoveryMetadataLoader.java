/*
 * Reads recovery JSON into PssRecoveryMetadataAdto, validates it, and copies five fields into a
 * child metadata created with trustedSource false. Any failure is logged and not rethrown, so
 * loadMetadata returns normally and the import continues.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.PssRecoveryMetadataAdto;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.io.Reader;

public class PssRecoveryMetadataLoader extends BaseMetadataLoader {

    private static final Log LOG = Log.makeLog();
    /**
     * One Gson per loader; because the factory caches this loader, every recovery file is read
     * with the same instance.
     */
    private Gson gson = MetadataGsonBuilder.createSimpleGson();

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {

        try (Reader reader = getReader(resource.getPath())) {
            PssRecoveryMetadataAdto recoveryMetadata = gson.fromJson(reader, PssRecoveryMetadataAdto.class);
            // Validation runs before the child is created, so a file that fails checkValid adds no
            // metadata.
            recoveryMetadata.checkValid();

            Metadata metadata = resource.createMetadata(resource.getPath(), false);

            metadata.put("_pss-rec-serial_", recoveryMetadata.serialno);
            metadata.put("_pss-rec-enc-session-key_", recoveryMetadata.encSessionKey);
            metadata.put("_pss-rec-aes-nonce_", recoveryMetadata.aesNonce);
            metadata.put("_pss-rec-shareable-public-key_", recoveryMetadata.shareablePublicKey);
            metadata.put("_pss-rec-shareable-public-key-fingerprint_", recoveryMetadata.shareablePublicKeyFingerprint);

        } catch (Throwable e) {
            LOG.error(e, "Problem loading the recovery metadata");
        }

    }

}
