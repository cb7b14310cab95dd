/*
 * Captures a user's type, name, domain and domain user name for audit records.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditUser;

public class AuditUserMetadata extends ReferenceableMetadata {
  private AuditUser.UserType userType;
  private String userName;
  private String domain;
  private String domainUserName;

  public AuditUserMetadata(AuditUser user) {
    // A null user is recorded as AuditUser.SYSTEM_USER, so this constructor always copies values
    // from some user object.
    if (user == null) {
      user = AuditUser.SYSTEM_USER;
    }
    this.userType = user.getUserType();
    this.userName = user.getUserName();
    this.domain = user.getDomain();
    this.domainUserName = user.getDomainUserName();
  }

  protected AuditUserMetadata() {
  }

  /**
   * Sets only the type and name; the domain and domain user name stay null.
   */
  public static AuditUserMetadata forTest(AuditUser.UserType userType, String userName) {
    AuditUserMetadata user = new AuditUserMetadata();
    user.userType = userType;
    user.userName = userName;
    return user;
  }

  public AuditUser.UserType getUserType() {
    return userType;
  }

  public String getUserName() {
    return userName;
  }

  public String getDomain() {
    return domain;
  }
  
  public String getDomainUserName() {
    return domainUserName;
  }
}
