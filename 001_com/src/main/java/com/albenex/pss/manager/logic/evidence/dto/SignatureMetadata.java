/*
 * Builds signature metadata for a file from two stored digests. The SHA-256 digest recorded at
 * download becomes a hex string with its type name. The JWS wrapper digest recorded with the
 * download signature is decoded as UTF-8 and parsed into a Gson JsonObject. A digest that is not
 * found leaves its fields null.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public class SignatureMetadata {
    public Object signature;
    public String digest;
    public String digestType;

    /**
     * A 32-byte SHA-256 value becomes 64 hex characters in digest. If the signature text fails to
     * parse, the failure is logged with the file URN and the raw text, and signature stays null.
     */
    public static SignatureMetadata from(final VideoFile video, final Log LOG) {
        final SignatureMetadata signatureMetadata = new SignatureMetadata();
        Digest shaDigest = video.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
        if (shaDigest != null) {
            signatureMetadata.digestType = shaDigest.type.getDefaultName();
            signatureMetadata.digest = new String(Hex.encodeHex(shaDigest.digest));
        }
        shaDigest = video.findDigest(Digest.DigestType.JWS_WRAPPER, FileDigest.WhenCreated.DOWNLOAD_SIGNATURE);
        if (shaDigest != null) {
            final String signature = new String(shaDigest.digest, StandardCharsets.UTF_8);
            try {
                signatureMetadata.signature = MetadataGsonBuilder.getCCVaultGson().fromJson(signature, JsonObject.class);
            } catch (Throwable T) {
                LOG.error(T, "Unable to create signature with digest data for %s : %s",
                                video.getUrn(), signature);
            }
        }
        return signatureMetadata;
    }

    /**
     * Same steps for an AssetFile. A parse failure is logged with the file name instead of a URN.
     */
    public static SignatureMetadata from(final AssetFile video, final Log LOG) {
        final SignatureMetadata signatureMetadata = new SignatureMetadata();
        Digest shaDigest = video.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
        if (shaDigest != null) {
            signatureMetadata.digestType = shaDigest.type.getDefaultName();
            signatureMetadata.digest = new String(Hex.encodeHex(shaDigest.digest));
        }
        shaDigest = video.findDigest(Digest.DigestType.JWS_WRAPPER, FileDigest.WhenCreated.DOWNLOAD_SIGNATURE);
        if (shaDigest != null) {
            final String signature = new String(shaDigest.digest, StandardCharsets.UTF_8);
            try {
                signatureMetadata.signature = MetadataGsonBuilder.getCCVaultGson().fromJson(signature, JsonObject.class);
            } catch (Throwable T) {
                LOG.error(T, "Unable to create signature with digest data for %s : %s",
                                video.getName(), signature);
            }
        }
        return signatureMetadata;
    }
}
