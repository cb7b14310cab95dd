/*
 * Stands in for a change type that deserialisation did not recognise. Both capability lookup and
 * apply throw UnsupportedOperationException, so callers must detect this type before using it.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Set;

public class UnrecognisedPlatformChange extends PlatformChange {
    /** For JSON deserialization */
    protected UnrecognisedPlatformChange() {
        // Ok
    }
    
    @Override
    public Set<PlatformCapability> getRequiredCapabilities() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void apply(PlatformChangeVisitor visitor) throws PlatformChangeException {
        throw new UnsupportedOperationException();
    }
}
