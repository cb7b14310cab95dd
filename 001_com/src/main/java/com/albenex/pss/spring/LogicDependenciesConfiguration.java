/*
 * Exposes the objects owned by one Logic instance as Spring beans, so that components found by the
 * context scan can have them injected by type instead of reaching through Logic. The Logic arrives
 * through the constructor from the parent context that ApplicationContextHolder.init fills. Most
 * bean methods return what a Logic accessor gives back once, when the child context is refreshed.
 * The audit logger and database provider are adapters that call Logic on every use. The deletion
 * policy logic is built here, and the default UI bundle is chosen afresh for each HTTP request.
 */
package com.albenex.pss.spring;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.db.PssDatabaseProvider;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisLogic;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.BoxExportLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.platform.PlatformLogic;
import com.albenex.pss.manager.logic.report.ReportLogic;
import com.albenex.pss.manager.logic.report.ScheduledReportLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyLogic;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.systemHealthCheck.SystemHealthCheckLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.logic.videos.VideoFileLogic;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.logic.webserver.VisitLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.EphemeralAccessUrlStore;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerSessionImpl;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.codec.CodecManager;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.context.annotation.RequestScope;

@Configuration
public class LogicDependenciesConfiguration {

    /**
     * Every bean method and both adapters below read this field. It is dereferenced without a
     * check, so it must not be null.
     */
    private final Logic logic;

    /**
     * As the only constructor, Spring autowires it. No Logic bean is defined in this context, so
     * it is resolved from the parent, which init refreshes before this context is scanned and
     * refreshed. Repeated init calls return early, so no second configuration is created.
     */
    public LogicDependenciesConfiguration(Logic logic) {
        this.logic = logic;
    }

    /**
     * Like most beans here, this is a singleton fixed at refresh. If Logic later replaced its
     * ApnLogic, consumers that were already injected would keep the earlier object.
     */
    @Bean
    ApnLogic apnLogic() {
        return logic.apnLogic();
    }

    @Bean
    AppMonitor appMonitor() {
        return logic.getAppMonitor();
    }

    /**
     * This is an adapter rather than an object owned by Logic. Every call is forwarded to logic
     * when it happens, and consumers see only the three audit methods of AuditLogger.
     */
    @Bean
    LogicDependenciesConfiguration.AuditLogger auditLogger() {
        return new LogicDependenciesConfiguration.AuditLogger() {
            @Override
            public void log(final AuditEntry entry) {
                logic.log(entry);
            }

            @Override
            public void log(final AuditEntry entry,
                            final boolean triggerMetadataReplication) {
                // The flag is passed through unchanged; what it does to metadata replication is
                // decided inside Logic.
                logic.log(entry, triggerMetadataReplication);
            }

            @Override
            public void log(final AuditEntry entry, final List<AuditLogTranslation> translations) {
                logic.log(entry, translations);
            }
        };
    }

    @Bean
    AuditLogic auditLogic() {
        return logic.auditLogic();
    }

    @Bean
    AurorLogic aurorLogic() {
        return logic.aurorLogic();
    }

    @Bean
    BackupsLogic backupsLogic() {
        return logic.backupsLogic();
    }

    @Bean
    BoxExportLogic boxExportLogic() {
        return logic.boxExportLogic();
    }

    @Bean
    CalipsaRedactionLogic calipsaRedactionLogic() {
        return logic.calipsaRedactionLogic();
    }

    @Bean
    CCVaultLogic ccVaultLogic() {
        return logic.ccVaultLogic();
    }

    @Bean
    CertificateLogic certificateLogic() {
        return logic.certificateLogic();
    }

    /**
     * The helper is taken from whatever logic.certificateLogic() returns during refresh, not from
     * the certificateLogic bean. The two match only if Logic returns the same CertificateLogic
     * each time.
     */
    @Bean
    CertificateWebRequestHelper certificateWebRequestHelper() {
        return logic.certificateLogic().getWebRequestHelper();
    }

    @Bean
    ClearanceLogic clearanceLogic() {
        return logic.clearanceLogic();
    }

    /**
     * Bean names come from method names, so this bean is named getCodecManager, unlike its
     * neighbours. This matters only for lookups by name.
     */
    @Bean
    CodecManager getCodecManager() {
        return logic.getCodecManager();
    }

    @Bean
    CompanionAppLogic companionAppLogic() {
        return logic.companionAppLogic();
    }

    @Bean
    ComputerAnalysisLogic computerAnalysisLogic() {
        return logic.computerAnalysisLogic();
    }

    @Bean
    ConnectionInfoService connectionInfoService() {
        return logic.connectionInfoService();
    }

    @Bean
    CRSLogic crsLogic() {
        return logic.crsLogic();
    }

    @Bean
    CryptshareLogic cryptshareLogic() {
        return logic.cryptshareLogic();
    }

    @Bean
    CustomFieldsLogic customFieldsLogic() {
        return logic.customFieldsLogic();
    }

    @Bean
    CustomFieldValidationLogic customFieldValidationLogic() {
        return logic.customFieldValidationLogic();
    }

    /**
     * This object is constructed here rather than fetched from Logic. The context builds one
     * DeletionPolicyLogic at refresh and gives it the whole Logic, so it is a separate object from
     * any that Logic itself holds.
     */
    @Bean
    DeletionPolicyLogic deletionPolicyLogic() {
        return new DeletionPolicyLogic(logic);
    }

    @Bean
    DeviceLogic deviceLogic() {
        return logic.deviceLogic();
    }

    @Bean
    DeviceParLogic deviceParLogic() {
        return logic.deviceParLogic();
    }

    @Bean
    Discovery discovery() {
        return logic.getDiscovery();
    }

    @Bean
    DockControllerLogic dockControllerLogic() {
        return logic.dockControllerLogic();
    }

    @Bean
    DownloadManager downloadManager() {
        return logic.getDownloadManager();
    }

    @Bean
    EphemeralAccessUrlStore ephemeralAccessUrlStore() {
        return logic.ephemeralAccessUrlStore();
    }

    @Bean
    ExportLogic exportLogic() {
        return logic.exportLogic();
    }

    @Bean
    EvacuationLogic evacuationLogic() {
        return logic.evacuationLogic();
    }

    @Bean
    EvidenceComLogic evidenceComLogic() {
        return logic.evidenceComLogic();
    }

    @Bean
    FileStorageLogic fileStorageLogic() {
        return logic.fileStorageLogic();
    }

    @Bean
    FIPSProxyLogic fipsProxyLogic() {
        return logic.fipsProxyLogic();
    }

    @Bean
    GenetecGateway genetecGateway() {
        return logic.getGenetecGateway();
    }

    @Bean
    GridLogic gridLogic() {
        return logic.gridLogic();
    }

    @Bean
    ImportLogic importLogic() {
        return logic.importLogic();
    }

    @Bean
    IncidentLogic incidentLogic() {
        return logic.incidentLogic();
    }

    /**
     * The value is captured once at refresh, and consumers keep the object returned here rather
     * than doing a fresh lookup through Logic.
     */
    @Bean
    InitialSetupMode initialSetupMode() {
        return logic.getInitialSetupRequired();
    }

    @Bean
    InitSettings initSettings() {
        return logic.getInitSettings();
    }

    @Bean
    JustizboxLogic justizboxLogic() {
        return logic.justizboxLogic();
    }

    @Bean
    KeyEncryptor keyEncryptor() {
        return logic.getKeyEncryptor();
    }

    /**
     * The bean type and method name say Kms, while the Logic accessor is
     * keyManagementServiceLogic().
     */
    @Bean
    KmsLogic kmsLogic() {
        return logic.keyManagementServiceLogic();
    }

    @Bean
    LicenceLogic licenceLogic() {
        return logic.licenceLogic();
    }

    @Bean
    LiveStatsTracker liveStatsTracker() {
        return logic.getLiveStatsTracker();
    }

    @Bean
    LocaleLogic localeLogic() {
        return logic.localeLogic();
    }

    @Bean
    MapsLogic mapsLogic() {
        return logic.mapsLogic();
    }

    @Bean
    MediaResourceStore mediaResourceStore() {
        return logic.getMediaResourceStore();
    }

    @Bean
    NotificationLogic notificationLogic() {
        return logic.notificationLogic();
    }

    @Bean
    OAuth2Logic oAuth2Logic() {
        return logic.oAuth2Logic();
    }

    @Bean
    OnvifLogic onvifLogic() {
        return logic.onvifLogic();
    }

    @Bean
    PasswordComplexityLogic passwordComplexityLogic() {
        return logic.passwordComplexityLogic();
    }

    @Bean
    PlatformLogic platformLogic() {
        return logic.platformLogic();
    }

    /**
     * This is an adapter like auditLogger. Each method asks logic when it is called, so the
     * returned context is whatever Logic gives at that moment and is never cached in this context.
     */
    @Bean
    PssDatabaseProvider databaseProvider() {
        return new PssDatabaseProvider() {
            @Override
            public PssHibernateThreadContext getContext() {
                return logic.getContext();
            }

            @Override
            public PssHibernateThreadContext getReadOnlyContext() {
                return logic.getReadOnlyContext();
            }

            @Override
            public PssHibernateThreadContext getOuterContext(final boolean joinable) {
                // joinable is forwarded unchanged; its meaning is decided by
                // Logic.getOuterContext.
                return logic.getOuterContext(joinable);
            }
        };
    }

    /**
     * This is a generic collection bean. For a Set<PssServerSessionImpl> injection point, Spring
     * first collects beans of the element type. It falls back to this bean only when none exist,
     * or when it is requested by name or qualifier.
     */
    @Bean
    Set<PssServerSessionImpl> clientSessions() {
        return logic.getClientSessions();
    }

    /**
     * The value is read through the settings controller at refresh. The same controller is also
     * exposed on its own as the settingsController bean.
     */
    @Bean
    RealmsSettings realmsSettings() {
        return logic.getSettings().getRealmsSettings();
    }

    @Bean
    RecordingExportLogic recordingExportLogic() {
        return logic.recordingExportLogic();
    }

    @Bean
    ReplicationLogic replicationLogic() {
        return logic.replicationLogic();
    }

    @Bean
    ReportLogic reportLogic() {
        return logic.reportLogic();
    }

    @Bean
    ReservationLogicHelper reservationHelper() {
        return logic.reservationHelper();
    }

    @Bean
    RfidLogic rfidLogic() {
        return logic.rfidLogic();
    }

    @Bean
    RoleLogic roleLogic() {
        return logic.roleLogic();
    }

    @Bean
    ScheduledReportLogic scheduledReportLogic() {
        return logic.scheduledReportLogic();
    }

    @Bean
    SelfServiceLogic selfServiceLogic() {
        return logic.selfServiceLogic();
    }

    @Bean
    SettingsController settingsController() {
        return logic.getSettings();
    }

    @Bean
    SettingsLogic settingsLogic() {
        return logic.settingsLogic();
    }

    @Bean
    ShareableKeyLogic shareableKeyLogic() {
        return logic.shareableKeyLogic();
    }

    @Bean
    Site site() {
        return logic.getSite();
    }

    @Bean
    SteganographyLogic steganographyLogic() {
        return logic.steganographyLogic();
    }

    @Bean
    StreamingLogic streamingLogic() {
        return logic.streamingLogic();
    }

    @Bean
    SystemHealthCheckLogic systemHealthCheckLogic() {
        return logic.systemHealthCheckLogic();
    }

    @Bean
    TempFileAccessLogic tempFileAccessLogic() {
        return logic.tempFileAccessLogic();
    }

    @Bean
    ThemeResourceLogic themeResourceLogic() {
        return logic.themeResourceLogic();
    }

    @Bean
    TimeZoneLogic timeZoneLogic() {
        return logic.timeZoneLogic();
    }

    @Bean
    TvmLogic tvmLogic() {
        return logic.tvmLogic();
    }

    @Bean
    TwoFactorAuthenticationLogic twoFactorAuthenticationLogic() {
        return logic.twoFactorAuthenticationLogic();
    }

    @Bean
    UserAndGroupLogic userAndGroupLogic() {
        return logic.userAndGroupLogic();
    }

    @Bean
    UserImportLogic userImportLogic() {
        return logic.userImportLogic();
    }

    @Bean
    UserRelationsLogic userRelationsLogic() {
        return logic.userRelationsLogic();
    }

    @Bean
    VdsAuthenticationManagerLogic vdsAuthenticationManagerLogic() {
        return logic.getVdsAuthenticationManagerLogic();
    }

    @Bean
    VdsLogic vdsLogic() {
        return logic.vdsLogic();
    }

    @Bean
    VdsIncidentLogic vdsIncidentLogic() {
        return logic.vdsIncidentLogic();
    }

    @Bean
    @Primary
    VehicleNetworkProfile defaultVehicleNetworkProfile() {
        return logic.getDefaultVehicleNetworkProfile();
    }

    @Bean
    VideoEdgeNvrLogic videoEdgeNvrLogic() {
        return logic.videoEdgeNvrLogic();
    }

    /**
     * The Logic accessor is videoLogic(), while the type and bean name say VideoFileLogic.
     */
    @Bean
    VideoFileLogic videoFileLogic() { return logic.videoLogic(); }

    @Bean
    VisitLogic visitLogic() {
        return logic.visitLogic();
    }

    /**
     * Like certificateWebRequestHelper, this is reached through logic.certificateLogic() rather
     * than through the certificateLogic bean.
     */
    @Bean
    VmaCertLogic vmaCertLogic() {
        return logic.certificateLogic().vmaCertLogic();
    }

    @Bean
    WatermarkLogic watermarkLogic() {
        return logic.watermarkLogic();
    }

    @Bean
    WebServerController webServerController() {
        return logic.getWebServerController();
    }

    @Bean
    @Primary
    WifiProfile defaultWifiProfile() {
        return logic.getDefaultWifiProfile();
    }

    /**
     * The default UiBundle.Accessor bean.
     * Unless the server locale is to be used for login, use the user agent language preference if there is one.
     * Otherwise, fall back to the server's UI language.
     */
    @Bean
    @Primary
    @RequestScope
    UiBundle.Accessor defaultUIBundle(ProvidersConfiguration.HttpRequestHeaderValueProvider header) {
        // Made for each request, from that request's Accept-Language header and the current
        // setting.
        UiBundle.Accessor uiBundle = null;
        // @Primary gives unqualified UiBundle.Accessor injection this bean. @RequestScope makes
        // Spring inject a proxy that resolves to the current request's instance, so using it
        // outside an HTTP request fails. The setting is read on every request, so changing it
        // affects the next request without a new context.
        if (!logic.getSettings().getUseServerLocaleForLogin()) {
            // header.apply is given the header name and returns its value for the current request.
            // The lookup may yield null, and the next check handles that case.
            uiBundle = UiBundle.getUiBundleFromLocaleHeader(header.apply("Accept-Language"));
        }
        if (uiBundle == null) {
            // This line is reached in two cases. One is when the setting is true, so the header is
            // never consulted. The other is when the setting is false and the header produced no
            // bundle.
            uiBundle = logic.getServerBundle();
        }
        return uiBundle;
    }

    /**
     * The server's UiBundle.Accessor bean.
     */
    @Bean
    UiBundle.Accessor serverBundle() {
        // This bean has the same type as defaultUIBundle but is not @Primary, so it must be
        // selected by the name serverBundle or by a qualifier. It is a singleton fixed at refresh
        // and ignores request headers.
        return logic.getServerBundle();
    }

    /**
     * This is a narrow view of Logic's three audit overloads. The only implementation here is the
     * anonymous adapter in auditLogger(), which forwards each call to logic.
     */
    public interface AuditLogger {
        void log(AuditEntry entry);

        void log(AuditEntry entry, boolean triggerMetadataReplication);

        void log(AuditEntry entry, List<AuditLogTranslation> translations);
    }
}
