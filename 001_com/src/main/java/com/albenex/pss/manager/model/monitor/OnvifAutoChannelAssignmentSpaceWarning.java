/*
 * A fixed warning with code ONVIF_BLOCKS_FULL_ERROR. Its title and description come from UiBundle
 * keys with no arguments, and it offers no suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

public class OnvifAutoChannelAssignmentSpaceWarning extends AbstractWarning {

  private static final long serialVersionUID = -2364616197206980755L;

  public OnvifAutoChannelAssignmentSpaceWarning() {
    super(Warning.WarningCode.ONVIF_BLOCKS_FULL_ERROR);
  }

  /**
   * Equality and hashing depend only on the warning code, and the constructor always sets the same
   * code. So every instance counts as the same warning, and a hash-based set keeps at most one.
   */
  @Override
  public int hashCode() {
    return ObjectUtil.hashCode(getWarningCode());
  }

  @Override
  public boolean equals(Object object) {
    return (object instanceof OnvifAutoChannelAssignmentSpaceWarning)
        && ObjectUtil.areEqual(((OnvifAutoChannelAssignmentSpaceWarning) object).getWarningCode(), getWarningCode());
  }

  @Override
  public MessageFormatArgs getTitle() {
    return Key.OnvifAutoChannelAssignmentSpaceWarningTitle.noArgs();
  }

  @Override
  public MessageFormatArgs getDescription() {
    return Key.OnvifAutoChannelAssignmentSpaceWarningDescription.noArgs();
  }

  @Override
  public List<String> getSuggestions() {
    // Returns null, not an empty list, so callers must handle a null suggestion list.
    return null;
  }

}
