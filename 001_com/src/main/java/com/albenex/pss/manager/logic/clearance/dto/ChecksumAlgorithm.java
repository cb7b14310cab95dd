/*
 * Lists checksum algorithms and maps a model digest type onto them; any digest type other than
 * MD5, SHA-1 and SHA-256 maps to None.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.albenex.pss.manager.model.Digest;

public enum ChecksumAlgorithm {
    None,
    Md5,
    Sha1,
    Sha256,
    Sha384,
    Sha512;

    public static ChecksumAlgorithm fromDigestType(Digest.DigestType digestType) {
        switch (digestType) {
            case MD5:
                return Md5;
            case SHA_1:
                return Sha1;
            case SHA_256:
                return Sha256;
            // Because of this fallback, Sha384 and Sha512 are never returned from here.
            default:
                return None;
        }
    }
}
