/*
 * Adds two parallel sets of six vehicle_network_profile columns, one set per IP camera, with
 * identical defaults for camera 1 and camera 2: enabled from D._false(), the quoted literal '' for
 * address, password and stream URI, 'admin' as username and 554 as stream port.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIpCameraConfigurationToVehicleNetworkProfile extends SimpleUpgrader {
    /**
     * Shared table name for all twelve entries, so every column is registered against the same
     * table.
     */
    private static final String VEHICLE_NETWORK_PROFILE_TABLE = "vehicle_network_profile";

    public AddIpCameraConfigurationToVehicleNetworkProfile() {
        // Entries are listed camera by camera in the same field order, six per camera; text
        // defaults are quoted literals, while the port default is a long.
        super(
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera1_enabled", D._false()),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera1_ip_address", "''"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera1_username", "'admin'"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera1_password", "''"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera1_stream_port", 554L),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera1_stream_uri", "''"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera2_enabled", D._false()),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera2_ip_address", "''"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera2_username", "'admin'"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera2_password", "''"),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera2_stream_port", 554L),
                new DefaultValueSet.DefaultValueEntry(VEHICLE_NETWORK_PROFILE_TABLE, "ip_camera2_stream_uri", "''")
        );
    }
}
