/*
 * Upgrade step that only reports redaction_project and redaction_project_render as added objects,
 * through the base helper.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddRedactionProjectTables extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return super.namesOfAddedObjects("redaction_project", "redaction_project_render");
    }
}
