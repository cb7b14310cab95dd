/*
 * Requests enabling of recorderadmin on the manager, with no data beyond the audited user held by
 * ManagerChange. It needs the configure_manager capability and dispatches to the visitor's
 * overload for this type.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

public class EnableRecorderadmin extends ManagerChange {
    /** For json deserialization */
    protected EnableRecorderadmin() {
        // Ok
    }
    
    public EnableRecorderadmin(AuditUserMetadata user) {
        super("Enable recorderadmin", false, user);
    }

    @Override
    public Set<PlatformCapability> getRequiredCapabilities() {
        return Collections.singleton(PlatformCapability.configure_manager);
    }

    @Override
    public void apply(PlatformChangeVisitor visitor) throws PlatformChangeException {
        visitor.apply(this);
    }
}
