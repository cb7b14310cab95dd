/*
 * Audio/video capabilities a device reports, with value equality so two reports can be compared.
 * supportsBurninField answers whether a named overlay field appears in the timecode track list.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

public class PssAvCapabilitiesAdto {

  @Schema(description = "Flag indicating whether device supports recording a secondary low bitrate video stream eg. for use in mobile app playback")
  public boolean dualRecordLowBitrate;
  
  @Schema(description = "List of timecode / metadata overlay track elements the device supports rendering",
          examples = {"bat_pct_level", "operator", "short_id", "fieldLocations", "longSerial"})
  public String[] timecodeTrack;
  
  /**
   * Builds the hash in the usual 31-multiplier style, so element order changes the result,
   * matching the order-sensitive Arrays.equals check in equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false. With true and a null
    // track array, the result is 31 * 1 + 1231 = 1262.
    result = prime * result + (dualRecordLowBitrate ? 1231 : 1237);
    
    // A null array adds nothing, so it hashes like an empty one. That stays consistent with
    // equals, which treats them as unequal.
    if (timecodeTrack != null) {
      for (String track : timecodeTrack) {
        result = prime * result + track.hashCode();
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
    
    PssAvCapabilitiesAdto other = (PssAvCapabilitiesAdto) obj;
    
    if (this.dualRecordLowBitrate != other.dualRecordLowBitrate)
      return false;
    
    // Arrays.equals is true when both arrays are null, or when both have the same elements in the
    // same order.
    if (!Arrays.equals(this.timecodeTrack, other.timecodeTrack))
      return false;
    
    return true;
  }

  /**
   * Exact, case-sensitive match against the reported names. Returns false when no track list was
   * reported.
   */
  public boolean supportsBurninField(String fieldName) {
    return (timecodeTrack != null) && Arrays.asList(timecodeTrack).contains(fieldName);
  }
  
}
