/*
 * Registers import_media_file.referenced_source_path with a null default as the only
 * SimpleUpgrader entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMediaReferencedSourcePath extends SimpleUpgrader {

    public AddMediaReferencedSourcePath() {
        super(new DefaultValueSet.DefaultValueEntry("import_media_file", "referenced_source_path", null));
    }
}
