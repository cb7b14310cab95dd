/*
 * Wraps a list of APN entries in a configuration element whose hash the superclass derives from
 * this object's JSON form.
 */
package com.albenex.pss.manager.metadata;

import java.util.List;

public class ApnConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
  private List<ApnMetadata> apns;

  public ApnConfigurationMetadata(List<ApnMetadata> apns) {
    this.apns = apns;
  }

  protected ApnConfigurationMetadata() {
  }

  public List<ApnMetadata> getApns() {
    return apns;
  }
}
