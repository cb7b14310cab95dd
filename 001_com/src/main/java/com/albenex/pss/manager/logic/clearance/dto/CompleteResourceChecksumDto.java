/*
 * Reports one resource's checksum: built from a model Digest, it maps the digest type to an
 * algorithm and hex-encodes the digest bytes.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.albenex.pss.manager.model.Digest;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.codec.binary.Hex;

public class CompleteResourceChecksumDto {
    @SerializedName(value = "checksumAlgorithm", alternate = "ChecksumAlgorithm")
    public ChecksumAlgorithm checksumAlgorithm;

    @SerializedName(value = "checksum", alternate = "Checksum")
    public String checksum;

    public CompleteResourceChecksumDto() {
        checksumAlgorithm = ChecksumAlgorithm.None;
    }

    /**
     * A null digest gives None with a null checksum, and so does any digest type that maps to
     * None.
     */
    public CompleteResourceChecksumDto(Digest digest) {
        if (digest != null) {
            checksumAlgorithm = ChecksumAlgorithm.fromDigestType(digest.type);
            if (checksumAlgorithm != ChecksumAlgorithm.None) {
                // Hex.encodeHex writes two lowercase characters per byte, so the bytes 0x0A and
                // 0xFF become 0aff.
                checksum = new String(Hex.encodeHex(digest.digest));
            }
        } else {
            checksumAlgorithm = ChecksumAlgorithm.None;
        }
    }
}
