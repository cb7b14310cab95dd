package com.albenex.pss.manager.logic.encryption.service;

public interface KmsService {

    // ========================================================================| Child Types

    /**
     * Result of a cryptographic operation on the downstream KMS.  Failures are reported here
     * with a reason rather than thrown, as calls to the downstream KMS can always fail.
     */
    public static record CryptoResult(
            boolean success,
            byte[] data,
            String errorMessage
    ) {
        public static CryptoResult succeeded(byte[] data) {
            // Success carries an empty error message rather than null.
            return new CryptoResult(true, data, "");
        }

        public static CryptoResult failed(String errorMessage) {
            // Failure carries an empty array rather than null, so callers can read data without a
            // null check.
            return new CryptoResult(false, new byte[0], errorMessage);
        }
    }

    /**
     * Result of a key management operation on the downstream KMS, carrying the key id on
     * success or the reason on failure.
     */
    public static record KeyOperationResult(
            boolean success,
            String keyId,
            String errorMessage
    ) {
        public static KeyOperationResult succeeded(String keyId) {
            return new KeyOperationResult(true, keyId, "");
        }

        public static KeyOperationResult failed(String message) {
            // Failure carries an empty key id, which KmsLogic's precondition treats as blank.
            return new KeyOperationResult(false, "", message);
        }
    }

    // ========================================================================| Methods

    KmsService setDebugLogging(boolean on);

    KeyOperationResult createNewKey();

    KeyOperationResult activateKey(String keyId);

    KeyOperationResult revokeAndDestroyKey(String keyId);

    /**
     * Revokes without destroying; KmsLogic exposes only the combined revokeAndDestroyKey.
     */
    KeyOperationResult revokeKey(String keyId);

    CryptoResult encrypt(String keyId, byte[] data);

    CryptoResult decrypt(String keyId, byte[] data);

}
