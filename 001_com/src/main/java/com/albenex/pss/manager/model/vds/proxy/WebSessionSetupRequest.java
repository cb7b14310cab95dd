/*
 * Input to VdsSiteProxyManager.setupWebSession: audit user, URL prefix, and which session modes to
 * try.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.metadata.AuditSessionMetadata;

public class WebSessionSetupRequest {
    AuditSessionMetadata auditUser;
    String urlPrefix;
    boolean passthroughUser;
    boolean sysAdmin;
}
