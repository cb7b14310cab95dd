/*
 * LCD capabilities given as a list of supported dimension strings such as "120x25", with value
 * equality over that list.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

public class PssLcdCapabilities {

  @Schema(description = "List of dimensions the device can render on its LCD", examples = {"120x25"})
  public List<String> supportedDimensions;

  @Override
  public boolean equals(Object o) {
    // The pattern-matching instanceof returns false for null and accepts subclasses. List equality
    // is order-sensitive.
    if (o instanceof PssLcdCapabilities that) {

      return Objects.equals(supportedDimensions, that.supportedDimensions);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(supportedDimensions);
  }

  @Override
  public String toString() {
    // The list is rendered through StringUtil.cList rather than the list's own toString.
    return "PssLcdCapabilities{" + "supportedDimensions=" + StringUtil.cList(supportedDimensions) + '}';
  }
}
