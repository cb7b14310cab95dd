/*
 * Carries the web server's public and listen addresses for the manager, along with the audited
 * user from ManagerChange. It requires configure_manager, and applying it dispatches to the
 * visitor's overload for this type.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

public class WebServerSettings extends ManagerChange {
    public ServerAddress publicAddress;   // For client access
    /**
     * The address the web server binds to, kept separate from the address given to clients.
     */
    public ServerAddress listenAddress;
    
    public WebServerSettings(AuditUserMetadata user, ServerAddress publicAddress, ServerAddress listenAddress) {
        super("Set web server settings", false, user);
        this.publicAddress = publicAddress;
        this.listenAddress = listenAddress;
    }

    /** For JSON deserialization */
    protected WebServerSettings() {
        // Ok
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
