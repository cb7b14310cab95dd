package com.albenex.pss.manager.metadata;

/**
 * A role configuration may be read from a metadata file as part of replication from the central server to a recorder.
 * We reconcile roles on the basis of either the central role id or the role's UUID.
 */
public enum RoleMetadataReconciliationMode
{
    /**
     * CENTRAL_ID also copies the central id into the metadata and back onto the entity; UUID
     * leaves it at 0.
     */
    CENTRAL_ID, UUID
}
