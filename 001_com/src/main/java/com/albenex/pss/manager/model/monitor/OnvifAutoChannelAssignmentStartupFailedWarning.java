/*
 * A fixed warning with code ONVIF_AUTO_CHANNEL_STARTUP_FAILED. Its title and description are
 * UiBundle keys rendered with no arguments, and it has no suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

public class OnvifAutoChannelAssignmentStartupFailedWarning extends AbstractWarning {

  private static final long serialVersionUID = 3280485241013312653L;

  public OnvifAutoChannelAssignmentStartupFailedWarning() {
    super(Warning.WarningCode.ONVIF_AUTO_CHANNEL_STARTUP_FAILED);
  }

  /**
   * The hash and equals use only the warning code, which the constructor always fixes. Any two
   * instances are therefore equal and hash alike, so a hash-based set holds at most one.
   */
  @Override
  public int hashCode() {
    return ObjectUtil.hashCode(getWarningCode());
  }

  @Override
  public boolean equals(Object object) {
    return (object instanceof OnvifAutoChannelAssignmentStartupFailedWarning)
        && ObjectUtil.areEqual(((OnvifAutoChannelAssignmentStartupFailedWarning) object).getWarningCode(), getWarningCode());
  }

  @Override
  public MessageFormatArgs getTitle() {
    return Key.OnvifAutoChannelAssignmentStartupFailedWarningTitle.noArgs();
  }

  @Override
  public MessageFormatArgs getDescription() {
    return Key.OnvifAutoChannelAssignmentStartupFailedWarningDescription.noArgs();
  }

  @Override
  public List<String> getSuggestions() {
    // Null rather than an empty list, so readers of suggestions must check for null.
    return null;
  }

}
