/*
 * Reports language_pack as the one table whose constraints change, using the no-argument
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class RemoveLocaleHelpFileUniqueKeyConstraint extends SimpleUpgrader {

    public RemoveLocaleHelpFileUniqueKeyConstraint() {
        super();
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
	return namesOfReconstrainedTables("language_pack");
    }

}
