/*
 * Converts a stored file digest into an API view. The view gives the algorithm, which source the
 * digest describes (original, converted or device), which region was hashed, and the digest bytes
 * as lowercase hex from Commons Codec.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.FileDigest;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.codec.binary.Hex;

public class DigestAdto {

    public enum DigestType {
        MD5,
        SHA_256
    }

    public enum DigestedRegion {
        FILE,
        MDAT
    }

    public enum DigestedSource {
        ORIGINAL,
        CONVERTED,
        DEVICE
    }

    @Schema(description = "Hashing algorithm used to calculate the digest.")
    public DigestType type;

    @Schema(description = "Content used used to generate the digest.")
    public DigestedRegion region;

    @Schema(description = "Indicates if the digest is for the original file or the converted file.")
    public DigestedSource source;

    @Schema(description = "The digest value.")
    public String digest;

    public DigestAdto() {
    }

    public DigestAdto(FileDigest videoFileDigest, boolean hasConvertedDigest) {
        switch (videoFileDigest.getDigest().type) {
        case MD5:
            type = DigestType.MD5;
            break;
        case SHA_256:
            type = DigestType.SHA_256;
            break;
        // An algorithm not listed here leaves type null.
        default:
            break;
        }

        switch (videoFileDigest.getWhenCreated()) {
        case DOWNLOAD_ORIGINAL:
        case WHEN_RECORDED_LOCAL:
            source = DigestedSource.ORIGINAL;
            break;

        case WHEN_PSS_RECORDED:
            source = DigestedSource.DEVICE;
            break;

        // A download digest counts as converted only when the caller says a converted digest
        // exists; otherwise it describes the original.
        case DOWNLOAD:
            source = hasConvertedDigest ? DigestedSource.CONVERTED : DigestedSource.ORIGINAL;
            break;

        case FROM_DEVICE:
            source = DigestedSource.DEVICE;
            break;

        // A creation kind not listed here leaves source null.
        default:
            break;
        }

        // Only MD5 digests made at recording time cover MDAT. For example, WHEN_PSS_RECORDED with
        // SHA_256 gives FILE, and a null type also gives FILE.
        region = videoFileDigest.getWhenCreated() == FileDigest.WhenCreated.WHEN_PSS_RECORDED &&
                        type == DigestType.MD5 ? DigestedRegion.MDAT : DigestedRegion.FILE;

        digest = new String(Hex.encodeHex(videoFileDigest.getDigest().digest));
    }
}
