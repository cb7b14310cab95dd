/*
 * Gives settings.par_group_key_encrypted the default text '' through a single entry passed to the
 * SimpleUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddParGroupKeyEncrypted extends SimpleUpgrader {
    public AddParGroupKeyEncrypted() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "par_group_key_encrypted", "''"));
    }
}
