/*
 * Registers settings.par_group_key with a default built by DefaultValueEntry.newUuid, passed to
 * the SimpleUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddParGroupKey extends SimpleUpgrader {
    public AddParGroupKey() {
        super(DefaultValueSet.DefaultValueEntry.newUuid("settings", "par_group_key"));
    }
}
