package com.albenex.pss.util.jose;

import java.io.IOException;
import java.security.Key;
import java.util.List;

/**
 * An interface to a store of keys identified by name.
 * @param <K> the implementation key type.
 */
public interface JoseKeyStore<K> {

  /** Get the named key */
  K getKey(String keyId);

  /** Get the JCE key */
  Key getKey(K key);
  
  /** Store or update the named key */
  void saveOrUpdateKey(K key) throws IOException;

  /** Delete the named key if it exists */
  void deleteKey(String keyId) throws IOException;

  /** Get a list of all the available keys. */
  List<K> listKeys() throws IOException;

}
