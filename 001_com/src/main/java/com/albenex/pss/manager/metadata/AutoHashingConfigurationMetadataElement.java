/*
 * Gives configuration metadata a lazily computed MD5 hash of its JSON form, produced by the simple
 * Gson. Subclasses inherit it, so their fields feed the hash.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.MessageDigestOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

@SuppressWarnings("deprecation")
public class AutoHashingConfigurationMetadataElement {
  private String hash;

  /**
   * Computes the hash on the first call and returns the cached value after that. Later field
   * changes are not picked up until recomputeHash runs.
   */
  public String getHash() {
    if (hash == null) recomputeHash();
    return hash;
  }

  /**
   * Clears the cached hash before computing, so computeHash does not return early.
   */
  public synchronized void recomputeHash() {
    hash = null;
    computeHash();
  }

  private synchronized void computeHash() {
    if (hash != null) return;

    MessageDigest digester = DigestController.createDigester(Digest.DigestType.MD5);
    
    try (MessageDigestOutputStream os = new MessageDigestOutputStream(digester)) {
      try (OutputStreamWriter writer = new OutputStreamWriter(os)) {
        // Serializes the whole object straight into the digest stream, so no JSON string is built.
        // The hash field is null at this point, so an earlier hash cannot feed into the new one.
        MetadataGsonBuilder.createSimpleGson().toJson(this, writer);
      }
    } 
    catch (IOException e) {
      throw new Error("Unexpected IOException on in memory digest", e);
    }
    
    // Hex-encoding the 16-byte MD5 result gives a 32-character lowercase string.
    hash = new String(Hex.encodeHex(digester.digest()));
  }
}
