/*
 * A change with no payload, described as "Mock upgrade", that still requires modify_platform and
 * is dispatched to the visitor like any real change.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

public class MockPlatformChange extends PlatformChange {
    public MockPlatformChange() {
        super("Mock upgrade", false);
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
