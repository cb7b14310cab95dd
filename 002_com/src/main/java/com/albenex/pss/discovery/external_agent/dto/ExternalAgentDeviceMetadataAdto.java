/*
 * Assignment metadata for a device, holding an operator, a reassign flag and PSS file entries.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDeviceMetadataAdto {

  public DeviceOperatorMetadata operator;
  public Boolean reassign;
  public PssAssignMetadataAdto pss;
  
  public ExternalAgentDeviceMetadataAdto() { }

  /**
   * The boolean argument is boxed, so reassign is never null after this constructor.
   */
  public ExternalAgentDeviceMetadataAdto(DeviceOperatorMetadata operator, boolean reassign) {
    this.operator = operator;
    this.reassign = reassign;
  }

  /**
   * Copies only the argument's non-null operator and reassign onto this object and returns this,
   * leaving pss untouched; e.g. {A, true} merged with {null, false} gives {A, false}, and a null
   * argument throws.
   */
  public ExternalAgentDeviceMetadataAdto merge(ExternalAgentDeviceMetadataAdto metadata) {
    if(metadata.operator != null) {
      operator = metadata.operator; 
    }
    if(metadata.reassign != null) {
      reassign = metadata.reassign;
    }
    return this;
  }

}
