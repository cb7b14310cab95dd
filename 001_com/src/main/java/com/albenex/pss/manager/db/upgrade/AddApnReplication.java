/*
 * Adds configuration.apns_hash with the literal '' as its default, with its quotes written inside
 * the Java string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddApnReplication extends SimpleUpgrader {

    public AddApnReplication() {
        super(
                new DefaultValueSet.DefaultValueEntry("configuration", "apns_hash", "''")
        );
    }
}
