/*
 * Reads and creates the single settings row through Hibernate criteria queries. get is the entry
 * point: it loads the row through the private load, which applies defaults from InitSettings and
 * forces lazy associations to load. When no row exists, get builds a fully populated default
 * Settings, saves it and returns it. The no-argument load from SingletonDAO is blocked, so a full
 * settings load always goes through a path that receives InitSettings. getGridPassword reads the
 * same row on its own, without defaults or eager loading, to fetch only the grid password.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.model.AiRedactionSettings;
import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.ThemeConfig;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.vds.DefaultWebServerConfigProvider;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.TimecodeTrackSettingsResource;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;
import com.albenex.pss.util.Log;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.UUID;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class SettingsDao extends SingletonDAO<Settings>
{
    private final static Log LOG = Log.makeLog();
    /**
     * Seconds in one day, 24 * 60 * 60 = 86400; passed as a firmware setting and, multiplied by 7,
     * used as a 604800-second period.
     */
    private static final int SECS_PER_DAY = 24 * 60 * 60;

    public SettingsDao()
    {
        super(Settings.class);
    }

    /**
     * Always throws, so callers must go through get(InitSettings, Site); loading without
     * InitSettings would skip setDefaults.
     */
    @Deprecated
    @Override
    public Settings load()
    {
        throw new UnsupportedOperationException("Use load(initSettings) instead.");
    }
    
    /**
     * Returns null when no row exists. Otherwise setDefaults fills values from initSettings, and
     * Hibernate.initialize forces each listed lazy association and collection to load, so callers
     * can read them later without a lazy-loading error.
     */
    private Settings load(InitSettings initSettings)
    {
        // The empty lambda adds no predicates, so the query selects every Settings row and relies
        // on there being only one.
        JpaCriteriaQuery<Settings> criteria = buildCriteriaQuery((cb, query, root, predicates) -> {});
        Settings settings = findUniqueByCriteria(criteria);
        if (settings != null) {
            settings.setDefaults(initSettings);
            Hibernate.initialize(settings.getDefaultShareableKey());
            Hibernate.initialize(settings.getDefaultWifiProfile());
            Hibernate.initialize(settings.getDefaultVehicleNetworkProfile());
            Hibernate.initialize(settings.getRtspOutputs());
            // Each RTSP output's device and operator are loaded too; null entries in the list are
            // skipped.
            settings.getRtspOutputs().forEach(ro -> 
            {
                if (ro != null) {
                    Hibernate.initialize(ro.getDevice());
                    Hibernate.initialize(ro.getOperator());
                }
            });
            Hibernate.initialize(settings.getRtspOutputIps());
            // The profile may be null, and calling getNetworks on null would throw, so its
            // networks load only when it exists.
            if (settings.getDefaultWifiProfile() != null) {
                Hibernate.initialize(settings.getDefaultWifiProfile().getNetworks());
            }
            Hibernate.initialize(settings.getIncidentAutoExportProfile());
            Hibernate.initialize(settings.getDefaultClearanceServiceAuth());
        }
        return settings;
    }
    
    /**
     * site supplies site-dependent defaults such as agreement auto-accept, the central manager and
     * the web server config. initSettings supplies values such as the RTSP port and the antivirus
     * URL. An existing row whose RTSP port is 0 gets the initSettings default port instead.
     */
    public Settings get(InitSettings initSettings, Site site)
    {
        Settings settings = load(initSettings);
        if (settings == null) {
            // No row yet: start from the default deletion policy and setDefaults, then set each
            // remaining group explicitly before the single save at the end.
            settings = new Settings(DeletionPolicyLogic.createDefaultDeletionPolicy());
            settings.setDefaults(initSettings);

            settings.setVdsAutoFetchFootage(Settings.AutoFetchFootageMode.NONE);
            settings.updateBackupSettings(Settings.BackupMode.ENABLED, 3_600_000L, 4, 3, false);
            // The arguments are positional, so their order must match updateDevicesSettings
            // exactly; the first comes from the site, the fifth from Brand, and the rest are fixed
            // values.
            settings.updateDevicesSettings(site.autoAcceptAgreement(), false, 0, DeviceAssignmentMode.SINGLE, Brand.getEnableExternalAppDefault(), false, 520_000_000L, true, null, false, 900, false, 720, "", null, null, "Default Operator", true, true, 2, false,DeviceProfileFamily.VB_400);
            settings.updateFirmwareSettings(true, true, 0, SECS_PER_DAY, true, true, true);            
            settings.setVdsCentralManager(site.getDefaultCentralManager());
            settings.updateVdsSiteSettings(false, null, null, InitSettings.DEFAULT_WEBSERVER_SSL, null, null, null);
            DefaultWebServerConfigProvider defaultWebServerConfigBuilder = new DefaultWebServerConfigProvider(initSettings, site);
            settings.updateVdsServerSettings(defaultWebServerConfigBuilder.get(true), true);
            settings.updateVdsAutoFetchSettings(true, Settings.AutoFetchFootageMode.NONE, true, 24, false, 48);
            settings.updateReportSettings(90, LocalTime.of(8, 0), null, true, false);
            // The export path and name are read from this settings object as it stands here, so
            // they reflect whatever the earlier calls have set.
            settings.updateExportSettings(Settings.AutoExportMode.NONE, settings.autoFileExportPath(), settings.autoFileExportName(), null, true, false, null, false, AutoFileMetadataFile.getDefault());
            settings.updateWebMapSettings(MapSettings.getDefault());
            settings.updateLocaleSettings(true, "en");
            settings.updatePlayerSettings(PlayQuality.HIGHEST);
            settings.updateRtspSettings(false, Settings.RtspAuthMode.NONE, null, null, Settings.RtspVideoCodec.H264, Settings.RtspAudioCodec.G711_ULAW, new ArrayList<>(), new ArrayList<>(), Settings.RtspMultiDeviceMode.OFF, initSettings.getDefaultRtspServerPort(), false, false, false, false, Settings.RtspAudioCodec.G711_ULAW);
            settings.updateDashboardSettings(Settings.VideoDisplayMode.GALLERY, VideoFileSortOrder.STARTTIME_DESC);
            settings.updateSearchVideoSettings(Settings.VideoDisplayMode.LARGE, VideoFileSortOrder.STARTTIME_DESC);
            settings.updateWebLoginSettings(null, false, "", "", "", null, null, null);
            settings.updateLoginTwoFactorAuthenticationSettings(TwoFactorAuthenticationType.PER_ROLE, LoginByEmailSettings.getDefault());
            settings.updateAuthenticationSettings(RealmsSettings.getEmpty());
            // These are expression strings, not labels: the Java escapes leave literal quote marks
            // and backslash-n sequences in the stored text.
            settings.updateThumbnailExpressions("\"Audio\\n\" + fileName + \"\\n\" + formatInterval(duration)", "\"PDF\\n\" + fileName", "fileName", new ThumbnailWatermarkSettings());
            settings.setTimecodeTrackConfig(TimecodeTrackSettingsResource.createDefault());
            settings.setMobileAppSettings(MobileAppSettings.getDefault());
            settings.setAiRedactionSettings(AiRedactionSettings.getDefault());
            settings.updateAutoIncidentCreationSettings(AutoIncidentCreationSettings.getDefault());
            settings.setUserImportSettings(UserImportSettings.getDefault());
            settings.updateAntivirusPolicy(AntivirusPolicySettings.getDefault(initSettings.getDefaultOpswatApiUrl()));
            settings.setEmailProperties(EmailProperties.getDefault());
            settings.setImportExportConfig(ImportExportConfig.getDefault());
            // 7 * 86400 = 604800 seconds, used for anonymous link expiry and again for videos
            // scheduled for deletion.
            settings.setDefaultAnonymousLinkExpiryTime(7 * SECS_PER_DAY);
            settings.setDefaultAnonymousLinkPermissions(0);
            settings.setVideosScheduledDeletedInSecs(7 * SECS_PER_DAY);
            settings.setThemeConfig(new ThemeConfig());
            settings.setGridCoreSettings(GridCoreSettings.getDefault(false));
            settings.setPreviewFeatureSettings(PreviewFeatureSettings.getDefault());
            settings.setGroupIncidentClipsByRecording(true);
            settings.setApiKeySettings(new ApiKeySettings());
            settings.setDeviceSecurityAdminPasswordEncrypted("");
            settings.updateDockControllerSettings(DockControllerSettings.getDefault());
            // The agency id is parsed from the local basestation's UUID string; UUID.fromString
            // throws IllegalArgumentException if that string is not in UUID form.
            settings.setAgencyId(UUID.fromString(Basestation.LOCAL.getUuid()));
            settings.updateVdsReplicationSettings(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
            settings.updateWatermarkSettings(new WatermarkSettings());
            settings.setVideoDownloaderProtection(VideoDownloaderProtection.DEFAULT);
            settings.setParGroupKeyEncrypted("");
            settings.setVmaSecurityConfig(new VmaSecurityConfig());
            settings.setRfidSettings(new RfidSettings());
            settings.updateMsiPortalSettings(null, null, null, null, null);
            settings.setPendoAnalyticsSettings(new PendoAnalyticsSettings());
            settings.setPendoAnalyticsSiteEnrolmentState(AnalyticsEnrolmentState.NotSpecified);
            // Saved only after every group is set, so the next call finds the row through load
            // instead of rebuilding defaults.
            save(settings);
        }
        else if (settings.getRtspServerPort() == 0) {
            // fall back to default
            settings.setRtspServerPort(initSettings.getDefaultRtspServerPort());
        }
        return settings;
    }

    /**
     * Reads the row directly, without setDefaults or eager loading. When the row or its grid core
     * settings are missing, it logs an error and returns null, so callers must handle null.
     */
    public String getGridPassword()
    {
        JpaCriteriaQuery<Settings> criteria = buildCriteriaQuery((cb, query, root, predicates) -> {});
        Settings settings = findUniqueByCriteria(criteria);
        if (settings != null) {
            GridCoreSettings gridCoreSettings = settings.getGridCoreSettings();
            if (gridCoreSettings != null) {
                return gridCoreSettings.getPassword();
            }
            else {
                LOG.error("Could not retrieve grid core settings from settings");
            }
        }
        else {
            LOG.error("Could not retrieve settings from database");
        }
        return null;
    }
}
