/*
 * A fixed SITE_CONGESTION warning with keyed title and description without arguments, plus two
 * constant suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Warning} for when uploads held at the site are not being transferred to the server.
 * 
 */

public class VdsSiteCongestionWarning extends AbstractWarning implements SystemWarning {

  private static final long serialVersionUID = -8796372967682945781L;

  public VdsSiteCongestionWarning() {
    super(WarningCode.SITE_CONGESTION);
  }

  @Override
  public MessageFormatArgs getTitle() {
    return Key.VdsSiteCongestionWarningTitle.noArgs();
  }

  @Override
  public MessageFormatArgs getDescription() {
    return Key.VdsSiteCongestionWarningDescription.noArgs();
  }

  @Override
  public List<String> getSuggestions() {
    // Capacity 2 matches the two entries added below. A new list is built on each call, so
    // changing the returned list does not affect later calls.
    List<String> suggestions = new ArrayList<>(2);
    suggestions.add("Check the connection to the site.");
    suggestions.add("Delete unnecessary uploads.");
    return suggestions;
  }

}
