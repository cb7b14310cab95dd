/*
 * Twelve named upgrade stages; Upgrader.setCurrentChain takes one of them together with a current
 * flag.
 */
package com.albenex.pss.manager.schema;

public enum UpgraderChain {
    PRE_UPGRADE,
    RENAMED_COLUMN,
    NEW_COLUMN,
    ALTERED_COLUMN_TYPE,
    POST_UPGRADE,
    ADDED_OBJECTS,
    REMOVED_OBJECTS,
    RESTRUCTURED_TABLES,
    RECONSTRAINED_TABLES,
    REINDEXED_TABLES,
    REPERMISSIONED_OBJECTS,
    REPOPULATED_TABLES;
}
