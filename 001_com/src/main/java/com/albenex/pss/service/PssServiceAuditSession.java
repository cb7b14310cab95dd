package com.albenex.pss.service;

import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.util.OsUtil;

import java.io.Serializable;

import javax.security.auth.login.LoginException;

/**
 * Who runs a manage-service command: built on the client side, so the OS user and machine name are
 * those of the administrator's process. The server turns it into the AuditSession of the change.
 */
public class PssServiceAuditSession implements Serializable {

    /**
     * Fixed, so that separately built client and server agree on the serialized form as long as
     * the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final DomainUser clientOsUser;
    private final String clientMachineName;

    /**
     * Throws LoginException if the application's OS user cannot be determined.
     */
    public PssServiceAuditSession() throws LoginException {
        // Both values are taken here, in the client's process, before the object is sent to the
        // server.
        this.clientOsUser = DomainUser.forApplicationUser();
        this.clientMachineName = OsUtil.getMachineName();
    }

    public DomainUser getClientOsUser() {
        return clientOsUser;
    }

    public String getClientMachineName() {
        // A null machine name reads as "unknown", so the audit record always has one.
        return (clientMachineName == null) ? "unknown" : clientMachineName;
    }
}
