/*
 * Registers redaction_project.last_accessed_timestamp with a null default as the single
 * SimpleUpgrader entry, with no upgrade hooks overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLastAccessedTimestampToRedactionProject extends SimpleUpgrader {
    public AddLastAccessedTimestampToRedactionProject() {
        super(new DefaultValueSet.DefaultValueEntry("redaction_project", "last_accessed_timestamp", null));
    }
}
