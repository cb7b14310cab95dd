/*
 * Holds the operator name found in the metadata rows. Each useOperator call replaces the previous
 * value, and build copies it into a new EventMetadata, null if never set.
 */
package com.albenex.pss.manager.logic.download;

public class WatchguardEventMetadataBuilder {

  private String operator;
  
  public String getOperator() {
    return operator;
  }
  
  public WatchguardEventMetadataBuilder useOperator(String value) {
    this.operator = value;
    return this;
  }
  
  public EventMetadata build() {
    EventMetadata metadata = new EventMetadata();
    metadata.operator = operator;
    return metadata;
  }
  
}
