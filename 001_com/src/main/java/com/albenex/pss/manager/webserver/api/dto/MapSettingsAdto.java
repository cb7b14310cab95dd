/*
 * Flattens the map part of the settings into public fields for the web API. It hands the settings
 * and the read-only flag to the base class first, then copies each MapSettings field across,
 * renaming only the Google key.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DistanceUnits;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

/**
 * Copies the map settings, including the provider keys. A stored client secret goes out only as the
 * "-(noChange)-" marker, and an empty one as "".
 */
public class MapSettingsAdto extends BaseSettingsAdto {
  public boolean useMaps;
  public MapSettings.MapProvider mapProvider;
  public MapSettings.MapProvider mapLookupProvider;
  public String googleMapsAPIKey;

  public String osmTileServerUrl;
  public String geoportailTileServerUrl;

  public String arcGisServerUrl;
  public String arcGisTileServerUrl;
  public String arcGisAuthUrl;
  public String arcGisClientId;
  public String arcGisClientSecret;

  public String nominatimServerUrl;
  public String nominatimApiKey;

  public GeoLocationAdto mapDefaultLocation;
  public DistanceUnits distanceUnits;

  /**
   * settings.getMapSettings() must not return null, or the first field read throws
   * NullPointerException.
   */
  public MapSettingsAdto(final Settings settings, boolean readOnly) {
    super(settings, readOnly);
    MapSettings mapSettings = settings.getMapSettings();
    useMaps = mapSettings.useMaps;
    mapProvider = mapSettings.mapProvider;
    mapLookupProvider = mapSettings.mapLookupProvider;
    // The model field mapsApiKey is sent under the name googleMapsAPIKey; other keys, such as
    // nominatimApiKey, go out as stored.
    googleMapsAPIKey = mapSettings.mapsApiKey;
    nominatimApiKey = mapSettings.nominatimApiKey;
    nominatimServerUrl = mapSettings.nominatimServerUrl;
    osmTileServerUrl = mapSettings.osmTileServerUrl;
    geoportailTileServerUrl = mapSettings.geoportailTileServerUrl;
    arcGisServerUrl = mapSettings.arcGisServerUrl;
    arcGisTileServerUrl = mapSettings.arcGisTileServerUrl;
    arcGisAuthUrl = mapSettings.arcGisAuthUrl;
    arcGisClientId = mapSettings.arcGisClientId;
    arcGisClientSecret = StringUtil.isEmpty(mapSettings.arcGisClientSecret) ? "" : "-(noChange)-";

    // Assigns the model's location object itself, not a copy, so both share it.
    mapDefaultLocation = mapSettings.mapDefaultLocation;
    distanceUnits = mapSettings.distanceUnits;
  }
}
