/*
 * Keeps keys in a HashMap under the id a subclass extracts with getKeyId. Saving a key with an id
 * already present replaces it, deleting an absent id does nothing, and unknown ids give null.
 */
package com.albenex.pss.util.jose;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * A base class for in-memory key stores.
 */
public abstract class JoseMemoryKeyStore<K> implements JoseKeyStore<K> {
  private Map<String, K> keys = new HashMap<>();
  
  /** Get the key identifier */
  protected abstract String getKeyId(K key);

  @Override
  public void saveOrUpdateKey(K key) {
    keys.put(getKeyId(key), key);
  }

  @Override
  public void deleteKey(String keyId) throws IOException {
    keys.remove(keyId);
  }

  @Override
  public K getKey(String keyId) {
    return keys.get(keyId);
  }
  
  @Override
  public List<K> listKeys() throws IOException {
    // Returns a new list on each call, in no fixed order.
    return new ArrayList<>(keys.values());
  }
}
