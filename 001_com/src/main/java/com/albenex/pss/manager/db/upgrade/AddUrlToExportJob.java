/*
 * Registers with SimpleUpgrader a default for export_job.url, passed as the quoted SQL literal
 * text '' rather than as a Java value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUrlToExportJob extends SimpleUpgrader {

    public AddUrlToExportJob() {
        super(
            new DefaultValueSet.DefaultValueEntry("export_job", "url", "''")
        );
    }
}
