/*
 * Registers language_pack.attached_file_id with a null default and reports language_pack as
 * reconstrained, the only two things this class supplies.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLocaleHelpFile extends SimpleUpgrader {

    public AddLocaleHelpFile() {
        super(new DefaultValueSet.DefaultValueEntry("language_pack", "attached_file_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("language_pack");
    }

}
