package com.albenex.pss.platform;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

/**
 * Platform key, a pair of public-key and associated capabilities.
 */
public class PlatformKey implements Serializable {

    public static final String BOOTSTRAP_KEY_ID = "bootstrap";
    public static final String SUPPORT_KEY_ID = "support";
    public static final String ESTATE_KEY_ID = "estate";

    /**
     * Bumping this breaks reading previously serialized keys.
     */
    private static final long serialVersionUID = 1;

    public JsonWebKey key;
    public Set<PlatformCapability> capabilities;

    /**
     * Construct a platform key.
     *
     * @param publicKey          public key
     * @param capabilities       capabilities
     */
    public PlatformKey(JsonWebKey publicKey,
                       Set<PlatformCapability> capabilities) {
        this.key = publicKey;
        this.capabilities = capabilities;
    }

    /**
     * Construct a platform key.
     *
     * @param privateKey         private key
     * @param capabilities       capabilities
     */
    public PlatformKey(PublicJsonWebKey privateKey,
                       Set<PlatformCapability> capabilities) {
        this.key = privateKey;
        this.capabilities = capabilities;
    }

    /**
     * Construct a platform key with no capabilities.
     *
     * @param publicKey          public key
     */
    public PlatformKey(JsonWebKey publicKey) {
        this.key = publicKey;
        this.capabilities = Collections.emptySet();
    }

    protected PlatformKey() {
    }

    public String getId() {
        return key.getKeyId();
    }

    /**
     * A key counts as private only if it can hold private material and actually does.
     */
    public boolean isPrivate() {
        return key instanceof PublicJsonWebKey && ((PublicJsonWebKey)key).getPrivateKey() != null;
    }

    /**
     * Get private key.
     *
     * @return private key
     *
     * @throws Error if key does not hold a private key
     *
     * @see isPrivate()
     */
    public PublicJsonWebKey getPrivateKey() {
        if (key instanceof PublicJsonWebKey) {
            PublicJsonWebKey privateKey = (PublicJsonWebKey)key;
            if (privateKey.getPrivateKey() == null) {
                throw new Error("JWK does not store private key");
            }
            return privateKey;
        } else {
            throw new Error("JWK cannot store private key");
        }
    }

    /**
     * Get public key.
     *
     * @param publicOnly         a public jwk must not hold any private key data
     * @param allowCopy          whether copying is allowed to remove private key data
     * @return public key
     *
     * @throws Error if private key present but mustn't be and can't or mustn't be removed
     */
    public JsonWebKey getPublicKey(boolean publicOnly, boolean allowCopy) {
        // Returns the stored object as is unless private data must be stripped.
        if (! publicOnly || ! isPrivate()) {
            return key;
        } else {
            PublicJsonWebKey privateKey = (PublicJsonWebKey)key;
            if (privateKey.getKey() == null) {
                // can't copy, no public-key to lift
                return key;
            } else if (! allowCopy) {
                // public-only present but not allowed to copy to clean up
                throw new Error("Not copying key to remove private key");
            } else {
                try {
                    // Copies only the public parameters into a new JWK, leaving this key
                    // untouched.
                    return JsonWebKey.Factory.newJwk(privateKey.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
                } catch (JoseException e) {
                    throw new Error("Unexpected error duplicating key", e);
                }
            }
        }
    }

    /**
     * Get public key copy without any private data (if any).
     *
     * @return public key
     */
    public PlatformKey toPublicKey() {
        // Capabilities are wrapped read-only but still backed by this key's set.
        return new PlatformKey(getPublicKey(true, true), Collections.unmodifiableSet(capabilities));
    }

    /**
     * Clone key with a separate copy of the capabilities.
     *
     * @return cloned key
     *
     * @throws Error if private key data not present
     */
    public PlatformKey clonePrivate() {
        // Fresh capability set so changes to the clone do not affect this key.
        return new PlatformKey(getPrivateKey(), new HashSet(capabilities));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (! (obj instanceof PlatformKey)) {
            return false;
        }
        final PlatformKey k = (PlatformKey)obj;

        // Equality needs the same id, public parameters, privateness and capabilities; private
        // material itself is not compared.
        if (! getId().equals(k.getId())) {
            return false;
        }
        if (! key.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY).equals(k.key.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))) {
            return false;
        }
        if (isPrivate() != k.isPrivate()) {
            return false;
        }
        if (! capabilities.equals(k.capabilities)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, consistent with equals since equal keys share an id.
        return getId().hashCode();
    }
}
