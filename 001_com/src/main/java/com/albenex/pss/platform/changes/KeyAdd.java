/*
 * Requests that a public key be added to the list used to verify platform change requests. The
 * constructor rejects private keys by throwing an Error, while the no-argument deserialisation
 * constructor performs no such check. Applying it needs modify_platform.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;
import com.albenex.pss.platform.PlatformKey;

import java.util.Collections;
import java.util.Set;

/**
 * Add platform change request verification key
 */
public class KeyAdd extends PlatformChange {
    public PlatformKey publicKey;
    
    public KeyAdd(PlatformKey publicKey) {
        // The description calls publicKey.getId() before the private-key check, so the key must be
        // non-null.
        super("Platform key add: "+publicKey.getId(), false);
        if (publicKey.isPrivate()) {
            throw new Error("Only public keys should be added to platform change request verification key list: "+publicKey.getId());
        }
        this.publicKey = publicKey;
    }

    /** Constructor for deserialisation */
    protected KeyAdd() {
        // Ok
    }

    @Override
    public Set<PlatformCapability> getRequiredCapabilities() {
        return Collections.singleton(PlatformCapability.modify_platform);
    }

    @Override
    public void apply(PlatformChangeVisitor visitor) throws PlatformChangeException {
        visitor.apply(this);
    }
}
