package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link Warning} for when it is detected an older version of the site configuration is being replicated to the server.
 * 
 */

public class VdsSiteCompatibilityWarning extends AbstractWarning implements SystemWarning {

  private static final long serialVersionUID = -5393256783780788652L;

  public VdsSiteCompatibilityWarning() {
    // Every instance has the same fixed code. Equality comes from the parent class, which is not
    // overridden here.
    super(WarningCode.VDS_SITE_COMPATIBILITY);
  }

  @Override
  public MessageFormatArgs getTitle() {
    return Key.VdsSiteCompatibilityWarningTitle.noArgs();
  }

  @Override
  public MessageFormatArgs getDescription() {
    return Key.VdsSiteCompatibilityWarningDescription.noArgs();
  }

  @Override
  public List<String> getSuggestions() {
    // Fixed English suggestions: either upgrade the sites or stop configuration replication.
    return list("Ensure all sites are upgraded to the latest version.", "Disable configuration replication.");
  }
}
