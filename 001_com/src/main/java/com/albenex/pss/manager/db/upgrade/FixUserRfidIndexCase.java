/*
 * Upgrade step that rebuilds the pss_user_rfid_id indexes only on SQL Server and otherwise keeps
 * the base upgrader's default answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;

public class FixUserRfidIndexCase extends AbstractUpgrader {
@Override
public String[] getNamesOfReindexedTables() {
  if (DatabaseType.get() == DatabaseType.SQLSERVER) {
    return super.namesOfReindexedTables("pss_user_rfid_id");
  } else {
    return super.getNamesOfReindexedTables();
  }
}
}
