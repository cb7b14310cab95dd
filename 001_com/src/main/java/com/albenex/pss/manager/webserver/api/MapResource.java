/*
 * Sub-resource for web map settings and ArcGIS lookups. GET and PUT read and store the map
 * settings, hiding edit controls from callers without the edit permission. The suggestion, address
 * candidate and token endpoints are asynchronous: each suspends the request and resumes it exactly
 * once, either with the result from MapsLogic's callback, with a 503 error when the lookup fails,
 * or with 400 straight away when ArcGIS is not set up.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.webserver.api.dto.ArcGisAddressCandidatesAdto;
import com.albenex.pss.manager.webserver.api.dto.ArcGisSuggestionsAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.MAPS_SETTINGS_VIEW)
public class MapResource extends PssSubResource
{
    public MapResource(PssResourceContext resourceContext)
    {
        super(resourceContext);
    }
    
    @GET
    public MapSettingsAdto getMapConfig()
    {
        // The second argument is true for callers without MAPS_SETTINGS_EDIT, marking the returned
        // settings as read-only for them.
        return new MapSettingsAdto(getLogic().getSettings().get(), !hasPermission(PssPermission.MAPS_SETTINGS_EDIT));
    }

    @PUT
    @PssPermissionRequired(PssPermission.MAPS_SETTINGS_EDIT)
    public MapSettingsAdto saveMapConfig(MapSettingsAdto adto)
    {
        if (StringUtil.isNotEmpty(adto.osmTileServerUrl))
        {
            // The tile server URL is URL-decoded and every "$" is removed before it is stored.
            adto.osmTileServerUrl = StringUtil.urlDecode(adto.osmTileServerUrl).replace("$", "");
        }

        // The "-(noChange)-" marker keeps the stored client secret.
        if ("-(noChange)-".equals(adto.arcGisClientSecret))
        {
            adto.arcGisClientSecret = getLogic().getSettings().get().getMapSettings().arcGisClientSecret;
        }

        // Built after the secret substitution so the stored settings never hold the marker.
        MapSettings newSettings = MapSettings.fromAdto(adto);

        SettingsResource.updateSettings(this, adto, settings -> settings.updateWebMapSettings(newSettings));

        // Returns the settings as stored, read back through getMapConfig.
        return getMapConfig();
    }
    
    @GET
    @Path("suggest")
    public void fetchSuggestions(@Suspended final AsyncResponse asyncResponse, @QueryParam("q") String q)
    {
        MapSettings s = getLogic().getSettings().get().getMapSettings();
        
        // Suggestions need maps enabled and ArcGIS as the lookup provider; otherwise the request
        // resumes with 400 at once.
        if (s.useMaps && s.mapLookupProvider== MapSettings.MapProvider.ARCGIS)
        {
            MapsLogic mapsLogic = getLogic().mapsLogic();
            // The listener resumes the suspended response from MapsLogic's callback, with the
            // suggestions or a 503 error.
            mapsLogic.getArcGisSuggestions(q, new MapsLogic.SuggestionsListener() {
                @Override
                public void onSuggestions(ArcGisSuggestionsAdto suggestions)
                {
                    asyncResponse.resume(suggestions);
                }

                @Override
                public void onFailed()
                {
                    asyncResponse.resume(new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "errorFetchingSuggestions_ArcGis_ServiceUnavailable"));
                }
            });
        }
        else
        {
            asyncResponse.resume(badRequest("ArcGIS is not configured"));
        }
    }
    
    @GET
    @Path("findAddressCandidates")
    public void findAddressCandidates(@Suspended final AsyncResponse asyncResponse, @QueryParam("q") String q, @QueryParam("magicKey") String magicKey)
    {
        MapSettings s = getLogic().getSettings().get().getMapSettings();
        
        if (s.useMaps && s.mapLookupProvider == MapSettings.MapProvider.ARCGIS)
        {
            MapsLogic mapsLogic = getLogic().mapsLogic();
            // Same flow as fetchSuggestions; the magicKey from a previous suggestion is passed
            // through with the query.
            mapsLogic.getArcGisAddressCandidates(q, magicKey, new MapsLogic.AddressCandidatesListener() {
                @Override
                public void onAddressCandidates(ArcGisAddressCandidatesAdto addressCandidates)
                {
                    asyncResponse.resume(addressCandidates);
                }
                @Override
                public void onFailed()
                {
                    asyncResponse.resume(new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "errorFindingCandidates_ArcGis_ServiceUnavailable"));
                }
            });
        }
        else
        {
            asyncResponse.resume(badRequest("ArcGIS is not configured"));
        }
    }
    
    @GET
    @Path("fetchArcGisAccessToken")
    public void fetchArcGisAccessToken(@Suspended AsyncResponse asyncResponse)
    {
        MapsLogic mapsLogic = getLogic().mapsLogic();
        
        if (!mapsLogic.isArcGisAuthConfigured())
        {
            asyncResponse.resume(badRequest("ArcGIS authentication has not been configured"));
            // The return prevents a second resume on the same response.
            return;
        }
        
        mapsLogic.getOrGenerateArcGisToken(token ->
        {
            // A null token means generation failed and is answered with 503.
            asyncResponse.resume(token != null ? token :
                new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "errorGenerateAccessToken_ArcGis_ServiceUnavailable"));
        });
    }
}
