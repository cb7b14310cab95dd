package com.albenex.pss.manager.logic.certificates;

public interface KeyEncryptor {
   /**
    * Create an encryption key for the specified encryptor. Some encryptors must be configured with a key before
    * encryption/decryption can work.
    * <p>
    * Note that for server encryption only (not unit test encryptor) the key will be DESTROYED from memory and returned
    * encrypted.
    * To allow encryption to function the key must be either USED to encrypt some data, or it must be decrypted via
    * decryption of some previously encrypted data.
    *
    * @return the new key, encrypted with the server encrypter
    */
   public String newEncryptionKey() throws EncryptionKeyException, EncryptionFailureException;

   /**
    * @return the key data used for encrypting this certificate
    */
   public byte[] getKeyData() throws ScrambleKeyMissingException;

   /**
    * Encrypt some key material, first zero padding it to the max key length
    *
    * @param keyData raw key data
    * @return the encoded key data
    */
   public byte[] encryptBytes(byte[] keyData) throws ScrambleKeyMissingException, EncryptionFailureException;

   /**
    * Decrypt some bytes that represent a key.
    * Removes any padding bytes that were added when the key was encrypted.
    *
    * @param encrypted the key data to decrypt
    * @return the decrypted key data
    * @throws ScrambleKeyMissingException if scramble key is missing
    * @throws DecryptionFailureException  if an error occurs while decrypting the key data
    * @throws KeyInvalidException         if the resulting key data has an unknown length
    */
   public byte[] decryptBytes(byte[] encrypted)
         throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException;

   // -----------------------------------------------------------------------------------------------------------------
   // ----- Encryption of string values using default key ----

   /**
    * Encrypt a value. Uses scramble key and the standard encryption key.
    * Is non-strict: can only throw exception if key has not been loaded (and therefore cannot function properly), like
    * decrypt() But is not always used that way
    *
    * @return the encrypted value
    */
   public String encrypt(String text) throws ScrambleKeyMissingException, EncryptionFailureException;

   /**
    * Encrypt a value. Uses scramble key and the standard encryption key.
    *
    * @param asBase64EncodedString whether the plaintext is base64 of the bytes to encrypt, rather than text
    * @return the encrypted value
    */
   public String encrypt(String plaintext, boolean asBase64EncodedString)
         throws ScrambleKeyMissingException, EncryptionFailureException;

   /**
    * Decrypt a value. Uses scramble key and the standard encryption key.
    * Is non-strict: can only throw exception if key has not been loaded (and therefore cannot function properly)
    *
    * @return the decrypted value
    */
   public String decrypt(String ciphertext)
         throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException,
         EncryptionKeyException;

   /**
    * Decrypt a value. Uses scramble key and the standard encryption key.
    *
    * @param asBase64EncodedString whether to return the decrypted bytes as base64, rather than as text
    * @return the decrypted value
    */
   public String decrypt(String ciphertext, boolean asBase64EncodedString)
         throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException;

   // -----------------------------------------------------------------------------------------------------------------
   // ----- Encryption of string values using specific key ----

   public byte[] encryptBytes(String keyId, byte[] data) throws EncryptionKeyException, EncryptionFailureException;

   /**
    * Uses the key named by keyId rather than the default key. FootageSigningCertLogic decrypts
    * stored CA private keys with this method.
    */
   public byte[] decryptBytes(String keyId, byte[] encrypted)
         throws KeyInvalidException, EncryptionKeyException, DecryptionFailureException;

   /**
    * Encrypt a value. Uses scramble key and a specified extra encryption key.
    * If the extra key is null it will fall back to the default encryption key
    *
    * @param keyId a custom encryption key encoded string
    * @return the encrypted value
    */
   public String encrypt(String keyId, String text)
         throws EncryptionKeyException, EncryptionFailureException;

   /**
    * Encrypt a value. Uses scramble key and a specified extra encryption key.
    * If the extra key is null it will fall back to the default encryption key.
    *
    * @param keyId  a custom encryption key encoded string, or null to use the default key
    * @param asBase64EncodedString whether the text is base64 of the bytes to encrypt, rather than text
    * @return the encrypted value
    */
   public String encrypt(String keyId, String text, boolean asBase64EncodedString)
         throws EncryptionKeyException, EncryptionFailureException;

   /**
    * Decrypt a value. Uses scramble key and specified encryption key.
    *
    * @param keyId a custom encryption key encoded string
    * @return the decrypted value
    */
   public String decrypt(String keyId, String text)
         throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException;

   /**
    * Decrypt a value. Uses scramble key and specified extra encryption key.
    * If the extra key is null it will fall back to the default encryption key.
    *
    * @param keyId  a custom encryption key encoded string, or null to use the default key
    * @param asBase64EncodedString whether to return the decrypted bytes as base64, rather than as text
    * @return the decrypted value
    */
   public String decrypt(String keyId, String text, boolean asBase64EncodedString)
         throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException;

   /**
    * @return whether or not the key is "OK": correct algorithm and length, correct number of bytes read
    */
   public boolean isKeyOk();
}
