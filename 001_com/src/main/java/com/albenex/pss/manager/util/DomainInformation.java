/*
 * Serializable holder for a logon domain name and server that also records whether the domain
 * matches this machine's hostname, ignoring case.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class DomainInformation implements Serializable {
    private static final long serialVersionUID = -5890899785500827378L;

    private String logonDomainName;
    private String logonServer;
    /** True if the logon domain name matches this machine's hostname */
    private boolean local;

    public DomainInformation(String logonDomainName, String logonServer) {
        this.logonDomainName = logonDomainName;
        this.logonServer = logonServer;

        // The hostname is read once, in the constructor. A deserialized copy keeps the flag
        // computed on the machine where it was built.
        this.local = StringUtil.areEqualIgnoringCase(Hostname.getHostname(), logonDomainName);
    }

    public String getLogonDomainName() {
        return logonDomainName;
    }

    public String getLogonServer() {
        return logonServer;
    }

    public boolean isLocal() {
        return local;
    }
}
