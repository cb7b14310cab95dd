/*
 * Adds custom_field.always_show and takes its default from D._false(), not from the Java boolean
 * false that several other upgraders here pass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldAlwaysShow extends SimpleUpgrader {

    public AddCustomFieldAlwaysShow() {
        super(
                new DefaultValueSet.DefaultValueEntry("custom_field", "always_show", D._false())
        );
    }
}
