/*
 * Adds default_owner_username to settings with a quoted text default, then writes that same value
 * into every existing settings row as a post-upgrade operation.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddDefaultOwnerUsernameToSettings extends SimpleUpgrader {
  public AddDefaultOwnerUsernameToSettings() {
    super(new DefaultValueEntry("settings", "default_owner_username", "'Default Operator'"));
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // With no where clause, the update touches all settings rows, and it is added before the
    // superclass's post-upgrade steps.
    sql.addExecute("update settings set default_owner_username = 'Default Operator'");
    super.doPostUpgradeOperations(sql);
  }
}
