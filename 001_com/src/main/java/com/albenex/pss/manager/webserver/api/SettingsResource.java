/*
 * Exposes the administrative settings REST tree under /settings. Most subpaths are sub-resource
 * locators that hand each request to a dedicated resource object. Backups, exports, deletion
 * policy, sharing policy, site manager, auto-fetch, configuration replication and preview features
 * are read and written here directly. Their GET handlers build a transfer object from the current
 * Settings and pass along whether the caller lacks the matching edit permission. All PUT handlers
 * except deletion policy apply their fields through updateSettings, which locks the settings,
 * checks the client's settingsVersion, runs the change and submits it with the audit session;
 * every PUT then answers with its matching GET. Two JSONP endpoints marked ApiAuthType.NONE_WEB
 * give the login page its strings and variables.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.DeletionPolicyAdtoValidator;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.AutoFetchSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.BackupSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ConfigurationReplicationSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicyChangeCountAdto;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.PreviewFeaturesAdto;
import com.albenex.pss.manager.webserver.api.dto.RealmSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.SharingPolicySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.SiteManagerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.GsonBuilder;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.stereotype.Controller;

/**
 * Sub-resource for all of the settings
 */
@Controller
@Path("/settings")
public class SettingsResource extends PssRootResource {

    /**
     * Shared logger; in this class it records only deletion-policy validation failures, just
     * before they are turned into a 400 response.
     */
    private static final Log LOG = Log.makeLog();
    /**
     * Supplies the resources that are obtained as instances rather than constructed from the
     * request context: usb-transfer, rfid, portal and analytics settings.
     */
    private final DependencyResolver dependencyResolver;

    /**
     * Receives the resolver through the constructor and keeps it for the resolver-based locator
     * methods near the end of the class.
     */
    public SettingsResource(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    @Path("/password-complexity")
    public PasswordComplexitySettingsResource getPasswordComplexitySettingsResource() {
        return new PasswordComplexitySettingsResource(getResourceContext());
    }

    @Path("/bandwidth-rules")
    public BandwidthRulesResource getBandwidthRulesSettingsResource() {
        return new BandwidthRulesResource(getResourceContext());
    }

    @Path("/deviceProfiles")
    public DeviceProfilesResource getDeviceProfilesResource() {
        return new DeviceProfilesResource(getResourceContext());
    }

    @Path("/time-zones")
    public TimeZoneResource getTimeZoneResource() {
        return new TimeZoneResource(getResourceContext());
    }

    @Path("/wifi-profiles")
    public WifiProfilesResource getWifiProfilesResource() {
        return new WifiProfilesResource(getResourceContext());
    }

    @Path("/vehicle-network-profiles")
    public VehicleNetworkProfilesResource getVehicleNetworkProfilesResource() {
        return new VehicleNetworkProfilesResource(getResourceContext());
    }

    @Path("/apns")
    public ApnsResource getApnsResource() {
        return new ApnsResource(getResourceContext());
    }

    @Path("/device-images")
    public DeviceImagesResource getDeviceImagesResource() {
        return new DeviceImagesResource(getResourceContext());
    }

    @Path("/access-control-keys")
    public AccessControlKeysResource getAccessControlKeysResource() {
        return new AccessControlKeysResource(getResourceContext());
    }

    @Path("/filespaces")
    public FileSpacesResource getFileSpacesConfig() {
        return new FileSpacesResource(getResourceContext());
    }

    @Path("/video-list")
    public VideoListSettingsResource getVideoListSettingsResource() {
        return new VideoListSettingsResource(getResourceContext());
    }

    @Path("/advanced-settings-file")
    public AdvancedSettingsFileResource getAdvancedSettingsFileResource() {
        return new AdvancedSettingsFileResource(getResourceContext());
    }

    @Path("/system-time-zone")
    public SystemTimeZoneResource getSystemTimeZoneResource() {
        return new SystemTimeZoneResource(getResourceContext());
    }

    @Path("/map")
    public MapResource getMapSettingsResource() {
        return new MapResource(getResourceContext());
    }

    @Path("/thumbnail")
    public ThumbnailSettingsResource getThumbnailSettingsResource() {
        return new ThumbnailSettingsResource(getResourceContext());
    }

    @Path("/incident-ui")
    public IncidentUiSettingsResource getIncidentUiSettingsResource() {
        return new IncidentUiSettingsResource(getResourceContext());
    }

    @Path("/tvm")
    public TvmSettingsResource getTvmSettingsResource() {
        return new TvmSettingsResource(getResourceContext());
    }

    @Path("/devices")
    public DeviceSettingsResource getDeviceSettingsResource() {
        return new DeviceSettingsResource(getResourceContext());
    }

    @Path("/dock-controller")
    public DockControllerSettingsResource getDockControllerSettingsResource() {
        return new DockControllerSettingsResource(getResourceContext());
    }


    /**
     * Both /certificates/vmca and the shorter /certificates resolve to the same resource type, so
     * either path reaches the same handlers.
     */
    @Path("/certificates/vmca")
    public FootageSigningCertificatesResource getCertificatesResource() {
        return new FootageSigningCertificatesResource(getResourceContext());
    }

    /**
     * JAX-RS prefers templates with more literal characters, so /certificates/vma,
     * /certificates/server-trust-anchor, /certificates/client-trust-anchor and
     * /certificates/trustedtimestamp match their own locators first. Only the remaining requests
     * under /certificates reach this one.
     */
    @Path("/certificates")
    public FootageSigningCertificatesResource getCertificatesOldResource() {
        return new FootageSigningCertificatesResource(getResourceContext());
    }

    @Path("/certificates/vma")
    public VmaCertificatesResource getVmaCertificatesResource() {
        return new VmaCertificatesResource(getResourceContext());
    }

    @Path("/certificates/server-trust-anchor")
    public ServerTrustAnchorsResource getServerTrustAnchorsResource() {
        return new ServerTrustAnchorsResource(getResourceContext());
    }

    @Path("/certificates/client-trust-anchor")
    public ClientTrustAnchorsResource getClientTrustAnchorsResource() {
        return new ClientTrustAnchorsResource(getResourceContext());
    }

    @Path("/client-server-certificate-security")
    public VmaConfigurationResource getVmaConfigurationResource() {
        return new VmaConfigurationResource(getResourceContext());
    }


    /**
     * Gets the web UI string bundle for the login page.
     *
     * @return the appropriate settings
     */
    @GET
    @Path("login-strings")
    @HideInWadl
    @Hidden
    @Produces("application/javascript")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public JsonPObject getLoginBundle() {
        // Wraps only the login keys of the default UI bundle in a JSONP object under the name
        // strings. The endpoint needs no login, so there is no per-user bundle to draw on.
        return new JsonPObject("strings", getDefaultUiBundle().getLoginKeys());
    }

    /**
     * Get settings for use on the login page. These are retrieved un-authenticated; before the user has even logged in
     *
     * @return the appropriate settings
     */
    @GET
    @Path("login-variables")
    @HideInWadl
    @Hidden
    @Produces("application/javascript")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public JsonPObject loginSettings() {
        // Keys are added only when they apply. For example, hidePrivacyPolicy is set to true when
        // the default login privacy policy is turned off and is absent otherwise.
        HashMap<String, Object> loginVariables = new HashMap<>();
        Settings settings = getSettings();

        loginVariables.put("browserWhitelist", getLogic().getInitSettings().getBrowserWhitelist());
        if (!getLogic().getInitSettings().isShowLoginDefaultPrivacyPolicy()) {
            loginVariables.put("hidePrivacyPolicy", true);
        }

        // Realm data is optional. When no realm settings exist, authRealms, allRealmsHiddenMessage
        // and all OAuth2 login variables are left out.
        RealmsSettings realmSettings = settings.getRealmsSettings();

        if (realmSettings != null) {
            // Keeps enabled realms plus any VIDEO_MANAGER realm, even a disabled one, and converts
            // each into a summary object. The list is sorted by auth type in the enum's natural
            // order; the stream sort is stable, so realms of the same type keep their stored
            // order.
            List<RealmSettingsAdto> realmSummary =
                    realmSettings.realmsSettings.stream()
                            .filter(rs -> rs.enabled || rs.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER)
                            .map(rs -> new RealmSettingsAdto(rs, new HashMap<>(), true))
                            .sorted(Comparator.comparing(rs -> rs.authType))
                            .toList();
            // Each OAuth2 realm writes its own login variables into the same map. The forEach
            // lambda cannot throw checked exceptions, so any failure is caught as Throwable and
            // reported as a bare 500. One failing realm therefore aborts the whole response.
            realmSummary.stream()
                    .filter(rs -> rs.authType == RealmSettings.RealmAuthType.OAUTH2)
                    .forEach(rs -> {
                        try {
                            getLogic().oAuth2Logic().populateLoginVariables(rs.identifier, loginVariables);
                        } catch (Throwable e) {
                            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                        }
                    });
            // authRealms is left out, rather than sent as an empty list, when no realm passes the
            // filter.
            if (!realmSummary.isEmpty()) {
                loginVariables.put("authRealms", realmSummary);
            }
            // Sent whenever realm settings exist, whether or not any realm passed the filter.
            loginVariables.put("allRealmsHiddenMessage", realmSettings.allRealmsHiddenMessage);
        }

        WebServerConfig webServerConfig = settings.getWebServerConfig();

        webServerConfig.listenAddresses.stream().filter(la -> la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
                .findFirst().ifPresent(la -> loginVariables.put("certAuthListenAddress", la.getFormattedUrl(StringUtil.defaultIfEmpty(la.host, "127.0.0.1"))));
        // Likewise, the first public address with CLIENT_CERT_AUTH is published straight from its
        // url field. Either certificate key may appear without the other.
        webServerConfig.publicAddresses.stream().filter(pa -> pa.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
                .findFirst().ifPresent(pa -> loginVariables.put("certAuthPublicAddress", pa.url));

        // Reset and registration links appear only when several conditions all hold: the
        // notification and self-service optional features are both present, self-service settings
        // exist, and email appears configured and enabled. Each link also has its own flag, so
        // reset enabled with registration disabled yields only the three reset keys.
        if (PssOptionalFeature.hasNotification()) {
            if (PssOptionalFeature.hasSelfService()) {
                SelfServiceSettings selfServiceSettings = settings.getSelfServiceSettings();
                EmailProperties emailProperties = settings.getEmailProperties();
                if (selfServiceSettings != null && emailProperties.appearsToBeConfiguredAndEnabled()) {
                    if (selfServiceSettings.passwordResetEnabled) {
                        loginVariables.put("allowPasswordReset", true);
                        loginVariables.put("passwordResetLabel", selfServiceSettings.passwordResetLabel);
                        loginVariables.put("passwordResetLinkText", selfServiceSettings.passwordResetLinkText);
                    }
                    if (selfServiceSettings.registrationEnabled) {
                        loginVariables.put("allowRegistration", true);
                        loginVariables.put("registerLabel", selfServiceSettings.registerLabel);
                        loginVariables.put("registerLinkText", selfServiceSettings.registerLinkText);
                    }
                }
            }
        }

        // The whole map is serialised under the JSONP name loginVars.
        return new JsonPObject("loginVars", loginVariables);
    }

    @Path("web-login")
    public WebLoginSettingsResource getWebLoginSettings() {
        return new WebLoginSettingsResource(getResourceContext());
    }

    /**
     * Return database backup settings.
     */
    @GET
    @Path("backups")
    @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_VIEW)
    public BackupSettingsAdto getBackupsConfig() {
        // The second argument is true when the caller lacks BACKUPS_SETTINGS_EDIT, so a view-only
        // caller still receives the data together with that flag.
        return new BackupSettingsAdto(getSettings(), !hasPermission(PssPermission.BACKUPS_SETTINGS_EDIT));
    }

    /**
     * Update database backup settings.
     */
    @PUT
    @Path("backups")
    @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_EDIT)
    public BackupSettingsAdto saveBackupsConfig(BackupSettingsAdto adto) {
        // Validation runs before any settings lock is taken. A rejected request therefore never
        // reaches updateSettings, and its message becomes the 400 body.
        String validationFailure = validateBackupsConfig(adto);
        if (validationFailure != null) {
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(validationFailure).build());
        }

        // The lambda runs inside updateSettings against the locked new copy, and only after the
        // client's settingsVersion has matched the stored one.
        updateSettings(adto, settings -> settings.updateBackupsSettings(adto.backupEnabled, adto.backupRetainDays, adto.backupRetainHours));

        // Reads back through the GET handler so the response shows the settings as stored after
        // the update.
        return getBackupsConfig();
    }

    /**
     * Returns the error text, or null when valid. Retention days are range-checked only when
     * backups are enabled: enabled with 0 or 1000 days is rejected, while disabled with 0 days
     * passes. The hour count is not checked here.
     */
    private String validateBackupsConfig(BackupSettingsAdto adto) {
        if (adto.backupEnabled && (adto.backupRetainDays < 1 || adto.backupRetainDays > 999)) {
            return "backupRetainDays must not be outside the range 1-999";
        }
        return null;
    }

    @Path("/reports")
    public ReportSettingsResource getReportSettingsResource() {
        return new ReportSettingsResource(getResourceContext());
    }

    /**
     * Return exports settings.
     */
    @GET
    @Path("exports")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW)
    public ExportSettingsAdto getExportsConfig() {
        // Besides the settings and the read-only flag (true without
        // INCIDENT_EXPORTS_SETTINGS_EDIT), this adto also receives the logic object.
        return new ExportSettingsAdto(getSettings(),
                                      !hasPermission(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT), getLogic());
    }


    /**
     * Update exports settings.
     */
    @PUT
    @Path("exports")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public ExportSettingsAdto saveExportsConfig(ExportSettingsAdto adto) {
        // The incoming profile is used only for its id, which is looked up as the stored
        // ExportProfile. The read-only context is closed straight after that lookup, before any
        // settings lock is taken. A null reference is passed on as null.
        ExportProfile incidentAutoExportProfile;
        if (adto.incidentAutoExportProfile == null) {
            incidentAutoExportProfile = null;
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                incidentAutoExportProfile = ctxt.db.exportProfiles.getById(adto.incidentAutoExportProfile.id);
            }
        }
        // Only the DVD media, auto-export and hardware-acceleration arguments come from the
        // request. This endpoint passes null in every other position.
        updateSettings(adto, settings -> settings.updateExportSettings(null, null, null,
                adto.exportsDefaultDvdMedia, adto.exportsCanOverrideDvdMedia,
                adto.incidentAutoExportEnabled, incidentAutoExportProfile,
                adto.exportsHardwareAcceleration, null));
        return getExportsConfig();
    }

    @Path("/exports/auto-file")
    public AutoFileExportResource getAutoFile() {
        return new AutoFileExportResource(getResourceContext());
    }

    @Path("/auto-incident-creation")
    public AutoIncidentCreationResource getAutoIncidentCreation() {
        return new AutoIncidentCreationResource(getResourceContext());
    }

    @Path("playback-policy")
    public PlaybackPolicyResource getPlaybackPolicy() {
        return new PlaybackPolicyResource(getResourceContext());
    }

    @Path("mobile-app")
    public MobileAppSettingsResource getMobileAppSettings() {
        return new MobileAppSettingsResource(getResourceContext());
    }

    @Path("ai-redaction")
    public AiRedactionSettingsResource getAiRedactionSettings() {
        return new AiRedactionSettingsResource(getResourceContext());
    }

    @Path("user-import-tool")
    public UserImportSettingsResource getUserImportToolSettings() {
        return new UserImportSettingsResource(getResourceContext());
    }

    @Path("antivirus-policy")
    public AntivirusPolicySettingsResource getAntivirusPolicySettings() {
        return new AntivirusPolicySettingsResource(getResourceContext());
    }

    /**
     * Return deletion policies settings.
     */
    @GET
    @Path("deletion-policy")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_VIEW)
    public DeletionPolicySettingsAdto getDeletionPolicyConfig() {
        // A new DeletionPolicyLogic is built around the shared logic object on each call.
        DeletionPolicyLogic deletionLogic = new DeletionPolicyLogic(getLogic());

        // The custom-field check runs before the settings are read on the next step, so any change
        // it makes to them is reflected in the adto.
        deletionLogic.checkPolicyAndUpdateAgainstCustomFields();

        DeletionPolicySettingsAdto adto = new DeletionPolicySettingsAdto(getSettings(),
                                                                         !hasPermission(PssPermission.DELETION_POLICY_EDIT));

        // The logic class then fills the adto with data that depends on the current visit and
        // locale.
        deletionLogic.populateAdto(adto, getVisit(), getLocale());

        return adto;
    }

    /**
     * Update deletion policies settings.
     */
    @PUT
    @Path("deletion-policy")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_EDIT)
    public DeletionPolicySettingsAdto saveDeletionPolicyConfig(DeletionPolicySettingsAdto adto) {
        // Invalid input is rejected with a 400 before anything is applied. The update then goes
        // through DeletionPolicyLogic with the audit session instead of updateSettings, so no
        // settingsVersion check happens in this class.
        validateDeletionPolicyConfig(adto);
        DeletionPolicyLogic deletionLogic = new DeletionPolicyLogic(getLogic());

        deletionLogic.updateDeletionPolicy(adto, getAuditSession());

        return getDeletionPolicyConfig();
    }

    @POST
    @Path("deletion-policy-summary-download")
    @Produces("application/octet-stream")
    @Consumes("application/x-www-form-urlencoded")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_EDIT)
    public Response downloadDeletionPolicyConfigChanges(@FormParam("data") String config) {

        // The form field carries the proposed policy as JSON text, which Gson maps onto the adto.
        // It is then validated the same way as a PUT body.
        DeletionPolicySettingsAdto newConfig = new GsonBuilder().create().fromJson(config, DeletionPolicySettingsAdto.class);
        validateDeletionPolicyConfig(newConfig);

        // The current policy comes from the GET handler, which also runs the custom-field check
        // first. It is compared against the submitted policy to build the streamed download.
        DeletionPolicySettingsAdto oldConfig = getDeletionPolicyConfig();

        DeletionPolicyLogic deletionPolicyLogic = new DeletionPolicyLogic(getLogic());

        StreamingOutput output = deletionPolicyLogic.getStreamingOutputForDeletionPolicyConfigChanges(getClientBundle(), oldConfig, newConfig);

        // The file name ends with a 14-digit yyyyMMddHHmmss timestamp in the JVM's default time
        // zone and a .csv suffix. The download is audited as DELETION_POLICY_DOWNLOADED.
        return createFileDownloadResponse(output, "deletion_policy_change_summary_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(DateUtil.getNow()) + ".csv",
                                          AuditTemplateType.DELETION_POLICY_DOWNLOADED);
    }

    /**
     * Shares its Java name with the CSV download but differs in path, body type and result. Both
     * counts come from the same counting method, run first on the current policy and then on the
     * submitted one, so the client can compare how much media each would delete.
     */
    @POST
    @Path("deletion-policy-difference")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_EDIT)
    public DeletionPolicyChangeCountAdto downloadDeletionPolicyConfigChanges(DeletionPolicySettingsAdto newConfig) {
        validateDeletionPolicyConfig(newConfig);

        DeletionPolicySettingsAdto oldConfig = getDeletionPolicyConfig();

        DeletionPolicyChangeCountAdto deletionPolicyChangeCountAdto = new DeletionPolicyChangeCountAdto();

        DeletionPolicyLogic deletionPolicyLogic = new DeletionPolicyLogic(getLogic());

        deletionPolicyChangeCountAdto.previousCountOfMediaToBeDeleted = deletionPolicyLogic.countVideoFilesForDeletion(oldConfig);
        deletionPolicyChangeCountAdto.newCountOfMediaToBeDeleted = deletionPolicyLogic.countVideoFilesForDeletion(newConfig);
        
        return deletionPolicyChangeCountAdto;
    }

    /**
     * Shared by the PUT, summary and difference endpoints. The error found by the validator is
     * logged and returned as the 400 body.
     */
    private void validateDeletionPolicyConfig(DeletionPolicySettingsAdto adto) {
        Optional<String> error = new DeletionPolicyAdtoValidator().findErrorIn(adto);
        if (error.isPresent()) {
            LOG.error("Error in submitted adto for policy -> " + error.get());
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(error.get()).build());
        }
    }

    /**
     * Return incident sharing policies settings.
     */
    @GET
    @Path("sharing-policy")
    @PssPermissionRequired(PssPermission.SHARING_POLICY_VIEW)
    public SharingPolicySettingsAdto getSharingPolicyConfig() {
        // The read-only flag is true when the caller lacks SHARING_POLICY_EDIT.
        return new SharingPolicySettingsAdto(getSettings(), !hasPermission(PssPermission.SHARING_POLICY_EDIT));
    }

    /**
     * Update incident sharing policies settings.
     */
    @PUT
    @Path("sharing-policy")
    @PssPermissionRequired(PssPermission.SHARING_POLICY_EDIT)
    public SharingPolicySettingsAdto saveSharingPolicyConfig(SharingPolicySettingsAdto adto) {
        // The anonymous-link email, expiry and permissions are all changed within one locked
        // update. The requested permission groups are set on the settings' permission set, and the
        // bitmask it then yields is stored as the default anonymous-link permissions.
        updateSettings(adto, settings -> {
            settings.setDefaultAnonymousLinkEmail(adto.defaultAnonEmail);
            settings.setDefaultAnonymousLinkExpiryTime(adto.defaultAnonExpiryTime);

            CustomField.CustomFieldGroupPermissionSet customFieldGroupPermissionSet = settings.getCustomFieldGroupPermissionSet();
            customFieldGroupPermissionSet.setPermGroups(adto.defaultAnonPermissions);

            settings.setDefaultAnonymousLinkPermissions(customFieldGroupPermissionSet.getMask());
        });

        return getSharingPolicyConfig();
    }

    /**
     * Return incident site manager settings.
     */
    @GET
    @Path("site-manager")
    @PssPermissionRequired(PssPermission.SITE_MANAGER_SETTINGS_VIEW)
    public SiteManagerSettingsAdto getSiteManagerConfig() {
        // Besides the stored fields, the view carries the local base station's random id in hex
        // and whether fetching the site secret is useful; both are computed at read time.
        return new SiteManagerSettingsAdto(getSettings(), !hasPermission(PssPermission.SITE_MANAGER_SETTINGS_EDIT),
                Basestation.LOCAL.getRandomIdAsHex(), getLogic().isFetchSiteSecretUseful());
    }

    /**
     * Update incident site manager settings.
     */
    @PUT
    @Path("site-manager")
    @PssPermissionRequired(PssPermission.SITE_MANAGER_SETTINGS_EDIT)
    public SiteManagerSettingsAdto saveSiteManagerConfig(SiteManagerSettingsAdto adto) {
        // Rejected before locking. When connecting is off, none of the connection fields are
        // checked.
        returnBadRequestIfAnySettingsInvalid(adto);

        updateSettings(adto, settings -> {
            // The delete branch runs only when connecting is off and delete is requested, because
            // the validator rejects requests that ask for both. It clears the stored server
            // configuration and resets replication state. Every other combination stores the
            // connection fields instead.
            if (!adto.siteManagerConnectToServer && adto.siteManagerDeleteServerConfiguration) {
                settings.clearVdsConfiguration();
                getLogic().replicationLogic().resetConfigurationStateWithoutCentralBaseStationId();
            } else {
                // The site password is passed only when isPasswordUpdated accepts it; otherwise
                // null goes in its place.
                settings.updateVdsSiteSettings(adto.siteManagerConnectToServer, adto.siteManagerServerRmiHost,
                                               adto.siteManagerServerRmiPort, adto.siteManagerServerRmiUseSsl,
                                               adto.siteManagerSiteIdentifier,
                                               isPasswordUpdated(adto.siteManagerSitePassword) ? adto.siteManagerSitePassword : null,
                                               adto.siteManagerFetchSiteSecret);
            }
        });

        return getSiteManagerConfig();
    }

    /**
     * Checks run only when connecting is enabled, in this order: host, port, site identifier, then
     * the connect-and-delete conflict. The first failure becomes a 400 with its message. For
     * example, port 0 or 70000 fails the range check, while 1 and 65535 pass.
     */
    private void returnBadRequestIfAnySettingsInvalid(SiteManagerSettingsAdto adto) {
        if (adto.siteManagerConnectToServer) {
            if (StringUtil.isEmpty(adto.siteManagerServerRmiHost)) {
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Server address is required").build());
            }
            if (adto.siteManagerServerRmiPort < 1 || adto.siteManagerServerRmiPort > 65535) {
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Server port must be in the range 1-65535").build());
            }
            if (StringUtil.isEmpty(adto.siteManagerSiteIdentifier)) {
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Site identifier is required").build());
            }
            if (adto.siteManagerDeleteServerConfiguration) {
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Cannot simultaneously enable and delete server configuration").build());
            }
        }
    }

    /**
     * User sub-resource for RTSP-specific settings
     */
    @Path("/rtsp")
    public RtspSettingsResource getRtspSettings() {
        return new RtspSettingsResource(getResourceContext());
    }

    @Path("/locale")
    public LocaleSettingsResource getLocaleSettings() {
        return new LocaleSettingsResource(getResourceContext());
    }

    @Path("/web-server")
    public WebServerSettingsResource getWebServerSettings() {
        return new WebServerSettingsResource(getResourceContext());
    }

    @Path("/clearance")
    public ClearanceAuthSettingsResource getClearanceAuthSettings() {
        return new ClearanceAuthSettingsResource(getResourceContext());
    }

    @Path("/streaming-server")
    public StreamingServerSettingsResource getStreamingServerSettingsResource() {
        return new StreamingServerSettingsResource(getResourceContext());
    }

    @Path("/email-properties")
    public EmailPropertiesSettingsResource getEmailPropertiesSettingsResource() {
        return new EmailPropertiesSettingsResource(getResourceContext());
    }

    @Path("/api-key-management")
    public ApiKeyManagementSettingsResource getApiKeyManagementSettingsResource() {
        return new ApiKeyManagementSettingsResource(getResourceContext());
    }

    @Path("/cryptography")
    public CryptographySettingsResource getCryptographySettingsResource() {
        return new CryptographySettingsResource(getResourceContext());
    }

    /**
     * Return seedX auto fetch settings
     */
    @GET
    @Path("/auto-fetch")
    @PssPermissionRequired(PssPermission.AUTO_FETCH_SETTINGS_VIEW)
    public AutoFetchSettingsAdto getAutoFetchConfig() {
        // The read-only flag is true when the caller lacks AUTO_FETCH_SETTINGS_EDIT.
        return new AutoFetchSettingsAdto(getSettings(), !hasPermission(PssPermission.AUTO_FETCH_SETTINGS_EDIT));
    }

    /**
     * Update config
     * autoFetchFootage - auto fetch file or not
     * autoFetchMetadata - auto fetch metadata or not
     * autoCancelEnabled - auto cancel file or not
     * autoCancelTimeHours - auto cancel file time
     * congestionWarningEnabled - customer congestion warning
     * congestionWarningTimeHours - customer congestion warning time
     */
    @PUT
    @Path("/auto-fetch")
    @PssPermissionRequired(PssPermission.AUTO_FETCH_SETTINGS_EDIT)
    public AutoFetchSettingsAdto saveAutoFetchConfig(AutoFetchSettingsAdto adto) {
        // Both hour values must be within 1-9999 even when their feature is switched off, because
        // the validator does not look at the enable flags.
        validateAutoFetchSettings(adto);

        // The arguments are positional booleans and numbers in the order metadata, footage,
        // congestion pair, auto-cancel pair. That order must follow the parameter order of
        // updateVdsAutoFetchSettings.
        updateSettings(adto, settings -> settings.updateVdsAutoFetchSettings(adto.autoFetchMetadata,
                                                                             adto.autoFetchFootage,
                                                                             adto.congestionWarningEnabled,
                                                                             adto.congestionWarningTimeHours,
                                                                             adto.autoCancelEnabled,
                                                                             adto.autoCancelTimeHours));

        return getAutoFetchConfig();
    }

    /**
     * Return seedX configuration replication settings
     */
    @GET
    @Path("/configuration-replication")
    @PssPermissionRequired(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_VIEW)
    public ConfigurationReplicationSettingsAdto getConfigurationReplicationConfig() {
        // The read-only flag is true when the caller lacks
        // CONFIGURATION_REPLICATION_SETTINGS_EDIT.
        return new ConfigurationReplicationSettingsAdto(getSettings(), !hasPermission(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_EDIT));
    }

    /**
     * Update config
     * replicateRoles - replicate roles and password rules
     * replicateUsers - replicate users
     * replicateKeys - replicate access control keys
     * replicateDeletionPolicies - replicate deletion policies
     * replicateUserDefinedFields - replicate user-defined fields & tag groups
     * replicateSynchroniseClocks - periodically check system clock difference / synchronise base station clocks
     * replicateDeviceImages - send device images from server to site
     * replicateDeviceProfiles - replicate Device Profiles
     */
    @PUT
    @Path("/configuration-replication")
    @PssPermissionRequired(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_EDIT)
    public ConfigurationReplicationSettingsAdto saveConfigurationReplicationConfig(ConfigurationReplicationSettingsAdto adto) {
        // Rejects a null body and any request that replicates users without roles; for example,
        // replicateUsers true with replicateRoles false gets a 400.
        validateConfigurationReplicationSettings(adto);

        // All fourteen arguments are positional booleans, and several adto flags fill more than
        // one position. Any change here must be checked against the parameter order of
        // updateVdsReplicationSettings.
        updateSettings(adto, settings -> settings.updateVdsReplicationSettings(adto.replicateKeys,
                                                                               adto.replicateRoles,
                                                                               adto.replicateUsers,
                                                                               adto.replicateDeviceProfiles,
                                                                               adto.replicateDeviceProfiles,
                                                                               adto.replicateDeviceProfiles,
                                                                               adto.replicateDeletionPolicies,
                                                                               adto.replicateDeletionPolicies,
                                                                               adto.replicateDeletionPolicies,
                                                                               adto.replicateDeletionPolicies,
                                                                               adto.replicateUserDefinedFields,
                                                                               adto.replicateSynchroniseClocks,
                                                                               adto.replicateDeviceImages,
                                                                               adto.replicateDeletionPolicies));

        // The response body is the configuration replication view, which matches this method's
        // declared ConfigurationReplicationSettingsAdto return type.
        return getConfigurationReplicationConfig();
    }

    @Path("/comp-analysis")
    public ComputerAnalysisSettingsResource getComputerAnalysisSettingsResource() {
        return new ComputerAnalysisSettingsResource(getResourceContext());
    }

    @Path("/firmware-settings")
    public FirmwareSettingsResource getFirmwareAutoUpgradeResource() {
        return new FirmwareSettingsResource(getResourceContext());
    }

    @Path("/authentication")
    public AuthenticationSettingsResource getAuthenticationSettingsResource() {
        return new AuthenticationSettingsResource(getResourceContext());
    }

    @Path("/two-factor-authentication")
    public TwoFactorAuthenticationSettingsResource getTwoFactorAuthenticationSettingsResource() {
        return new TwoFactorAuthenticationSettingsResource(getResourceContext());
    }

    @Path("/ccvault-config")
    public CCVaultSettingsResource getCCVaultSettingsResource() {
        return new CCVaultSettingsResource(getResourceContext());
    }

    @Path("/ccaware-config")
    public CCAwareSettingsResource getCCAwareSettingsResource() {
        return new CCAwareSettingsResource(getResourceContext());
    }

    @Path("/timecode-track-config")
    public TimecodeTrackSettingsResource getTimecodeTrackSettingsResource() {
        return new TimecodeTrackSettingsResource(getResourceContext());
    }

    @Path("/self-service")
    public SelfServiceSettingsResource getSelfServiceSettingsResource() {
        return new SelfServiceSettingsResource(getResourceContext());
    }

    @Path("/import-export-config")
    public ImportExportConfigResource getImportExportConfigResource() {
        return new ImportExportConfigResource(getResourceContext());
    }

    /**
     * Return preview features
     */
    @GET
    @Path("/preview-features")
    @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_VIEW)
    public PreviewFeaturesAdto getPreviewFeatures() {
        // Preview features reuse the advanced-settings-file permissions: the view permission to
        // read and the edit permission for the read-only flag and for saving.
        return new PreviewFeaturesAdto(getSettings(), !hasPermission(PssPermission.ADVANCED_SETTINGS_FILE_EDIT));
    }


    /**
     * Update preview features
     */
    @PUT
    @Path("/preview-features")
    @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_EDIT)
    public PreviewFeaturesAdto savePreviewFeatures(PreviewFeaturesAdto adto) {
        // Six flags are passed positionally. A new preview feature needs both an adto field and a
        // matching argument in this call.
        updateSettings(adto, settings -> settings.updatePreviewFeatureSettings(
                adto.enableVideoEncoder,
                adto.enableApxRadioIntegration,
                adto.enableExperimentalUi,
                adto.enableWgRemoteRecord,
                adto.enableGcpStorage,
                adto.enableMediaSearchOnMap
        ));

        return getPreviewFeatures();
    }

    @Path("/device-security")
    public DeviceSecuritySettingsResource getDeviceSecurityResource() {
        return new DeviceSecuritySettingsResource(getResourceContext());
    }


    /**
     * Called before updateSettings, so a null body fails here with noData rather than with
     * updateSettings' own message. Each hour value must be within 1-9999: 0 or 10000 is rejected,
     * while 24 passes.
     */
    private void validateAutoFetchSettings(AutoFetchSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        if (adto.autoCancelTimeHours < 1 || adto.autoCancelTimeHours > 9999) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Auto-cancel time must be in the range 1-9999").build());
        }
        if (adto.congestionWarningTimeHours < 1 || adto.congestionWarningTimeHours > 9999) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Congestion warning time must be in the range 1-9999").build());
        }

    }

    @Path("/usb-transfer")
    public UsbTransferSettingsResource getUsbTransferSettingsResource() {
        // Obtained from the dependency resolver rather than constructed with this request's
        // resource context, unlike most locators above.
        return dependencyResolver.getInstanceOf(UsbTransferSettingsResource.class);
    }

    @Path("/certificates/trustedtimestamp")
    public TrustedTimestampCertificatesResource getTrustedTimestampCertificatesResource() {
        return new TrustedTimestampCertificatesResource(getResourceContext());
    }

    /**
     * Resolved through the dependency resolver in the same way as the usb-transfer resource; so
     * are the next two locators.
     */
    @Path("/rfid-settings")
    public RfidSettingsResource getRfidSettingsResource() {
       return dependencyResolver.getInstanceOf(RfidSettingsResource.class);
    }

    @Path("/portal-settings")
    public MsiPortalSettingsResource getMsiPortalSettingsResource() {
        return dependencyResolver.getInstanceOf(MsiPortalSettingsResource.class);
    }

    @Path("/pendo-analytics-settings")
    public PendoAnalyticsSettingsResource getPendoAnalyticsSettingsResource() {
        return dependencyResolver.getInstanceOf(PendoAnalyticsSettingsResource.class);
    }

    /**
     * Null bodies fail via noData. The only cross-field rule is that users cannot be replicated
     * unless roles and password rules are replicated too.
     */
    private void validateConfigurationReplicationSettings(ConfigurationReplicationSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        if (adto.replicateUsers && !adto.replicateRoles) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot replicate users without replicating roles & password rules").build());
        }
    }

    /**
     * Applies the function to the settings current at call time and returns its result. No
     * settings lock is taken here.
     */
    public static <T> T withLocked(PssResource res, Function<Settings, T> consumer) {
        return consumer.apply(res.getLogic().getSettings().get());
    }

    /**
     * Fetches the current settings from the logic object on every call; nothing is cached in this
     * resource.
     */
    private Settings getSettings() {
        return getLogic().getSettings().get();
    }

    /**
     * Instance shortcut that passes this resource as res to the static updateSettings.
     */
    @Deprecated
    private void updateSettings(BaseSettingsAdto adto, Consumer<Settings> updater) {
        updateSettings(this, adto, updater);
    }

    /**
     * Public and static so that any PssResource can run the same check, modify and submit
     * sequence. The null and version checks come before any lock is taken.
     */
    public static void updateSettings(PssResource res, BaseSettingsAdto adto, Consumer<Settings> updater) {
        if (adto == null) {
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Settings data not sent").build());
        }

        // A version of 0 is treated as not sent and is rejected before locking.
        if (adto.settingsVersion == 0) {
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Settings version not sent").build());
        }

        // The lock stays held for the whole compare, modify and submit sequence.
        // Try-with-resources closes it on every exit, including each exception thrown inside the
        // block.
        try (SettingsController.SettingsUpdateLock lockedSettings = res.getLogic().getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            // Optimistic locking requires the client to send back the version it read. For
            // example, a client that loaded version 7, after another save moved the settings to 8,
            // gets OPTIMISTIC_LOCK_VIOLATION with errorSettingsStale, before its updater runs.
            if (settings.getVersion() != adto.settingsVersion) {
                throw new PssWebApplicationException(ErrorAdto.Code.OPTIMISTIC_LOCK_VIOLATION, "errorSettingsStale");
            }
            // The updater changes the new copy taken from the lock. The lock holding that copy is
            // then handed to settingsLogic together with the audit session.
            updater.accept(settings);
            SettingsValidator.SettingsUpdateReport report = res.getLogic().settingsLogic().updateSettings(lockedSettings, res.getAuditSession());
            // A report that is not ok becomes a generic 400 that does not include the report's
            // details.
            if (!report.isOk()) {
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Settings update failed").build());
            }


        }
    }
}
