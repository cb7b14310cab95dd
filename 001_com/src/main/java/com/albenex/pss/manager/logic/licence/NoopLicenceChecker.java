/*
 * Upgrade permission checker that always allows the schema upgrade, returning true without looking
 * at the connection or the current schema.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.hibernate.UpgradePermissionChecker;
import com.albenex.pss.manager.schema.Schema;

import java.sql.Connection;

/**
 * Doesn't perform any actual checks.
 */
public class NoopLicenceChecker implements UpgradePermissionChecker {
    @Override
    public boolean checkIfUpgradeAllowed(Connection connection, Schema currentDatabaseSchema) {
        return true;
    }
}
