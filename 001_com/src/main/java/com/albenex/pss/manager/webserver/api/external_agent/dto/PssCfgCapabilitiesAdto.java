/*
 * Configuration capabilities a device reports as a string array, with value equality over that
 * array. The public supports methods each check for one fixed name through the shared private
 * lookup.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

public class PssCfgCapabilitiesAdto {

  // N.B. Could in theory contain an unknown string if device firmware supports capabilities webapp does not know about.

  @Schema(description = "List of configuration options device supports", examples = {"timezone", "perNetworkAgent", "perNetworkWss"})
  public String[] caps;
  
  /**
   * Starts at 1 and folds in each name with multiplier 31, so a null or empty array hashes to 1,
   * and reordering the same names changes the hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
        
    if (caps != null) {
      for (String cap : caps) {
        result = prime * result + cap.hashCode();
      }
    }
    
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    
    if (getClass() != obj.getClass())
      return false;
    
    PssCfgCapabilitiesAdto other = (PssCfgCapabilitiesAdto) obj;
        
    // Order-sensitive, so the same capabilities listed in a different order make two instances
    // unequal.
    if (!Arrays.equals(this.caps, other.caps))
      return false;
    
    return true;
  }
  
  /**
   * Returns false when caps is null. Otherwise the match is exact and case-sensitive.
   */
  private boolean supports(String cap) {
    return (caps != null) && Arrays.asList(caps).contains(cap);
  }
  
  public boolean supportsTimezoneCfg() {
    return supports("timezone");
  }
  
  public boolean supportsPerNetworkAgent() {
    return supports("perNetworkAgent");
  }
  
  public boolean supportsPerNetworkWss() {
    return supports("perNetworkWss");
  }
  
}
