/*
 * Carries site connection settings for the manager: an enabled flag, server host, port and SSL
 * flag, site identifier and password, and whether to fetch a site secret. The description is
 * "Enable site settings" or "Disable site settings" depending on the flag. It needs
 * configure_manager.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

public class SiteSettings extends ManagerChange {
    public Boolean enabled;
    public String  serverHost;
    public Integer serverPort;
    public Boolean serverUseSsl;
    public String  siteIdentifier;
    public String  sitePassword;
    public Boolean fetchSiteSecret;
    
    
    public SiteSettings(AuditUserMetadata user, Boolean enabled, String serverHost, Integer serverPort, Boolean serverUseSsl, String siteIdentifier, String sitePassword, Boolean fetchSiteSecret) {
        // The ternary unboxes enabled, so this constructor throws NullPointerException if it is
        // null; the other fields may be null.
        super((enabled?"Enable":"Disable") + " site settings", false, user);
        this.enabled         = enabled;
        this.serverHost      = serverHost;
        this.serverPort      = serverPort;
        this.serverUseSsl    = serverUseSsl;
        this.siteIdentifier  = siteIdentifier;
        this.sitePassword    = sitePassword;
        this.fetchSiteSecret = fetchSiteSecret;
    }
    
    /** For JSON deserialisation */
    protected SiteSettings() {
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
