/*
 * Folds fifteen map-related settings columns into one JSON column, map_settings. The pre-upgrade
 * query reads those columns into a MapSettings object and is added ahead of the superclass's
 * pre-upgrade operations. During restructuring the rename hook returns null for them, and
 * map_settings first gets the JSON of an empty MapSettings. The post-upgrade update then replaces
 * it with the JSON of the values read.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DistanceUnits;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Combine all map settings into one.
 */
public class AddMapSettings extends AbstractUpgrader {
    /**
     * Shared by the column default and the post-upgrade value, so both are written in the same
     * JSON shape.
     */
    private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();
    /**
     * Filled by the pre-upgrade query and read by doPostUpgradeOperations; with several settings
     * rows the last one wins, and with none it stays null.
     */
    private MapSettings newMapSettings;

    /**
     * Same fifteen names, in the same order, as the columns selected in doPreUpgradeOperations.
     */
    private static final String[] DROPPED_MAP_COLUMNS = new String[]{
            "use_maps", "map_provider", "map_lookup_provider", "maps_api_key", "osm_tile_server_url", "arc_gis_server_url",
            "arc_gis_tile_server_url", "arc_gis_auth_url", "arc_gis_client_id", "arc_gis_client_secret",
            "nominatim_server_url", "nominatim_api_key", "map_default_lat", "map_default_lng",
            "distance_units"
    };

    private static final String SETTINGS_TABLE_NAME = "settings";

    @Override
    public final void doPreUpgradeOperations(Sql sql) throws SQLException {
        sql.addQuery("select use_maps, map_provider, map_lookup_provider, maps_api_key, "
                + "osm_tile_server_url, arc_gis_server_url, arc_gis_tile_server_url, arc_gis_auth_url, "
                + "arc_gis_client_id, arc_gis_client_secret, nominatim_server_url, nominatim_api_key, "
                + "map_default_lat, map_default_lng, distance_units from settings", rs -> {
            while (rs.next()) {
                newMapSettings = new MapSettings();
                newMapSettings.useMaps = rs.getBoolean(1);
                // Enum columns hold ordinals: 0 maps to the first MapProvider constant, and a
                // stored number outside the constant range throws ArrayIndexOutOfBoundsException.
                newMapSettings.mapProvider = MapSettings.MapProvider.values()[rs.getInt(2)];
                newMapSettings.mapLookupProvider = MapSettings.MapProvider.values()[rs.getInt(3)];
                newMapSettings.mapsApiKey = rs.getString(4);
                newMapSettings.osmTileServerUrl = rs.getString(5);
                newMapSettings.arcGisServerUrl = rs.getString(6);
                newMapSettings.arcGisTileServerUrl = rs.getString(7);
                newMapSettings.arcGisAuthUrl = rs.getString(8);
                newMapSettings.arcGisClientId = rs.getString(9);
                newMapSettings.arcGisClientSecret = rs.getString(10);
                newMapSettings.nominatimServerUrl = rs.getString(11);
                newMapSettings.nominatimApiKey = rs.getString(12);
                // Latitude and longitude come from columns 13 and 14; a SQL null reads as 0.0
                // through getDouble.
                newMapSettings.mapDefaultLocation = new GeoLocationAdto(rs.getDouble(13), rs.getDouble(14));
                newMapSettings.distanceUnits = DistanceUnits.values()[rs.getInt(15)];
                // The geoportail tile server URL has no source column and is set to the same fixed
                // value for every row read.
                newMapSettings.geoportailTileServerUrl = "https://vectortiles-mobiliteit.geoportail.lu/styles/topomap/{z}/{x}/{y}.png";
            }
        });
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(SETTINGS_TABLE_NAME);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        if (column.namesMatch(table, SETTINGS_TABLE_NAME, "map_settings")) {
            // Default is the JSON of a freshly constructed MapSettings, quoted through
            // SqlUtil.sqlString, and the post-upgrade update replaces it.
            return SqlUtil.sqlString(GSON.toJson(new MapSettings()));
        } else {
            return super.getNewColumnDefault(table, column);
        }
    }

    @Override
    public final void doPostUpgradeOperations(Sql sql) throws SQLException {
        PreparedStatement stmt = sql.addPreparedExecute("update settings set map_settings = ?");
        stmt.setString(1, GSON.toJson(newMapSettings));

        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        for (String droppedColumn : DROPPED_MAP_COLUMNS) {
            if (column.namesMatch(table, SETTINGS_TABLE_NAME, droppedColumn)) {
                // Returns null instead of the superclass's answer for each listed settings column;
                // other columns and tables fall through to super.
                return null;
            }
        }
        return super.getRenamedColumnName(table, column);
    }
}
