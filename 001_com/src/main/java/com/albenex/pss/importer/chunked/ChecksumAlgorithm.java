/*
 * Maps the algorithm name from a request to an enum constant.
 */
package com.albenex.pss.importer.chunked;

public enum ChecksumAlgorithm {
    sha256;

    public static ChecksumAlgorithm from(String algorithm) {
        // Only the exact lowercase string "sha256" matches; any other name falls through to the
        // exception.
        switch (algorithm) {
            case "sha256":
                return sha256;
        }
        throw new IllegalArgumentException("Unsupported checksum algorithm: " + algorithm);
    }
}
