/*
 * Adds file_container.checksum_type with the CRC32 ordinal of
 * FileContainer.ObjectStorageChecksumType as its default. The stored number therefore depends on
 * that enum's declaration order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddChecksumTypeToFileContainer extends SimpleUpgrader {

    public AddChecksumTypeToFileContainer() {
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "file_container", "checksum_type",
                        FileContainer.ObjectStorageChecksumType.CRC32.ordinal()
                )
        );
    }
}
