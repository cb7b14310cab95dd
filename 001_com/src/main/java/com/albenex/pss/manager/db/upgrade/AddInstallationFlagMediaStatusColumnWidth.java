/*
 * Registers installation_flags.change_status_media_field_col_width, whose default comes from
 * D._false() rather than a plain Java false as in the similar flag upgraders.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagMediaStatusColumnWidth extends SimpleUpgrader {

    public AddInstallationFlagMediaStatusColumnWidth() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "change_status_media_field_col_width", D._false())
        );
    }
}
