/*
 * Gives temporary_access_url.password a null default, passing that one entry to SimpleUpgrader and
 * overriding nothing else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTemporaryAccessUrlPassword extends SimpleUpgrader {

    public AddTemporaryAccessUrlPassword() {
        super(new DefaultValueSet.DefaultValueEntry("temporary_access_url", "password", null));
    }
}
