/*
 * Wraps an external KMS as a key encryptor that encrypts and decrypts through KMS key ids instead
 * of local key material. The overloads without a key id look up the KMS default key uid on every
 * call and pass it to the keyed overloads. The string forms turn text or base64 into bytes and
 * then call encryptBytes or decryptBytes. Those two byte methods are the only ones that call the
 * KMS to encrypt or decrypt, and each first checks that the KMS is active. Failures from the KMS
 * or the activity check are rethrown as encryption or decryption failures.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.encryption.KmsOperationException;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;

/**
 * A key encryptor that uses the configured KMS with the default key for its encryption and decryption
 * operations.
 */

public class KmsKeyEncryptor extends BaseKeyEncryptor {

  /**
   * All key ids, the active flag and the actual cipher work come from this object, so the class
   * holds no key state of its own.
   */
  private final KmsLogic kmsLogic;

  public KmsKeyEncryptor(final KmsLogic kmsLogic) {
    this.kmsLogic = kmsLogic;
  }

  /**
   * Guard run before every KMS operation. It reports an inactive KMS as an EncryptionKeyException
   * that wraps a KmsOperationException, so callers see the same cause type as for a KMS error.
   */
  private void assertKmsRunning() throws EncryptionKeyException {
    if (!kmsLogic.isKmsActive()) {
      throw new EncryptionKeyException(
          new KmsOperationException("Attempting a KmsKeyEncryptor operation, but KMS is NOT active"));
    }
  }

  /**
   * Creates and activates a new key in the KMS and returns its key id. An inactive KMS surfaces as
   * the declared EncryptionKeyException; only KMS operation errors are turned into
   * EncryptionFailureException.
   */
  @Override
public String newEncryptionKey() throws EncryptionKeyException, EncryptionFailureException {
    try {
      assertKmsRunning();
      return kmsLogic.createAndActivateNewKey();
    } catch (final KmsOperationException e) {
      throw new EncryptionFailureException(e);
    }
  }

  @Override
public byte[] getKeyData() throws ScrambleKeyMissingException {
    throw new NotImplementedException();
  }

  
  /* ***************************************************************************************
   * Encryption & Decryption
   *************************************************************************************** */

  @Override
public byte[] encryptBytes(final byte[] cleartext) throws ScrambleKeyMissingException, EncryptionFailureException {
    // The default key uid is read fresh on each call, so a newly activated default key takes
    // effect at once. EncryptionKeyException, including an inactive KMS, is folded into the
    // failure type this signature allows.
    try {
      return encryptBytes(kmsLogic.getDefaultKeyUid(), cleartext);
    } catch (final EncryptionKeyException e) {
      throw new EncryptionFailureException(e);
    }
  }

  @Override
public byte[] decryptBytes(final byte[] cyphertext)
      throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException {
    // The same as encryptBytes but for decryption: a missing-KMS or key error becomes
    // DecryptionFailureException.
    try {
      return decryptBytes(kmsLogic.getDefaultKeyUid(), cyphertext);
    } catch (final EncryptionKeyException e) {
      throw new DecryptionFailureException(e);
    }
  }

  @Override
public String encrypt(final String data) throws ScrambleKeyMissingException, EncryptionFailureException {
    // Null or empty input short-circuits to null before the KMS is contacted; the keyed overloads
    // have no such check.
    if (StringUtil.isEmpty(data))
      return null;
    try {
      return encrypt(kmsLogic.getDefaultKeyUid(), data);
    } catch (final EncryptionKeyException e) {
      throw new EncryptionFailureException(e);
    }
  }

  @Override
public String encrypt(final String data, final boolean asBase64EncodedString)
      throws ScrambleKeyMissingException, EncryptionFailureException {
    // With asBase64EncodedString set, data is treated as base64 bytes rather than UTF-8 text; the
    // result is base64 either way.
    if (StringUtil.isEmpty(data))
      return null;
    try {
      return encrypt(kmsLogic.getDefaultKeyUid(), data, asBase64EncodedString);
    } catch (final EncryptionKeyException e) {
      throw new EncryptionFailureException(e);
    }
  }

  @Override
public String decrypt(final String data) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException {
    if (StringUtil.isEmpty(data))
      return null;
    try {
      return decrypt(kmsLogic.getDefaultKeyUid(), data);
    } catch (final EncryptionKeyException e) {
      throw new DecryptionFailureException(e);
    }
  }

  @Override
public String decrypt(final String data, final boolean asBase64EncodedString)
      throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException {
    if (StringUtil.isEmpty(data))
      return null;
    try {
      return decrypt(kmsLogic.getDefaultKeyUid(), data, asBase64EncodedString);
    } catch (final EncryptionKeyException e) {
      throw new DecryptionFailureException(e);
    }
  }

  @Override
protected byte[] getKey(boolean createIfMissing) throws ScrambleKeyMissingException {
    throw new NotImplementedException();
  }

  /* ***************************************************************************************
   * Get Status
   *************************************************************************************** */

  @Override
protected boolean recheckKeyFile() {
    // Gives the same answer as isKeyOk: the KMS must be active and must report a non-empty default
    // key uid.
    return kmsLogic.isKmsActive() && StringUtil.isNotEmpty(kmsLogic.getDefaultKeyUid());
  }

  @Override
public byte[] encryptBytes(final String keyId, final byte[] cleartext)
      throws EncryptionKeyException, EncryptionFailureException {
    // Checked before the try, so an inactive KMS escapes as EncryptionKeyException and is not
    // reported as an encryption failure.
    assertKmsRunning();
    try {
      return kmsLogic.encrypt(keyId, cleartext);
    } catch (final KmsOperationException e) {
      throw new EncryptionFailureException("Encryption failed: " + e.getMessage(), e);
    }
  }

  @Override
public byte[] decryptBytes(final String keyId, final byte[] cyphertext)
      throws KeyInvalidException, EncryptionKeyException, DecryptionFailureException {
    assertKmsRunning();
    try {
      return kmsLogic.decrypt(keyId, cyphertext);
    } catch (final KmsOperationException e) {
      throw new DecryptionFailureException("Decryption failed: " + e.getMessage(), e);
    }
  }

  @Override
public String encrypt(final String keyId, final String data)
      throws EncryptionKeyException, EncryptionFailureException {
    return encrypt(keyId, data, false);
  }

  @Override
public String encrypt(final String keyId, final String data, final boolean asBase64EncodedString)
      throws EncryptionKeyException, EncryptionFailureException {
    // Example: encrypt(id, "hi", false) sends the UTF-8 bytes 0x68 0x69 to the KMS and returns the
    // ciphertext as base64; with true, the input is first base64-decoded.
    final byte[] encoded = encryptBytes(keyId,
        asBase64EncodedString ? StringUtil.base64toByteArray(data) : data.getBytes(StandardCharsets.UTF_8));
    return StringUtil.toBase64(encoded);
  }

  @Override
public String decrypt(final String keyId, final String data)
      throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException {
    return decrypt(keyId, data, false);
  }

  @Override
public String decrypt(final String keyId, final String data, final boolean asBase64EncodedString)
      throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException {
    // The input is always base64 ciphertext; the flag only picks the output form, base64 or UTF-8
    // text. decrypt(id, encrypt(id, x, f), f) therefore gives back x for either f.
    final byte[] decrypted = decryptBytes(keyId, StringUtil.base64toByteArray(data));
    return asBase64EncodedString ? StringUtil.toBase64(decrypted)
        : new String(decrypted, StandardCharsets.UTF_8);
  }

  @Override
public boolean isKeyOk() {
    return kmsLogic.isKmsActive() && StringUtil.isNotEmpty(kmsLogic.getDefaultKeyUid());
  }

  @Override
public CryptoKeyStatusAdto getKeyStatus() {
    final var adto = new CryptoKeyStatusAdto();
    // Only a missing default key uid sets a status; an inactive KMS is not reflected here, and the
    // status otherwise keeps the dto's default.
    if (StringUtil.isEmpty(kmsLogic.getDefaultKeyUid())) {
      adto.status = CryptoKeyErrorStatus.MISSING;
    }
    // A fixed marker takes the place of a file path, because the key lives in the KMS.
    adto.path = "<On KMS>";
    return adto;
  }

  @Override
public ScrambledDataRespMsg processDescrambleDataRequest(final ScrambledDataReqMsg req) {
    final var resp = new ScrambledDataRespMsg();

    try {
      // The id is copied before decrypting so that an error response still matches its request.
      resp.id = req.id;
      // An empty request key id falls back to the current default key.
      resp.data = decryptBytes(StringUtil.isEmpty(req.keyId) ? kmsLogic.getDefaultKeyUid() : req.keyId, req.data);
      resp.keyOk = true;
    } catch (KeyInvalidException | DecryptionFailureException | EncryptionKeyException e) {
      // Failures are reported inside the response instead of being thrown, so the caller always
      // gets a reply.
      resp.keyOk = false;
      resp.error = e.getMessage();
    }

    return resp;
  }

}
