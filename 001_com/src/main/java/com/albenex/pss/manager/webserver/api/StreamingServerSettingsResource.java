/*
 * Lets clients read, import, clear, export and self-generate the streaming server configuration
 * kept in the manager settings. Every write goes through the settings update lock: the new
 * settings copy is changed, then committed through settingsLogic with the caller's audit session.
 * Export and stream-to-sites both build a configuration through
 * generateLocalStreamingServerConfiguration, which needs a usable public address and mints a fresh
 * API key. Export sends that configuration as a JSON download, while stream-to-sites stores it.
 * The POST handlers answer by re-reading the stored configuration through
 * getStreamingServerConfig.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.logic.device.DevagentConfigurationHolder;
import com.albenex.pss.manager.logic.device.WirelessSettingsWriter;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * API resource for handling working with the streaming server configuration.
 */
@PssPermissionRequired(PssPermission.STREAMING_SERVER_VIEW)
public class StreamingServerSettingsResource extends PssSubResource {
    /**
     * Constructor.
     *
     * @param resourceContext PSS web API resource context
     */
    public StreamingServerSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    /**
     * Returns the local streaming server configuration that may have been imported from a file.
     *
     * @return Current streaming server configuration
     */
    @GET
    @PssPermissionRequired({PssPermission.STREAMING_SERVER_VIEW, PssPermission.WIFI_PROFILES_VIEW})
    public DevagentConfigurationSettingsAdto getStreamingServerConfig() {
        // The GET is open to holders of the view permissions, so the response carries a read-only
        // flag telling callers without edit permission that they cannot change it.
        boolean readOnly = !hasPermission(PssPermission.STREAMING_SERVER_EDIT);
        // The DTO is built from the settings through SettingsResource.withLocked, together with
        // whether the export feature is licensed, so the client knows if export is available.
        return SettingsResource.withLocked(this,
                s -> new DevagentConfigurationSettingsAdto(s, readOnly, PssOptionalFeature.hasStreamingServerExport()));
    }

    /**
     * Removes the current streaming server configuration.
     */
    @DELETE
    @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
    public void deleteStreamingServerConfig() {
        // try-with-resources releases the lock even when updateSettings throws; edits to getNew()
        // take effect only through updateSettings.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            // Storing null is how the configuration is cleared.
            set.setStreamingServerConfig(null);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
    }

    /**
     * Updates the streaming server configuration based on the one provided.
     *
     * @param config Streaming server configuration
     * @return Resulting stored streaming server configuration
     */
    @POST
    @Path("/import")
    @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
    public DevagentConfigurationSettingsAdto updateStreamingServerConfig(DevagentConfigurationAdto config) {
        // && binds tighter than ||, so a body is refused only when it is null or hostname, apiKey
        // and apiSecret are all empty; a body with just a hostname is accepted, and port and
        // basestationId are never checked.
        if (config == null || StringUtil.isEmpty(config.hostname) && StringUtil.isEmpty(config.apiKey)
                && StringUtil.isEmpty(config.apiSecret)) {
            throw new PssWebApplicationException("errorStreamingServerConfigImport");
        }

        saveStreamingServerConfig(config);
        // Re-reading after the save returns the stored state with the current read-only and export
        // flags, not the request body.
        return getStreamingServerConfig();
    }

    /**
     * Downloads the current local streaming server configuration as file.
     *
     * @return Streaming server configuration file
     */
    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
    public Response downloadStreamingServerConfig() {
        // The licence check runs before generation, so an unlicensed request never creates an API
        // key.
        if (!PssOptionalFeature.hasStreamingServerExport()) {
            throw new PssWebApplicationException(
                    Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.STREAMING_SERVER_EXPORT);
        }

        // Each export mints a new streaming server API key, so repeated downloads produce
        // different credentials.
        DevagentConfigurationHolder configHolder = generateLocalStreamingServerConfiguration();

        String json = MetadataGsonBuilder
                .createPrettyWebApiGson(false)
                .toJson(convertToAdto(configHolder.config));
        // SimpleDateFormat is not thread-safe, hence a new instance per request; the time comes
        // first and the date is day-month-year, in the server's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        String fileName = "streaming-server-" + dateFormat.format(date) + ".json";
        // The download is recorded under the export audit template.
        return createFileDownloadResponse(json, fileName, AuditTemplateType.STREAMING_SERVER_CONFIG_EXPORT);
    }

    /**
     * Configures a basestation as stream to site server.
     *
     * @return Resulting stored streaming server configuration
     */
    @POST
    @Path("/stream-to-sites")
    @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
    public DevagentConfigurationSettingsAdto configureStreamToSite() {
        DevagentConfigurationHolder configHolder = generateLocalStreamingServerConfiguration();
        // The generated configuration is stored directly, skipping the empty-field check that
        // imports go through.
        saveStreamingServerConfig(convertToAdto(configHolder.config));
        return getStreamingServerConfig();
    }

    /**
     * Generates devagent configuration for streaming server.
     */
    private DevagentConfigurationHolder generateLocalStreamingServerConfiguration() {
        WebServerConfig webServerConfig = getLogic().getSettings().vdsSettings().getWebServerConfig();

        PublicAddressConfig publicAddressConfig = webServerConfig.getDevicePublicAddress();
        // A missing public address becomes an empty host, which the check below rejects.
        String webserverPublicHost = publicAddressConfig == null ? "" : publicAddressConfig.parse().host;

        // An empty host or the literal local names would give devices an address they cannot
        // reach, so export fails here.
        if (StringUtil.isEmpty(webserverPublicHost) || StringUtil.areEqual(webserverPublicHost, "localhost")
                || StringUtil.areEqual(webserverPublicHost, "127.0.0.1")) {
            throw new PssWebApplicationException("errorStreamingServerExportNoPublicAddress");
        }

        // The key is created only after the address check, so a rejected request leaves no key
        // behind.
        ApiKey apiKey = getLogic().deviceLogic().createStreamingServerApiKey();

        // Builds the devagent configuration from the manager's own network settings without a key,
        // then attaches the newly created key.
        DevagentConfigurationHolder configHolder = WirelessSettingsWriter.getDevAgentConfigWithoutApiKey(
                DeviceConfigUtil.devAgentNetworkToConfig(getLogic()),
                false);

        configHolder.config.setApiKey(DeviceConfigUtil.apiKeyToConfig(apiKey));
        return configHolder;
    }

    /**
     * Saves the streaming server configuration.
     */
    private void saveStreamingServerConfig(DevagentConfigurationAdto streamingConfig) {
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            set.setStreamingServerConfig(streamingConfig);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
    }

    /**
     * Converts logic objects into transfer objects.
     */
    private static DevagentConfigurationAdto convertToAdto(DevagentConfiguration config) {
        // Only these six fields are copied; the server host becomes the hostname.
        DevagentConfigurationAdto adto = new DevagentConfigurationAdto();
        adto.hostname = config.getServerHost();
        adto.port = config.getServerPort();
        adto.basestationId = config.getBasestationId();
        adto.useSsl = config.getUseSsl();
        adto.apiKey = config.getApiKey();
        adto.apiSecret = config.getApiSecret();
        return adto;
    }
}
