/*
 * Holds the map configuration: which provider serves maps and which serves lookups, their server
 * URLs and credentials, a default location and the distance units. Three factories differ only in
 * where the values come from. getDefault uses fixed starting values, fromAdto copies an API
 * transfer object, and of takes every value as an argument. The nested user type binds the generic
 * JsonUserType to this class. equals compares the two objects field by field.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;

import java.io.Serializable;
import java.util.Objects;

public class MapSettings implements Serializable
{
    private static final long serialVersionUID = -9054179552806238825L;
    
    /**
     * Adds nothing but passing MapSettings.class to the JsonUserType constructor.
     */
    public static class MapSettingsUserType extends JsonUserType<MapSettings>
    {
        public MapSettingsUserType()
        {
            super(MapSettings.class);
        }
    }
    
    /**
     * Each provider carries two flags, maps and lookup. OPEN_STREET_MAP has only maps set,
     * NOMINATIM and NONE have only lookup set, and GOOGLE, ARCGIS and GEOPORTAIL have both set.
     */
    public enum MapProvider
    {
        GOOGLE(true, true),
        OPEN_STREET_MAP(true, false),
        NOMINATIM(false, true),
        NONE(false, true),
        ARCGIS(true, true),
        GEOPORTAIL(true, true),;
        
        public final boolean maps;
        public final boolean lookup;

        private MapProvider(boolean maps, boolean lookup)
        {
            this.maps = maps;
            this.lookup = lookup;
        }
    }

    public boolean                   useMaps;
    public MapProvider               mapProvider;
    public MapProvider               mapLookupProvider;
    @JsonRedact
    public String                    mapsApiKey;
    public String                    osmTileServerUrl;
    public String                    geoportailTileServerUrl;
    public String                    arcGisServerUrl;
    public String                    arcGisTileServerUrl;
    public String                    arcGisAuthUrl;
    public String                    arcGisClientId;
    @JsonRedact
    public String                    arcGisClientSecret;
    public String                    nominatimServerUrl;
    @JsonRedact
    public String                    nominatimApiKey;
    public GeoLocationAdto           mapDefaultLocation;
    public DistanceUnits             distanceUnits;

    /**
     * Strings start as the empty string rather than null, and equals treats the two as different.
     * So a default object never equals one built with null URLs or keys. Only the Geoportail tile
     * URL is preset, as a template with {z}, {x} and {y} placeholders. mapDefaultLocation stays
     * null.
     */
    public static MapSettings getDefault()
    {
        MapSettings settings = new MapSettings();
        settings.useMaps = false;
        settings.mapProvider = MapProvider.GOOGLE;
        settings.mapLookupProvider = MapProvider.GOOGLE;
        settings.mapsApiKey = "";
        settings.osmTileServerUrl = "";
        settings.geoportailTileServerUrl = "https://vectortiles-mobiliteit.geoportail.lu/styles/topomap/{z}/{x}/{y}.png";
        settings.arcGisServerUrl = "";
        settings.arcGisTileServerUrl = "";
        settings.arcGisAuthUrl = "";
        settings.arcGisClientId = "";
        settings.arcGisClientSecret = "";
        settings.nominatimServerUrl = "";
        settings.nominatimApiKey = "";
        settings.mapDefaultLocation = null;
        settings.distanceUnits = DistanceUnits.METRIC;
        return settings;
    }
    
    /**
     * The adto's googleMapsAPIKey field lands in mapsApiKey, and every other field keeps its name.
     * A null adto throws NullPointerException at the first read. mapDefaultLocation refers to the
     * same object as the adto's, not a copy.
     */
    public static MapSettings fromAdto(MapSettingsAdto adto)
    {
        MapSettings settings = new MapSettings();
        settings.useMaps = adto.useMaps;
        settings.mapProvider = adto.mapProvider;
        settings.mapLookupProvider = adto.mapLookupProvider;
        settings.mapsApiKey = adto.googleMapsAPIKey;
        settings.osmTileServerUrl = adto.osmTileServerUrl;
        settings.arcGisServerUrl = adto.arcGisServerUrl;
        settings.arcGisTileServerUrl = adto.arcGisTileServerUrl;
        settings.arcGisAuthUrl = adto.arcGisAuthUrl;
        settings.arcGisClientId = adto.arcGisClientId;
        settings.arcGisClientSecret = adto.arcGisClientSecret;
        settings.nominatimServerUrl = adto.nominatimServerUrl;
        settings.nominatimApiKey = adto.nominatimApiKey;
        settings.mapDefaultLocation = adto.mapDefaultLocation;
        settings.distanceUnits = adto.distanceUnits;
        settings.geoportailTileServerUrl = adto.geoportailTileServerUrl;
        return settings;
    }

    /**
     * useMaps is a Boolean unboxed into a boolean field, so passing null throws
     * NullPointerException. Every other argument, null included, is stored as given.
     */
    public static MapSettings of(Boolean useMaps, MapProvider mapProvider, MapProvider mapLookupProvider, String googleMapsApiKey,
            String osmTileServerUrl, String arcGisServerUrl, String arcGisTileServerUrl, String arcGisAuthUrl, String arcGisClientId,
            String arcGisClientSecret, String nominatimServerUrl, String nominatimApiKey, GeoLocationAdto defaultLocation, DistanceUnits distanceUnits, String geoportailTileServerUrl)
    {
        MapSettings settings = new MapSettings();
        settings.useMaps = useMaps;
        settings.mapProvider = mapProvider;
        settings.mapLookupProvider = mapLookupProvider;
        settings.mapsApiKey = googleMapsApiKey;
        settings.osmTileServerUrl = osmTileServerUrl;
        settings.arcGisServerUrl = arcGisServerUrl;
        settings.arcGisTileServerUrl = arcGisTileServerUrl;
        settings.arcGisAuthUrl = arcGisAuthUrl;
        settings.arcGisClientId = arcGisClientId;
        settings.arcGisClientSecret = arcGisClientSecret;
        settings.nominatimServerUrl = nominatimServerUrl;
        settings.nominatimApiKey = nominatimApiKey;
        settings.mapDefaultLocation = defaultLocation;
        settings.distanceUnits = distanceUnits;
        settings.geoportailTileServerUrl = geoportailTileServerUrl;
        return settings;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        MapSettings settingsObj = (MapSettings) obj;
        // All fifteen fields must match. useMaps, both providers and distanceUnits are compared
        // with ==. The strings and the location use Objects.equals, where two nulls match but null
        // and the empty string do not.
        return (settingsObj.useMaps == this.useMaps && settingsObj.mapProvider == this.mapProvider
                && settingsObj.mapLookupProvider == this.mapLookupProvider && Objects.equals(settingsObj.mapsApiKey, this.mapsApiKey)
                && Objects.equals(settingsObj.osmTileServerUrl, this.osmTileServerUrl)
                && Objects.equals(settingsObj.arcGisServerUrl, this.arcGisServerUrl)
                && Objects.equals(settingsObj.arcGisTileServerUrl, this.arcGisTileServerUrl)
                && Objects.equals(settingsObj.arcGisAuthUrl, this.arcGisAuthUrl)
                && Objects.equals(settingsObj.arcGisClientId, this.arcGisClientId)
                && Objects.equals(settingsObj.arcGisClientSecret, this.arcGisClientSecret)
                && Objects.equals(settingsObj.nominatimServerUrl, this.nominatimServerUrl)
                && Objects.equals(settingsObj.nominatimApiKey, this.nominatimApiKey)
                && Objects.equals(settingsObj.mapDefaultLocation, this.mapDefaultLocation)
                && settingsObj.distanceUnits == this.distanceUnits
                && Objects.equals(settingsObj.geoportailTileServerUrl, this.geoportailTileServerUrl));
    }
}
