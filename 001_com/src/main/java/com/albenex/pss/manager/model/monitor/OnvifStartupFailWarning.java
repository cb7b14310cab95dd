/*
 * A warning with code ONVIF_STARTUP_FAILED whose title and description messages are supplied by
 * the caller and never change after construction.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

public class OnvifStartupFailWarning extends AbstractWarning {

  private static final long serialVersionUID = -8059589439486480014L;

  private final MessageFormatArgs title;

  private final MessageFormatArgs description;

  public OnvifStartupFailWarning(MessageFormatArgs title, MessageFormatArgs description) {
    super(Warning.WarningCode.ONVIF_STARTUP_FAILED);
    this.title = title;
    this.description = description;
  }

  /**
   * Only the warning code is hashed and compared, and it is always ONVIF_STARTUP_FAILED. Two
   * instances with different titles or descriptions still count as the same warning.
   */
  @Override
  public int hashCode() {
    return ObjectUtil.hashCode(getWarningCode());
  }

  @Override
  public boolean equals(Object object) {
    return (object instanceof OnvifStartupFailWarning) && ObjectUtil.areEqual(((OnvifStartupFailWarning) object).getWarningCode(), getWarningCode());
  }

  @Override
  public MessageFormatArgs getTitle() {
    return title;
  }

  @Override
  public MessageFormatArgs getDescription() {
    return description;
  }

  @Override
  public List<String> getSuggestions() {
    // No suggestions are offered, and null is returned in place of a list.
    return null;
  }

}
