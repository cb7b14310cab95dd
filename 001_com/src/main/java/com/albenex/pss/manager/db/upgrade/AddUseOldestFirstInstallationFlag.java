/*
 * Registers with SimpleUpgrader the installation_flags column moved_download_oldest_first, with
 * the Java boolean false as its default rather than SQL text.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUseOldestFirstInstallationFlag extends SimpleUpgrader {

    public AddUseOldestFirstInstallationFlag() {
        super(
            new DefaultValueSet.DefaultValueEntry("installation_flags", "moved_download_oldest_first", false)
        );
    }
}
