/*
 * Marks only the audit_log_translation table as reindexed; it changes no columns and runs no SQL
 * of its own.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class UpdateAuditLogTranslationIndex
    extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfReindexedTables()
    {
        return namesOfReindexedTables( "audit_log_translation" );
    }
}
