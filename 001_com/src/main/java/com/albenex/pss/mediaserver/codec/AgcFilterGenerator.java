/*
 * Returns the audio gain-control filter string for a given maximum gain, or a non-empty override
 * string unchanged; getDefault builds one without an override.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.util.StringUtil;

public class AgcFilterGenerator {
  
  private final String override;

  public AgcFilterGenerator(String override) {
    this.override = override;    
  }
  
  public String generate(double maxGain) {    
    if (StringUtil.isNotEmpty(override)) {
      return override;
    }    
    return String.format("dynaudnorm=f=10:m=%s", maxGain);
  }
  
  public static AgcFilterGenerator getDefault() {
    return new AgcFilterGenerator(null);
  }
  
}
