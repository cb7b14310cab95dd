/*
 * Sets up three defaults: an entry from DefaultValueEntry.newUuid for settings.agency_id, a false
 * vds_replicate_agency_id, and the literal '' for configuration.agency_id. After the upgrade,
 * settings.agency_id is then overwritten.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddAgencyId extends SimpleUpgrader {

    public AddAgencyId() {
        super(
                DefaultValueSet.DefaultValueEntry.newUuid("settings", "agency_id"),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_agency_id", D.boolValue(false)),
                new DefaultValueSet.DefaultValueEntry("configuration", "agency_id", "''")
        );
    }

    /**
     * Runs after the base post-upgrade steps. With no WHERE clause, every settings row takes the
     * local base station's uuid, or NULL if no row matches.
     */
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addExecute(
                "UPDATE settings SET agency_id = (SELECT CAST(uuid as " + D.uuid() + ") FROM basestation WHERE is_local" + D.isTrue() +")"
        );
    }

}
