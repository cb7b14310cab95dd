/*
 * Extends the audit user record with the client of an audit session.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditSession;

public class AuditSessionMetadata extends AuditUserMetadata {
  private String client;

  protected AuditSessionMetadata() {
  }

  public AuditSessionMetadata(AuditSession auditSession) {
    // A null session passes a null user, which AuditUserMetadata records as the system user, and
    // it leaves the client null.
    super(auditSession == null ? null : auditSession.user);
    this.client = auditSession == null ? null : auditSession.client;
  }

  public String getClient() {
    return client;
  }
}
