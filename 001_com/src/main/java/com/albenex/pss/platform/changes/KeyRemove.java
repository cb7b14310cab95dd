/*
 * Requests removal of a platform change verification key identified only by its ID string. It
 * needs the modify_platform capability and dispatches to the visitor's overload for this type.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

public class KeyRemove extends PlatformChange {
    public String keyId;
    
    public KeyRemove(String keyId) {
        super("Platform key remove: "+keyId, false);
        this.keyId = keyId;
    }

    /** Constructor for deserialisation */
    protected KeyRemove() {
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
