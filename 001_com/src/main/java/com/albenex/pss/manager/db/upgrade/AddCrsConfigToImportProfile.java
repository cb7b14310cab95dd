/*
 * Adds auth_key and secret columns to import_profile, both defaulting to null, with no further
 * upgrade steps.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCrsConfigToImportProfile extends SimpleUpgrader {

    public AddCrsConfigToImportProfile() {
        super(
                new DefaultValueSet.DefaultValueEntry("import_profile", "auth_key", null),
                new DefaultValueSet.DefaultValueEntry("import_profile", "secret", null)
        );
    }
}
