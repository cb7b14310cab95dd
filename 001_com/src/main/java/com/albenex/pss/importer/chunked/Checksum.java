/*
 * Holds the checksum a client declares for a whole file, as an algorithm and the expected digest
 * text. The service compares it with the digest it computes while reassembling the file.
 */
package com.albenex.pss.importer.chunked;

import com.albenex.pss.importer.AssetImportChunkedChecksumAdto;

public class Checksum {
    private final ChecksumAlgorithm algorithm;
    private final String checksum;

    private Checksum(ChecksumAlgorithm algorithm, String checksum) {
        this.algorithm = algorithm;
        this.checksum = checksum;
    }

    /**
     * Converts the request DTO; an unrecognised algorithm name makes ChecksumAlgorithm.from throw
     * IllegalArgumentException, so no Checksum is built.
     */
    public static Checksum from(AssetImportChunkedChecksumAdto checksum) {
        return new Checksum(ChecksumAlgorithm.from(checksum.algorithm), checksum.checksum);
    }

    public ChecksumAlgorithm getAlgorithm() {
        return this.algorithm;
    }

    public String getChecksum() {
        return this.checksum;
    }
}
