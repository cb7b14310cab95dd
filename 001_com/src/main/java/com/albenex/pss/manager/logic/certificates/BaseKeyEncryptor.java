/*
 * Encrypts and decrypts byte arrays and strings with AES in GCM mode, using a key that a subclass
 * supplies through getKey. The string methods Base64-encode the ciphertext and pass through
 * encryptBytes or decryptBytes, which fetch the key and call the static doEncryptBytes or
 * doDecryptBytes. Every ciphertext has the same layout: a 4-byte IV length, the IV, then the GCM
 * output. The class also answers grid scramble, descramble and new-key messages, turning checked
 * key and crypto exceptions into error fields on the response instead of throwing them.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;
import com.albenex.pss.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseKeyEncryptor implements KeyEncryptor {

   /**
    * GCM supplies its own authentication tag, so no padding is used. Both directions use a 128-bit
    * (16-byte) tag.
    */
   private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

   /**
    * doDecryptBytes rejects any stored IV length other than this value, so changing it makes all
    * earlier ciphertext unreadable.
    */
   public static final int IV_LENGTH = 15;

   protected static final String KEY_ALGORITHM = "AES";

   /**
    * Returns the key that getKey picks for encryption.
    */
   @Override
   public byte[] getKeyData() throws ScrambleKeyMissingException {
      return this.getKey(true);
   }

   @Override
   public abstract boolean isKeyOk();

   @Override
   public byte[] encryptBytes(byte[] cleartext) throws ScrambleKeyMissingException, EncryptionFailureException {
      return doEncryptBytes(cleartext, this.getKey(true));
   }

   @Override
   public byte[] decryptBytes(byte[] cyphertext) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException {
      return doDecryptBytes(cyphertext, this.getKey(false));
   }

   @Override
   public String encrypt(String data) throws ScrambleKeyMissingException, EncryptionFailureException {
      return this.encrypt(data, false);
   }

   /**
    * Returns null for empty input. Otherwise the result is always Base64. With
    * asBase64EncodedString set, the input is Base64-decoded first, so binary data travels as
    * Base64 in both directions. A 10-byte UTF-8 input gives 4 + 15 + 10 + 16 = 45 bytes before
    * Base64 encoding.
    */
   @Override
   public String encrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, EncryptionFailureException {
      return StringUtil.isNotEmpty(data)
              ? StringUtil.toBase64(this.encryptBytes(
              asBase64EncodedString ? StringUtil.base64toByteArray(data) : data.getBytes(StandardCharsets.UTF_8)
      ))
              : null;
   }

   @Override
   public String decrypt(String data) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
      return this.decrypt(data, false);
   }

   /**
    * The input is always Base64 ciphertext. The flag only chooses whether the plaintext comes back
    * Base64-encoded or as a UTF-8 string. Empty input gives null.
    */
   @Override
   public String decrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException {
      if (StringUtil.isNotEmpty(data)) {
         if (asBase64EncodedString) {
            return StringUtil.toBase64(this.decryptBytes(StringUtil.base64toByteArray(data)));
         }
         return new String(this.decryptBytes(StringUtil.base64toByteArray(data)), StandardCharsets.UTF_8);
      }
      return null;
   }

   /**
    * The flag lets a subclass return different keys for encrypting and decrypting.
    */
   protected abstract byte[] getKey(boolean forEncryption) throws ScrambleKeyMissingException;

   /**
    * Expects the layout written by doEncryptBytes and checks each part before decrypting. Bad
    * layout or bad data raises KeyInvalidException, while setup failures become an Error.
    */
   protected static byte[] doDecryptBytes(byte[] bytes, byte[] keyBytes) throws KeyInvalidException {
      ByteBuffer bb = ByteBuffer.wrap(bytes);

      if (bb.remaining() < Integer.BYTES) {
         throw new KeyInvalidException("Not enough key data");
      }
      // ByteBuffer reads the prefix big-endian, matching putInt in doEncryptBytes.
      int ivLength = bb.getInt();
      if (ivLength != IV_LENGTH) {
         throw new KeyInvalidException("Invalid iv length");
      }
      if (bb.remaining() < ivLength) {
         throw new KeyInvalidException("Not enough key data");
      }
      byte[] iv = new byte[ivLength];
      bb.get(iv);

      int cryptoDataLength = bb.remaining();
      // 16 bytes is the GCM tag alone, so even an empty plaintext needs at least this much data.
      if (cryptoDataLength < 16) {
         throw new KeyInvalidException("Not enough crypto data");
      }
      byte[] cipherText = new byte[cryptoDataLength];
      bb.get(cipherText);

      try {
         final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
         final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
         cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), gcmSpec);
         return cipher.doFinal(cipherText);
      } catch (BadPaddingException e) {
         throw new KeyInvalidException("Invalid crypto data");
      } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
         throw new Error("Error decrypting key", e);
      }
   }

   /**
    * Generates a fresh random IV on every call, so encrypting the same input twice gives different
    * output. The IV is stored in front of the ciphertext so that decryption can recover it.
    */
   protected static byte[] doEncryptBytes(byte[] bytes, byte[] keyBytes) {
      SecureRandom secureRandom = new SecureRandom();
      byte[] iv = new byte[IV_LENGTH];
      secureRandom.nextBytes(iv);

      try {
         final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
         final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), gcmSpec);
         byte[] cipherText = cipher.doFinal(bytes);
         // The buffer is sized exactly for the prefix, IV and ciphertext, so array() returns the
         // whole result with no unused bytes.
         ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES + iv.length + cipherText.length);
         bb.putInt(iv.length);
         bb.put(iv);
         bb.put(cipherText);
         return bb.array();
      } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
         throw new Error("Error encrypting key", e);
      }
   }

   /**
    * Overridable default that always reports the key file as fine.
    */
   protected boolean recheckKeyFile() {
      return true;
   }

   /**
    * Overridable default that throws NotImplementedException.
    */
   public ScrambleKeyRespMsg processScrambleKeyRequest(ScrambleKeyReqMsg req) {
      throw new NotImplementedException();
   }

   public CryptoKeyStatusAdto getKeyStatus() {
      return new CryptoKeyStatusAdto();
   }

   /**
    * Overridable hook with no effect here.
    */
   void deleteKeyFromDiskIfExists() {
      // no-op by default
   }

   /**
    * Decrypts with the keyId overload of decryptBytes. The request id is copied first, so a failed
    * response still carries it, with keyOk false and the exception message in error.
    */
   public ScrambledDataRespMsg processDescrambleDataRequest(ScrambledDataReqMsg req) {
      ScrambledDataRespMsg resp = new ScrambledDataRespMsg();
      try {
         resp.id = req.id;
         resp.data = this.decryptBytes(req.keyId, req.data);
         resp.keyOk = true;
      } catch (KeyInvalidException | DecryptionFailureException | EncryptionKeyException e) {
         resp.keyOk = false;
         resp.error = e.getMessage();
      }

      return resp;
   }

   public ScrambledDataRespMsg processScrambleDataRequest(ScrambledDataReqMsg req) {
      ScrambledDataRespMsg resp = new ScrambledDataRespMsg();
      try {
         resp.id = req.id;
         // Encryption uses the key named by req.keyId, not the key from getKey.
         resp.data = this.encryptBytes(req.keyId, req.data);
         resp.keyOk = true;
      } catch (EncryptionFailureException | EncryptionKeyException e) {
         resp.keyOk = false;
         resp.error = e.getMessage();
      }

      return resp;
   }

   /**
    * Unlike the data handlers, this response has no keyOk flag. On failure, key stays unset and
    * error holds the message.
    */
   public NewScrambleKeyRespMsg processNewScrambleKeyRequest(NewScrambleKeyReqMsg req) {
      NewScrambleKeyRespMsg resp = new NewScrambleKeyRespMsg();
      try {
         resp.id = req.id;
         resp.key = this.newEncryptionKey();
      } catch (EncryptionFailureException | EncryptionKeyException e) {
         resp.error = e.getMessage();
      }

      return resp;
   }

}
