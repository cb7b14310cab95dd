/*
 * Registers device columns iccid, imei1 and imei2, each with its default given as the quoted
 * literal text '' rather than null, unlike the null defaults of the other device upgraders.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIccidAndImeiToDevice extends SimpleUpgrader {

    public AddIccidAndImeiToDevice() {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "iccid", "''"),
                new DefaultValueSet.DefaultValueEntry("device", "imei1", "''"),
                new DefaultValueSet.DefaultValueEntry("device", "imei2", "''")
        );
    }
}
