/*
 * Adds a replication configuration to the configuration table, with a null default, and a hash
 * column that starts as a text value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCvmReplicationConfiguration extends SimpleUpgrader {
  public AddCvmReplicationConfiguration() {
    // Text defaults such as the hash include their SQL quotes in the Java string, unlike the null
    // default before it.
    super(
      new DefaultValueEntry("configuration", "cvm_replication_configuration", null),
      new DefaultValueEntry("configuration", "cvm_replication_configuration_hash", "''"));
  }
}
