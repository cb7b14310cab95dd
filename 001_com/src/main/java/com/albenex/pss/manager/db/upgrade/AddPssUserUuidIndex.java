/*
 * Upgrade step that only reports the pss_user table as reindexed to the AbstractUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddPssUserUuidIndex extends AbstractUpgrader {
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("pss_user");
    }
}
