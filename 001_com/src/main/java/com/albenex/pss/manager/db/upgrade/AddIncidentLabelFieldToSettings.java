/*
 * Spans two tables in one upgrader: settings.incident_label_field defaults to null and
 * installation_flags.initialised_incident_label_field defaults to false, both passed in a single
 * constructor call.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentLabelFieldToSettings extends SimpleUpgrader {

    public AddIncidentLabelFieldToSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "incident_label_field", null),
                new DefaultValueSet.DefaultValueEntry("installation_flags", "initialised_incident_label_field", false)
        );
    }
}
