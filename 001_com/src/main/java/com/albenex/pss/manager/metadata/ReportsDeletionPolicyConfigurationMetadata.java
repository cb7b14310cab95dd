/*
 * JAXB-mapped holder of one int, the minimum age for automatic report deletion, exposed as a
 * public field.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportsDeletionPolicyConfigurationMetadata
    extends AutoHashingConfigurationMetadataElement
{
  /**
   * A primitive int, so an element missing from the XML leaves it at 0.
   */
  @XmlElement
  public int reportsAutoDeleteMinAge;

  protected ReportsDeletionPolicyConfigurationMetadata() {
    // For JAXB
  }

  public ReportsDeletionPolicyConfigurationMetadata( int reportsAutoDeleteMinAge ) {
    this.reportsAutoDeleteMinAge = reportsAutoDeleteMinAge;
  }
}
