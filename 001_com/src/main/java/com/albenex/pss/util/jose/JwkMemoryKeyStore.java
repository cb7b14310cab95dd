package com.albenex.pss.util.jose;

import java.security.Key;

import org.jose4j.jwk.JsonWebKey;

/** An in-memory implementation of a key store for JSON Web keys */
public class JwkMemoryKeyStore extends JoseMemoryKeyStore<JsonWebKey> {
  
  /**
   * Returns the JCE key held inside the JSON Web Key.
   */
  @Override
  public Key getKey(JsonWebKey key) {
    return key.getKey();
  }
  
  @Override
  protected String getKeyId(JsonWebKey key) {
    return key.getKeyId();
  }

}
