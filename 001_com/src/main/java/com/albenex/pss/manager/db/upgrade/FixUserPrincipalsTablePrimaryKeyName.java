/*
 * Upgrade step that asks the base upgrader to rebuild the constraints of the pss_user_principals
 * table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class FixUserPrincipalsTablePrimaryKeyName extends AbstractUpgrader {
@Override
public String[] getNamesOfReconstrainedTables() {
  return namesOfReconstrainedTables("pss_user_principals");
}
}
