/*
 * Carries a warning's title and description as text already formatted through the server bundle of
 * the given Logic.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.Warning;

public class RemoteWarningMetadata
{
  String title;
  String description;

  protected RemoteWarningMetadata() {
    // For GSON
  }

  public RemoteWarningMetadata( Logic logic, Warning warning ) {
    // Formatting happens once, here, so later changes to the warning or bundle are not reflected
    // in this object.
    this.title = logic.getServerBundle().formatString( warning.getTitle() );
    this.description = logic.getServerBundle().formatString( warning.getDescription() );
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }
}
