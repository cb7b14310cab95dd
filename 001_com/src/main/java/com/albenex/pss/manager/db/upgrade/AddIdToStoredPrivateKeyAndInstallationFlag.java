/*
 * Adds private_key.key_id, whose default comes from D.newUuid(), and
 * installation_flags.encrypt_file_space_encryption_keys, whose default comes from
 * D.boolValue(false), both in one SimpleUpgrader constructor call.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIdToStoredPrivateKeyAndInstallationFlag extends SimpleUpgrader {

    public AddIdToStoredPrivateKeyAndInstallationFlag() {
        super(
                new DefaultValueSet.DefaultValueEntry("private_key", "key_id", D.newUuid()),
                new DefaultValueSet.DefaultValueEntry("installation_flags", "encrypt_file_space_encryption_keys", D.boolValue(false))
        );
    }
}
