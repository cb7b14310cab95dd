/*
 * Carries the recovery fields read from a file's metadata, with Gson names for JSON, and checks
 * that each required field is present.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.metadata.Metadata;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

public class PssRecoveryMetadataAdto {

    public static final String DEVICE_SERIAL = "_pss-rec-serial_";
    public static final String ENC_SESSION_KEY = "_pss-rec-enc-session-key_";
    public static final String AES_NONCE = "_pss-rec-aes-nonce_";
    public static final String SHAREABLE_PUBLIC_KEY = "_pss-rec-shareable-public-key_";
    public static final String SHAREABLE_PUBLIC_KEY_FINGERPRINT = "_pss-rec-shareable-public-key-fingerprint_";

    public String serialno;
    @SerializedName("enc-session-key") public String encSessionKey;
    @SerializedName("aes-nonce") public String aesNonce;
    @SerializedName("shareable-public-key") public String shareablePublicKey;
    @SerializedName("shareable-public-key-fingerprint") public String shareablePublicKeyFingerprint;
    @SerializedName("shareable-public-key-description") public String shareablePublicKeyDescription;

    /**
     * Fills five fields from their metadata keys; shareablePublicKeyDescription is not read and
     * stays null.
     */
    public static PssRecoveryMetadataAdto from(final Metadata metadata) {
        final PssRecoveryMetadataAdto pssRecoveryMetadata = new PssRecoveryMetadataAdto();
        pssRecoveryMetadata.serialno = metadata.getString(DEVICE_SERIAL, false);
        pssRecoveryMetadata.encSessionKey = metadata.getString(ENC_SESSION_KEY, false);
        pssRecoveryMetadata.aesNonce = metadata.getString(AES_NONCE, false);
        pssRecoveryMetadata.shareablePublicKey = metadata.getString(SHAREABLE_PUBLIC_KEY, false);
        pssRecoveryMetadata.shareablePublicKeyFingerprint = metadata.getString(SHAREABLE_PUBLIC_KEY_FINGERPRINT, false);
        return pssRecoveryMetadata;
    }

    public void checkValid() throws IllegalArgumentException {
        // Fields are checked in declaration order and the first failure throws. The serial number
        // must be exactly 12 characters, so an 11-character value fails here. The description
        // field is not checked.
        if (StringUtil.isEmpty(serialno) || serialno.length() != 12) {
            throw new IllegalArgumentException("Missing or invalid serialno");
        }
        if (StringUtil.isEmpty(encSessionKey)) {
            throw new IllegalArgumentException("Missing encSessionKey");
        }
        if (StringUtil.isEmpty(aesNonce)) {
            throw new IllegalArgumentException("Missing aesNonce");
        }
        if (StringUtil.isEmpty(shareablePublicKey)) {
            throw new IllegalArgumentException("Missing shareablePublicKey");
        }
        if (StringUtil.isEmpty(shareablePublicKeyFingerprint)) {
            throw new IllegalArgumentException("Missing shareablePublicKeyFingerprint");
        }
    }
}
