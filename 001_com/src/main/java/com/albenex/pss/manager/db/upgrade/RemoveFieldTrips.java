/*
 * Lists device_field_trip_random_id and device_field_trip as the objects removed by this upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class RemoveFieldTrips extends AbstractUpgrader {

    @Override
    public String[] getNamesOfRemovedObjects() {
	return namesOfRemovedObjects("device_field_trip_random_id", "device_field_trip");
    }

}
