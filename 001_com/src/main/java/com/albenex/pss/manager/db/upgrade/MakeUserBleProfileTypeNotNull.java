/*
 * Upgrade step that asks the base upgrader to rebuild the constraints of the user_ble_profile
 * table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class MakeUserBleProfileTypeNotNull extends AbstractUpgrader {
@Override
public String[] getNamesOfReconstrainedTables() {
  return namesOfReconstrainedTables("user_ble_profile");
}
}
