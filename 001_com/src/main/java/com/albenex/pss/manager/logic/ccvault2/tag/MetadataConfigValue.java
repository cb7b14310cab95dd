/*
 * One value of a metadata property; retentionType accepts either upper- or lower-case names.
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

public class MetadataConfigValue {
  public String id;
  public String displayName;
  public Long retentionPeriodMs;
  public RetentionType retentionType;
  public Boolean availForUser;
}
