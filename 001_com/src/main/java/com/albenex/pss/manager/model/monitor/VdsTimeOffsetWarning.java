package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link Warning} for when it is detected that the difference between the site's time and the servers time exceeds a set limit.
 * 
 */

public class VdsTimeOffsetWarning extends AbstractWarning implements SystemWarning {

  private static final long serialVersionUID = -8038946724618164993L;

  public VdsTimeOffsetWarning() {
    // Every instance has the same fixed code. Equality comes from the parent class, which is not
    // overridden here.
    super(WarningCode.TIME_SYNC_OFFSET);
  }

  @Override
  public MessageFormatArgs getTitle() {
    return Key.VdsTimeOffsetWarningTitle.noArgs();
  }

  @Override
  public MessageFormatArgs getDescription() {
    return Key.VdsTimeOffsetWarningDescription.noArgs();
  }

  @Override
  public List<String> getSuggestions() {
    // The only suggestion points to the clock sync setting, which is not localised.
    return list("Ensure that the Synchronise Clocks setting is on in the Auto Fetch screen.");
  }

}
