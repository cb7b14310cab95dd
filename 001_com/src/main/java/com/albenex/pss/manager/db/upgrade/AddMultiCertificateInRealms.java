/*
 * Registers installation_flags.added_multi_certificate_in_realms with a default of false as its
 * single entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMultiCertificateInRealms extends SimpleUpgrader {
    public AddMultiCertificateInRealms() {
        super(
                new DefaultValueSet.DefaultValueEntry("installation_flags", "added_multi_certificate_in_realms", false)
        );
    }
}
