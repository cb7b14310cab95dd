package com.albenex.pss.manager.logic.encryption.service.cryptoArgs;

/**
 * The key and cipher parameters of the downstream KMS requests: the algorithm and length of the
 * keys it creates, and the block cipher mode and padding of its encrypt and decrypt calls, as KMIP
 * names them.
 */
public record CryptoConfig(
        String algorithm,
        int keyLengthBits,
        String blockCipherMode,
        String paddingMethod
) {
    /**
     * AES-256 keys, used in ECB mode with PKCS#5 padding, as the simulated KMS does, so that no IV
     * has to be kept beside the encrypted data.
     */
    public static CryptoConfig getDefault() {
        // Each string goes as it is into a KMIP Enumeration field, so it must be a name the KMS
        // knows.
        return new CryptoConfig("AES", 256, "ECB", "PKCS5");
    }
}
