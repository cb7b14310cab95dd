/*
 * Converts a fixed set of enumeration columns to SmallInt. Both overrides read the same
 * ENUM_COLUMNS map: getNamesOfRestructuredTables names every table keyed in it, and
 * getAlteredColumnType returns SmallInt for each listed column of those tables. Any column not in
 * the map falls through to the base upgrader's answer. Adding or removing a table/column pair in
 * the static block is the only change needed to include or exclude a column, because neither
 * override lists names of its own.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.MultiList;

/**
 * Changes the type of the columns listed below, which hold enumerations, to
 * SmallInt.
 */
public class ResizeEnumerationsForHibernateUpdate
    extends AbstractUpgrader
{
    /**
     * Maps each table name to the names of its enumeration columns. It is filled once in the
     * static initialiser and only read afterwards, by the two overrides below.
     */
    private static final MultiList<String, String> ENUM_COLUMNS = new MultiList<>();
    /**
     * There are 88 add calls, sorted by table and then by column. A table with several entries,
     * such as custom_field with five columns, appears as one key with several column names.
     */
    static
    {
        // The first argument is the table name and the second is a column of that table; the
        // lookup in getAlteredColumnType is keyed by the first and checked against the second.
        ENUM_COLUMNS.add( "api_key", "role" );
        ENUM_COLUMNS.add( "attached_file", "attachment_type" );
        ENUM_COLUMNS.add( "audit_location", "type" );
        ENUM_COLUMNS.add( "audit_user", "user_type" );
        ENUM_COLUMNS.add( "backup_file", "backup_file_type" );
        ENUM_COLUMNS.add( "basestation", "basestation_type" );
        ENUM_COLUMNS.add( "battery_status_event", "bad_battery_id" );
        ENUM_COLUMNS.add( "certificate", "type" );
        ENUM_COLUMNS.add( "computer_analysis_job", "state" );
        ENUM_COLUMNS.add( "computer_analysis_job", "type" );
        ENUM_COLUMNS.add( "custom_field", "column_width" );
        ENUM_COLUMNS.add( "custom_field", "field_type" );
        ENUM_COLUMNS.add( "custom_field", "input_type" );
        ENUM_COLUMNS.add( "custom_field", "permission_group" );
        ENUM_COLUMNS.add( "custom_field", "purpose" );
        ENUM_COLUMNS.add( "dashboard_message", "type" );
        ENUM_COLUMNS.add( "device", "assignment_state" );
        ENUM_COLUMNS.add( "device", "connected_state" );
        ENUM_COLUMNS.add( "device", "deleted" );
        ENUM_COLUMNS.add( "device", "device_type" );
        ENUM_COLUMNS.add( "device", "pre_assign_assignment_mode" );
        ENUM_COLUMNS.add( "device_image", "image_type" );
        ENUM_COLUMNS.add( "device_profile", "family" );
        ENUM_COLUMNS.add( "dock_controller", "bas_state" );
        ENUM_COLUMNS.add( "dock_controller", "deleted" );
        ENUM_COLUMNS.add( "dock_controller", "mode" );
        ENUM_COLUMNS.add( "export_profile", "confidential_metadata" );
        ENUM_COLUMNS.add( "export_profile", "converted_footage" );
        ENUM_COLUMNS.add( "export_profile", "file_per_clip" );
        ENUM_COLUMNS.add( "export_profile", "metadata_level" );
        ENUM_COLUMNS.add( "export_profile", "ntsc_dvd" );
        ENUM_COLUMNS.add( "export_profile", "original_footage" );
        ENUM_COLUMNS.add( "export_profile", "overlay" );
        ENUM_COLUMNS.add( "export_profile", "title_pages" );
        ENUM_COLUMNS.add( "export_profile", "type" );
        ENUM_COLUMNS.add( "export_profile", "watermark" );
        ENUM_COLUMNS.add( "export_recording", "state" );
        ENUM_COLUMNS.add( "export_recording_video_file", "state" );
        ENUM_COLUMNS.add( "file_container", "type" );
        ENUM_COLUMNS.add( "file_space", "category" );
        ENUM_COLUMNS.add( "grid_worker", "export_hardware_acceleration" );
        ENUM_COLUMNS.add( "import_job", "state" );
        ENUM_COLUMNS.add( "import_media_file", "antivirus_result" );
        ENUM_COLUMNS.add( "import_media_file", "state" );
        ENUM_COLUMNS.add( "incident_saved_search", "permission_group" );
        ENUM_COLUMNS.add( "ivr_recording", "state" );
        ENUM_COLUMNS.add( "private_key", "type" );
        ENUM_COLUMNS.add( "pss_licence_record", "validity" );
        ENUM_COLUMNS.add( "pss_role", "role_type" );
        ENUM_COLUMNS.add( "pss_role", "state" );
        ENUM_COLUMNS.add( "pss_role", "two_factor_authentication_type" );
        ENUM_COLUMNS.add( "pss_user", "state" );
        ENUM_COLUMNS.add( "pss_user", "type" );
        ENUM_COLUMNS.add( "pss_user_wifi_networks", "key_type" );
        ENUM_COLUMNS.add( "pss_user_wifi_networks", "security" );
        ENUM_COLUMNS.add( "report_job", "status" );
        ENUM_COLUMNS.add( "report_job", "type" );
        ENUM_COLUMNS.add( "scheduled_report", "frequency_period" );
        ENUM_COLUMNS.add( "scheduled_report", "report_period_period" );
        ENUM_COLUMNS.add( "scheduled_report", "type" );
        // The settings table has the longest group here, eighteen columns from this line through
        // two_factor_authentication_type and vds_auto_fetch_footage, all converted within the one
        // restructure of settings.
        ENUM_COLUMNS.add( "settings", "auto_file_export_mode" );
        ENUM_COLUMNS.add( "settings", "backup_mode" );
        ENUM_COLUMNS.add( "settings", "dashboard_video_display_mode" );
        ENUM_COLUMNS.add( "settings", "dashboard_video_order_by_mode" );
        ENUM_COLUMNS.add( "settings", "default_device_assignment_mode" );
        ENUM_COLUMNS.add( "settings", "default_dvd_media" );
        ENUM_COLUMNS.add( "settings", "default_playback_quality" );
        ENUM_COLUMNS.add( "settings", "distance_units" );
        ENUM_COLUMNS.add( "settings", "download_protocol" );
        ENUM_COLUMNS.add( "settings", "map_lookup_provider" );
        ENUM_COLUMNS.add( "settings", "map_provider" );
        ENUM_COLUMNS.add( "settings", "rtsp_audio_codec" );
        ENUM_COLUMNS.add( "settings", "rtsp_auth_mode" );
        ENUM_COLUMNS.add( "settings", "rtsp_multi_device_mode" );
        ENUM_COLUMNS.add( "settings", "rtsp_video_codec" );
        ENUM_COLUMNS.add( "settings", "search_video_display_mode" );
        ENUM_COLUMNS.add( "settings", "search_video_order_by_mode" );
        ENUM_COLUMNS.add( "settings", "two_factor_authentication_type" );
        ENUM_COLUMNS.add( "settings", "vds_auto_fetch_footage" );
        ENUM_COLUMNS.add( "silo", "state" );
        ENUM_COLUMNS.add( "temporary_access_url", "type" );
        ENUM_COLUMNS.add( "theme_resource", "resource_type" );
        ENUM_COLUMNS.add( "user_ble_profile", "type" );
        ENUM_COLUMNS.add( "vds_site_account", "auto_fetch_footage_mode" );
        ENUM_COLUMNS.add( "vds_site_account", "state" );
        ENUM_COLUMNS.add( "vehicle_network_profile", "wireless_radio_type" );
        ENUM_COLUMNS.add( "wifi_profile_network", "key_type" );
        ENUM_COLUMNS.add( "wifi_profile_network", "security" );
    }

    /**
     * Decides each column's new type by table and column name. For example, export_profile with
     * watermark is listed, so SmallInt is returned; export_profile with a column that is not
     * listed falls through to the base upgrader.
     */
    @Override
    public AlteredColumnType getAlteredColumnType( Table currentTable, Column currentColumn )
    {
        // The map is looked up by the current table's name, and the column is then searched for
        // among that table's listed column names.
        if ( ENUM_COLUMNS.get( currentTable.getName() ).contains( currentColumn.getName() ) )
        {
            return new AlteredColumnType.SmallInt( currentTable, currentColumn );
        }
        return super.getAlteredColumnType( currentTable, currentColumn );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        // Converts the map's key set into an array of table names, so that every table with at
        // least one listed column is restructured.
        return super.namesOfRestructuredTables( ENUM_COLUMNS.keySet().toArray( String[]::new ) );
    }

}
