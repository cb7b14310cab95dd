/*
 * In-memory platform key store, indexed by each key's JWK key ID. It exposes the underlying Java
 * key for use, and addKey returns the store so additions can be chained.
 */
package com.albenex.pss.platform;

import com.albenex.pss.util.jose.JoseMemoryKeyStore;

import java.security.Key;

/**
 * In-memory key store whose keys can be set after construction.
 */
public class PlatformMemoryKeyStore extends JoseMemoryKeyStore<PlatformKey> implements PlatformKeyStore {

    @Override
    public Key getKey(PlatformKey key) {
        return key.key.getKey();
    }

    @Override
    protected String getKeyId(PlatformKey key) {
        return key.getId();
    }

    /**
     * Delegates to saveOrUpdateKey, indexed by getKeyId.
     */
    public PlatformKeyStore addKey(PlatformKey publicKey) {
        saveOrUpdateKey(publicKey);
        return this;
    }
}
