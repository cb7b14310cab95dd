/*
 * Its single override lists pss_user as the one table for the AbstractUpgrader base to reindex.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddUniqueAuthenticationIdIndex extends AbstractUpgrader {

    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("pss_user");
    }
}
