/*
 * A fixed VDS_SITE_SECRET warning whose title and description are UiBundle keys without arguments,
 * paired with constant suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link Warning} for problems with the site secret used when connecting to the server.
 * 
 */

public class VdsSiteSecretWarning extends AbstractWarning implements SystemWarning {

  private static final long serialVersionUID = -5620319657780594230L;

  public VdsSiteSecretWarning() {
    super(WarningCode.VDS_SITE_SECRET);
  }

  @Override
  public MessageFormatArgs getTitle() {
    return Key.VdsSiteSecretWarningTitle.noArgs();
  }

  @Override
  public MessageFormatArgs getDescription() {
    return Key.VdsSiteSecretWarningDescription.noArgs();
  }

  @Override
  public List<String> getSuggestions() {
    // Three suggestions in the order they are shown: first check the secret, then connectivity,
    // then restart.
    return list("Check the site secret is configured on the server for this site.", "Check there is network connectivity to the server.",
        "Restart the service to try again.");
  }

}
