/*
 * Snapshots the audit log retention settings of a DeletionPolicy as public XML-bound fields,
 * hashed by the superclass.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;

public class AuditLogsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
  /**
   * The fields are public, so changing one after getHash has run leaves the cached hash stale
   * until recomputeHash is called.
   */
  @XmlElement
  public boolean autoDeleteAuditLogs;

  /**
   * Stored as an int number of seconds, so the longest retention it can hold is Integer.MAX_VALUE
   * seconds, roughly 68 years.
   */
  @XmlElement
  public int keepAuditLogsForSecs;

  @XmlElement
  public boolean autoAnnualDeleteAuditLogs; 

  @XmlElement
  public int keepAuditLogsForAtLeastYears;

  protected AuditLogsDeletionPolicyConfigurationMetadata() {
  }

  public AuditLogsDeletionPolicyConfigurationMetadata(DeletionPolicy deletionPolicy) {
    this.autoDeleteAuditLogs = deletionPolicy.getAutoDeleteAuditLogs();
    this.keepAuditLogsForSecs = deletionPolicy.getKeepAuditLogsForSecs();
    this.autoAnnualDeleteAuditLogs = deletionPolicy.getAutoAnnualDeleteAuditLogs();
    this.keepAuditLogsForAtLeastYears = deletionPolicy.getKeepAuditLogsForAtLeastYears();
  }
}
