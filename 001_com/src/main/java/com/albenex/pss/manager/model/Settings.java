/*
 * Holds the server's site-wide configuration as one persistent JPA entity, with the mapping
 * declared on the getters and most fields tagged by AuditField with the audit event type that a
 * change to them belongs to. Admin edits arrive through update methods grouped by feature; most of
 * them compare each incoming value with the stored one, treat a null argument as "keep the current
 * value", write only what differs and return true when anything changed. A few values are not
 * stored at all but read from the InitSettings object handed over by setDefaults, which must run
 * before those getters are used. clone builds an independent copy by cloning the RTSP lists and
 * the deletion policy and serialising most embedded configuration objects, while entity references
 * stay shared with the original. Nested enums turn RTSP codec choices into the names other
 * subsystems expect and decide which incidents' footage is fetched automatically.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.logic.onvif.OnvifConfigDto;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CryptographyAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdtoUserType;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigUserType;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A single row of this entity carries the whole configuration; the Cloneable contract is honoured
 * by the clone override further down, which deep-copies the mutable members a plain field copy
 * would share.
 */
@Entity
public class Settings extends HibernateEntity implements Cloneable
{
   /**
    * Three-state switch for backups. updateBackupsSettings only writes ENABLED or DISABLED, so
    * NOT_SET can appear only through persisted data or through the general updateBackupSettings,
    * which accepts any constant.
    */
   public enum BackupMode
   {
      ENABLED, DISABLED, NOT_SET
   }

   /**
    * Policy for automatic footage fetching. NONE and DEFAULT make both query methods below return
    * false; ALL answers true only in fetchAllFootage, so code that wants incident footage under
    * ALL has to check both methods.
    */
   public enum AutoFetchFootageMode
   {
      NONE, INCIDENT, ALL, DEFAULT, COMMITTED_INCIDENT;

      /**
       * INCIDENT returns true for any incident without reading it. COMMITTED_INCIDENT needs all
       * three tests to hold: control state LOCAL or CENTRE, sync state TRANSFERRING or
       * COMMIT_UNSYNCED, and a basestation other than Basestation.LOCAL. Example: a CENTRE
       * incident in COMMIT_UNSYNCED on a remote basestation gives true; the same incident on
       * Basestation.LOCAL gives false. Because of short-circuiting, the incident is dereferenced
       * only in the COMMITTED_INCIDENT case, so a null incident fails only there.
       */
      public boolean fetchIncidentFootage( Incident incident )
      {
         return
            this == INCIDENT ||
            (
               this == COMMITTED_INCIDENT &&
               (incident.getControlState() == IncidentControlState.LOCAL || incident.getControlState() == IncidentControlState.CENTRE) &&
               (incident.getSyncState() == IncidentSyncState.TRANSFERRING || incident.getSyncState() == IncidentSyncState.COMMIT_UNSYNCED) &&
               !ObjectUtil.areEqual( incident.getBasestation(), Basestation.LOCAL )
            );
      }

      /**
       * True solely for ALL; INCIDENT and COMMITTED_INCIDENT do not imply fetching everything.
       */
      public boolean fetchAllFootage()
      {
         return this == ALL;
      }
   }

   /**
    * Video codec offered on the RTSP output; each method maps the constant to the spelling or type
    * a different consumer expects.
    */
   public enum RtspVideoCodec
   {
      MPEG4,
      H264;

      /**
       * Lower-cases the constant name, so MPEG4 gives "mpeg4" and H264 gives "h264". Locale.ROOT
       * keeps the result independent of the JVM default locale, where some languages would change
       * how letters are lower-cased.
       */
      public String getGenetecCodecName()
      {
         return name().toLowerCase( Locale.ROOT );
      }

      /**
       * Relies on OnvifDeviceVideoCodec having constants with exactly the same names; a constant
       * added here without a twin there makes valueOf throw IllegalArgumentException at run time.
       */
      public OnvifConfigDto.OnvifDeviceVideoCodec getOnvifCodec()
      {
         return OnvifConfigDto.OnvifDeviceVideoCodec.valueOf( name() );
      }

      /**
       * Hard-coded rather than derived from name(): any constant other than MPEG4 yields "h264",
       * so a new constant needs its own branch here.
       */
      public String getRtspEndpointCodecName()
      {
         return this == MPEG4 ? "mpeg4" : "h264";
      }

      /**
       * Same two-way choice as above: everything that is not MPEG4 maps to Codec.H264.
       */
      public Codec toCodec()
      {
         return this == MPEG4 ? Codec.MPEG4 : Codec.H264;
      }
   }

   /**
    * Audio counterpart of RtspVideoCodec, used for the main RTSP audio track and also for the
    * back-channel audio codec field.
    */
   public enum RtspAudioCodec
   {
      G711_ULAW,
      AAC;

      /**
       * The switch covers both constants, so the null default is reached only if a constant is
       * added without a case; callers would then receive null rather than a name.
       */
      public String getGenetecCodecName()
      {
         switch( this )
         {
            case G711_ULAW:
               return "g711";
            case AAC:
               return "aac";
            default:
               return null;
         }
      }

      /**
       * Same name-matching rule as the video codec: OnvifDeviceAudioCodec must declare G711_ULAW
       * and AAC under these exact names or valueOf throws.
       */
      public OnvifConfigDto.OnvifDeviceAudioCodec getOnvifCodec()
      {
         return OnvifConfigDto.OnvifDeviceAudioCodec.valueOf( name() );
      }

      /**
       * G711_ULAW gives "ulaw"; every other constant falls through to "aac".
       */
      public String getRtspEndpointCodecName()
      {
         return this == G711_ULAW ? "ulaw" : "aac";
      }

      /**
       * G711_ULAW maps to Codec.ULAW and anything else to Codec.AAC.
       */
      public Codec toCodec()
      {
         return this == G711_ULAW ? Codec.ULAW : Codec.AAC;
      }
   }

   /**
    * Layout choice stored separately for the dashboard and for search results, both written
    * through their own update methods.
    */
   public enum VideoDisplayMode
   {
      LIST,
      GALLERY,
      NONE,
      LARGE
   }

   /**
    * Stored RTSP choice between a single output and the two multi-device variants; persisted as a
    * non-null property through getRtspMultiDeviceMode.
    */
   public enum RtspMultiDeviceMode
   {
      OFF,
      MULTI_IP,
      MULTI_DOMAIN
   }

   /**
    * Stored RTSP authentication choice; updateRtspSettings writes it without validation,
    * independently of whether a user name is set.
    */
   public enum RtspAuthMode
   {
      NONE,
      BASIC,
      BASIC_WITH_ONVIF_AUTH
   }

   /**
    * Auto-export target. Only FILE_EXPORT lets updateExportSettings change the export path and
    * name; getAutoFileExportMode reports NONE while nothing is stored.
    */
   public enum AutoExportMode
   {
      NONE,
      FILE_EXPORT,
      CLEARANCE_EXPORT,
      MIDDLEWARE_EXPORT
   }

   /**
    * Not stored in this entity: getRtspChannelAssignmentMode reads the value from InitSettings, as
    * do the block fill and expansion modes below.
    */
   public enum RtspChannelAssignmentMode
   {
      ASSIGNED_OPERATOR,
      VISIBLE_DEVICE,
      CONNECTED_VISIBLE_DEVICE
   }

   /**
    * Read through getRtspBlockFillMode from InitSettings, not from a column of this entity.
    */
   public enum RtspBlockFillMode
   {
      FILL,
      BALANCED
   }

   /**
    * Read through getRtspBlockExpansionMode from InitSettings, not from a column of this entity.
    */
   public enum RtspBlockExpansionMode
   {
      AS_NEEDED,
      PREALLOCATE
   }

   @AuditField(ignore = true)
   private InitSettings initSettings;

   /**
    * Boxed so that a missing value can be told apart from zero; the setter is protected, so
    * ordinary callers cannot change it directly.
    */
   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private Integer filesystemWarningLevelPercent;

   /**
    * Required policy object that the deletion update methods change in place through its setters;
    * those methods dereference it, so it must be non-null before any of them is called.
    */
   @AuditField(ignore = true)
   private DeletionPolicy deletionPolicy;

   /**
    * Optional report linked one-to-one through the incident_retention_report_id column; it is
    * replaced only together with a full deletion policy update.
    */
   @AuditField(ignore = true)
   private ScheduledReport incidentRetentionScheduledReport;

   /**
    * Boxed so null can mean "not configured" separately from a zero-second threshold.
    */
   @AuditField(eventType = AuditEntry.EventType.PLAYBACK_POLICY_UPDATED)
   private Integer playbackReasonRequiredSecsSinceRecorded;

   @AuditField(eventType = AuditEntry.EventType.SHARING_POLICY_UPDATED)
   private String defaultAnonymousLinkEmail;

   @AuditField(eventType = AuditEntry.EventType.SHARING_POLICY_UPDATED)
   private int defaultAnonymousLinkExpiryTime;

   /**
    * Integer value handed straight to CustomFieldGroupPermissionSet by
    * getCustomFieldGroupPermissionSet, which is where its meaning is decoded.
    */
   @AuditField(eventType = AuditEntry.EventType.SHARING_POLICY_UPDATED)
   private int defaultAnonymousLinkPermissions;

   /**
    * Compared and written by updateDevicesSettings; the boxed Long argument there is unboxed for
    * the comparison.
    */
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private long downloadThrottleSize;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean enableMothballedDownloads;

   /**
    * May be null in storage; getAutoFileExportMode turns null into NONE, but updateExportSettings
    * compares against this raw field.
    */
   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private AutoExportMode autoFileExportMode;

   /**
    * Blank or null means "use the default"; autoFileExportPath() resolves that to the operating
    * system's default export directory.
    */
   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private String autoFileExportPath;
   /**
    * Blank or null means "use the default"; autoFileExportName() resolves that from InitSettings.
    */
   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private String autoFileExportName;
   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private AutoFileMetadataFile autoFileMetadataFile;

   /**
    * Null is allowed in the column; getDefaultDvdMedia reports DVDR while it is unset.
    */
   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private ExportJob.ExportDvdMedia defaultDvdMedia;
   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private boolean canOverrideDvdMedia;

   @AuditField(eventType = AuditEntry.EventType.VDS_CENTRAL_MANAGER_UPDATED)
   private boolean vdsCentralManager;

   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private boolean vdsConnectToServer;
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private String vdsSiteIdentifier;
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   @JsonRedact
   private String vdsSitePassword;
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private String cvmHost;
   /**
    * Boxed so that null can mean "not configured"; cvmPort() then falls back to the brand's
    * default web listen port.
    */
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private Integer cvmPort;
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private boolean cvmUseSsl;
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private boolean vdsFetchSiteSecret;

   @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
   private boolean vdsAutoFetchMetadata;
   /**
    * Compared by reference in updateVdsAutoFetchSettings, so a null argument there is stored as
    * null rather than ignored.
    */
   @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
   private AutoFetchFootageMode vdsAutoFetchFootage;
   @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
   private boolean vdsCongestionWarningEnabled;
   /**
    * Hours value compared and stored as given by updateVdsAutoFetchSettings; no range check is
    * applied here.
    */
   @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
   private int vdsCongestionWarningTimeHours;
   @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
   private boolean vdsAutoCancelEnabled;
   @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
   private int vdsAutoCancelTimeHours;

   /**
    * This and the following replication flags are always written together by
    * updateVdsReplicationSettings whenever any one of them differs.
    */
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsShareKeyConfiguration;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateRoles;
   /**
    * updateVdsReplicationSettings asserts that user replication is never enabled without role
    * replication.
    */
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateUsers;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateDeviceProfiles;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateWifiProfiles;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateVehicleNetworkProfiles;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateVideoDeletionPolicies;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateReportDeletionPolicies;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateExportDeletionPolicies;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateIncidentDeletionPolicies;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateAuditLogsDeletionPolicies;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateUserDefinedFields;
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsReplicateDeviceImages;
   /**
    * The matching parameter of updateVdsReplicationSettings is named
    * vdsReplicateSynchroniseClocks, which is easy to miss when reordering arguments.
    */
   @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
   private boolean vdsSynchroniseSiteClocks;

   // Device settings
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean deviceDiscoveryEnabled;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean touchAssignFullBatteryRequired;
   /**
    * updateDevicesSettings changes this only in a call that also passes false for the full-battery
    * requirement.
    */
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private int touchAssignMinChargeTimeMinutes;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private DeviceAssignmentMode defaultDeviceAssignmentMode;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean showQrCodeBootstrapScreen;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean deviceFootageSigningEnabled;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean deviceMaintenanceDockedEnabled;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean deviceScheduledMaintenanceEnabled;
   /**
    * Written by updateDevicesSettings only when a non-null hour that differs from the current one
    * is given; no range check happens here.
    */
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private int deviceScheduledMaintenanceHour;
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private boolean firmwareAutoUpgradeEnabled;
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private boolean firmwareVehicleAutoUpgradeEnabled;
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private boolean dcAutoUpgradeEnabled;
   /**
    * Start and end of the dock-controller upgrade window, both stored as plain ints by
    * updateFirmwareSettings without any ordering check between them.
    */
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private int dcAutoUpgradeWindowStartTime;
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private int dcAutoUpgradeWindowEndTime;
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private boolean ecAutoUpgradeEnabled;
   @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
   private boolean firmwareUseLatestByDefault;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean partialChargeBattery;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean deviceExpectConnectivityOnCharger;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private int deviceConnectionLossRestartTime;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean shiftLongFieldTrips;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private int maxShiftTimeMinutes; // shift time is in minutes.
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean shutdownWhenCharged;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private DeviceProfileFamily defaultDeviceProfileFamily;

   @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
   private BackupMode backupMode;
   /**
    * Long interval compared with the boxed argument in updateBackupSettings via equals, so a Long
    * of the same value counts as unchanged.
    */
   @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
   private long backupInterval;
   // Number of days worth of backups to keep
   @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
   private int backupRetainDays;
   // Number of hours worth of backups to keep
   @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
   private int backupRetainHours;

   /**
    * Has no AuditField tag. It is compared and written only by updateBackupSettings;
    * getBackupAvoidBusyTimes returns the InitSettings value instead of this field.
    */
   private boolean backupAvoidBusyTimes;

   /**
    * updateWebLoginSettings stores 10 when no timeout is passed; getSessionTimeoutMs converts the
    * minutes to milliseconds.
    */
   @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
   private int sessionTimeout; // timeout in minutes
   @AuditField(eventType = AuditEntry.EventType.WEB_MAP_SETTINGS_UPDATED)
   private MapSettings mapSettings;
   @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
   private String webLoginWarning;
   @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
   private boolean requireUserAgreement;
   @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
   private String userAgreementTitle;
   @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
   private String webLoginUserAgreement;
   @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
   private String userAgreementAcceptanceText;
   /**
    * Excluded from auditing; updateWebLoginSettings moves it forward whenever the agreement text
    * or the requirement flag changes.
    */
   @AuditField(ignore = true)
   private Date lastUserAgreementChange;
   /**
    * Stored together with the e-mail login settings by updateLoginTwoFactorAuthenticationSettings;
    * the column is declared non-null.
    */
   @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
   private TwoFactorAuthenticationType twoFactorAuthenticationType;
   @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
   private LoginByEmailSettings loginByEmailSettings;

   @AuditField(eventType = AuditEntry.EventType.SHAREABLE_KEY_UPDATED)
   private Key defaultShareableKey;
   @AuditField(eventType = AuditEntry.EventType.WIFI_PROFILE_UPDATED)
   private WifiProfile defaultWifiProfile;

   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private int reportsAutoDeleteMinAge;
   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private LocalTime scheduledReportTime;
   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private String pdfAuditLogOrganizationName;
   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private boolean reportsDownloadAsZip;
   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private boolean reportsDownloadAsCsv;

   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private boolean rtspServerEnabled;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private RtspAuthMode rtspAuthMode;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private String rtspServerUser;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   @JsonRedact
   private String rtspServerPass;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private RtspVideoCodec rtspVideoCodec;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private RtspAudioCodec rtspAudioCodec;
   /**
    * Starts as an empty list so clone can stream it on a freshly built instance; clone leaves the
    * copy with an unmodifiable list.
    */
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private List<RtspOutput> rtspOutputs = new ArrayList<>();
   /**
    * Same rules as rtspOutputs: starts empty, persisted as an ordered element collection and
    * replaced by an unmodifiable list in clones.
    */
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private List<RtspOutputIp> rtspOutputIps = new ArrayList<>();
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private RtspMultiDeviceMode rtspMultiDeviceMode;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private int rtspServerPort;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private boolean rtspHistoricFootage;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private boolean rtspAutoChannelAssignmentEnabled;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private boolean rtspBackChannelAudioEnabled;
   @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
   private RtspAudioCodec rtspBackChannelAudioCodec;

   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private boolean incidentAutoExportEnabled;
   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private ExportProfile incidentAutoExportProfile;
   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private boolean exportsHardwareAccelerated;

   /**
    * The source for wgDefaultLocale: updateLocaleSettings recomputes that field from this value
    * every time.
    */
   @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
   private String serverLocale;
   @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
   private boolean useServerLocaleForLogin;
   @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
   private String wgDefaultLocale;

   @AuditField(eventType = AuditEntry.EventType.PLAYER_SETTINGS_UPDATED)
   private PlayQuality defaultPlayQuality;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean externalAppConfigEnabled;

   @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
   private CCVaultV2Config ccVaultV2Config;

   @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
   private CCAwareConfig ccAwareConfig;

   @AuditField(eventType = AuditEntry.EventType.MOBILE_APP_SETTINGS_UPDATED)
   private MobileAppSettings mobileAppSettings;

   @AuditField(eventType = AuditEntry.EventType.AI_REDACTION_SETTINGS_UPDATED)
   private AiRedactionSettings aiRedactionSettings;

   @AuditField(asXML = true, eventType = AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED)
   private UserImportSettings userImportSettings;

   @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
   private VideoDisplayMode dashboardVideoDisplayMode;
   @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
   private VideoFileSortOrder dashboardVideoOrderByMode;

   @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
   private VideoDisplayMode searchVideoDisplayMode;
   @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
   private VideoFileSortOrder searchVideoOrderByMode;

   @AuditField(eventType = AuditEntry.EventType.CLEARANCE_AUTH_SETTINGS_UPDATED)
   private ClearanceServiceAuth defaultClearanceServiceAuth;

   @AuditField(eventType = AuditEntry.EventType.COMPUTER_ANALYSIS_SETTINGS_UPDATED)
   private ComputerAnalysisSettings computerAnalysisSettings;

   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private boolean fileSpaceFootageThresholdEnabled;
   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private Integer fileSpaceFootageThreshold;
   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private boolean fileSpaceExportThresholdEnabled;
   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private Integer fileSpaceExportThreshold;
   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private boolean fileSpaceBackupThresholdEnabled;
   @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
   private Integer fileSpaceBackupThreshold;

   @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
   private String thumbnailExpressionAudio;
   @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
   private String thumbnailExpressionPdf;
   @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
   private String thumbnailExpressionOther;

   @AuditField(eventType = AuditEntry.EventType.THEME_CONFIG_UPDATED)
   private ThemeConfig themeConfig;

   @AuditField(eventType = AuditEntry.EventType.AUTHENTICATION_SETTINGS_UPDATED)
   private OAuth2Settings oAuth2Settings;

   // Role Elevation Parameters
   @AuditField(eventType = AuditEntry.EventType.ROLE_ELEVATION_SETTINGS_UPDATED)
   private boolean elevationRequiresPassword;
   /**
    * Boxed and stored as given by updateWebLoginSettings, so null is kept rather than replaced
    * with a default; the column name uses "escalation".
    */
   @AuditField(eventType = AuditEntry.EventType.ROLE_ELEVATION_SETTINGS_UPDATED)
   private Integer elevationTimeoutMinutes;

   @AuditField(eventType = AuditEntry.EventType.TIMECODE_TRACK_SETTINGS_UPDATED)
   private TimecodeTrackConfigAdto timecodeTrackBurninConfig;

   @AuditField(eventType = AuditEntry.EventType.STREAMING_SERVER_CONFIG_UPDATED)
   private DevagentConfigurationAdto streamingServerConfig;

   @AuditField(eventType = AuditEntry.EventType.EMAIL_PROPERTIES_UPDATED)
   private EmailProperties emailProperties;

   @AuditField(eventType = AuditEntry.EventType.SELF_SERVICE_SETTINGS_UPDATED)
   private SelfServiceSettings selfServiceSettings;

   // Authentication settings
   @AuditField(eventType = AuditEntry.EventType.REALM_SETTINGS_UPDATED)
   private RealmsSettings realmsSettings;

   @AuditField(eventType = AuditEntry.EventType.AUTO_INCIDENT_CREATION_SETTINGS_UPDATED)
   private AutoIncidentCreationSettings autoIncidentCreationSettings;

   @AuditField(eventType = AuditEntry.EventType.WATERMARK_SETTINGS_UPDATED)
   private WatermarkSettings watermarkSettings;

   @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_WATERMARK_SETTINGS_UPDATED)
   private ThumbnailWatermarkSettings thumbnailWatermarkSettings;

   @AuditField(eventType = AuditEntry.EventType.PLAYBACK_POLICY_UPDATED)
   private VideoDownloaderProtection videoDownloaderProtection;

   @AuditField(eventType = AuditEntry.EventType.ANTIVIRUS_SETTINGS_UPDATED)
   private AntivirusPolicySettings antivirusPolicySettings;

   @AuditField(eventType = AuditEntry.EventType.IMPORT_EXPORT_CONFIG_UPDATED)
   private ImportExportConfig importExportConfig;

   /**
    * Plain seconds value with only a getter and a setter here; it is tagged with the deletion
    * policy audit event.
    */
   @AuditField(eventType = AuditEntry.EventType.DELETION_POLICY_UPDATE)
   private int videosScheduledDeletedInSecs;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private String bluetoothMacAddressRange;

   @AuditField(eventType = AuditEntry.EventType.GRID_CORE_SETTINGS_UPDATED)
   private GridCoreSettings gridCoreSettings;

   @AuditField(eventType = AuditEntry.EventType.PREVIEW_FEATURES_UPDATED)
   private PreviewFeatureSettings previewFeatureSettings;

   @AuditField(eventType = AuditEntry.EventType.GROUP_INCIDENT_CLIPS_BY_RECORDING)
   private boolean groupIncidentClipsByRecording;

   @AuditField(eventType = AuditEntry.EventType.INCIDENT_SETTINGS_UPDATED)
   private String incidentLabelField;

   @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
   private boolean serverUseWebSocketFeeds;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean downloadOldestFilesFirst;

   @AuditField(eventType = AuditEntry.EventType.API_KEY_SETTINGS_UPDATED)
   private ApiKeySettings apiKeySettings;

   /**
    * Null passed to updateDeviceProfileConfigSettings leaves this unchanged, whereas
    * updateDeviceSecurity stores null as a value.
    */
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
   @JsonRedact
   private String deviceSecurityAdminPasswordEncrypted;

   @AuditField(eventType = AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_UPDATED)
   private VehicleNetworkProfile defaultVehicleNetworkProfile;

   @AuditField(eventType = AuditEntry.EventType.CRYPTOGRAPHY_UPDATED)
   private boolean enabledFips;

   @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
   private WebServerConfig webServerConfig;

   @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS)
   private DockControllerSettings dockControllerSettings;

   @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
   private boolean showTvmEventsPanel;
   @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
   private boolean tvmGlobalWallEnabled;
   @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
   private boolean tvmUserWallEnabled;

   /**
    * Persisted through UuidUserType; clone replaces it with a serialised copy of the same UUID
    * value.
    */
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private UUID agencyId;
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private String defaultOwnerUsername;

   @AuditField(eventType = AuditEntry.EventType.USB_TRANSFER_SETTINGS_UPDATED)
   private UsbTransferConfig usbTransferConfig;

   /**
    * Plain string with a getter and a setter only; no update method in this class touches it.
    */
   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private String parGroupKeyEncrypted;

   @AuditField(eventType = AuditEntry.EventType.VMA_SECURITY_UPDATED)
   private VmaSecurityConfig vmaSecurityConfig;

   @AuditField(eventType = AuditEntry.EventType.RFID_SETTINGS_UPDATED)
   private RfidSettings rfidSettings;

   @AuditField(eventType = AuditEntry.EventType.MSI_PORTAL_SETTINGS_UPDATED)
   private MsiPortalSettings msiPortalSettings;

   @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
   private PendoAnalyticsSettings pendoAnalyticsSettings;

   /**
    * Enrolment state for the analytics integration, stored beside its settings object and copied
    * by serialisation in clone.
    */
   @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
   private AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState;

   /**
    * Left for the persistence framework; it leaves deletionPolicy null until the loaded value is
    * set.
    */
   protected Settings()
   {
      // hibernate
   }

   /**
    * The only public way to create an instance; the policy passed in becomes the object that the
    * deletion update methods later change in place.
    */
   public Settings( DeletionPolicy deletionPolicy )
   {
      this.deletionPolicy = deletionPolicy;
   }

   public void setDefaults( InitSettings initSettings )
   {
      // Put any parameters intended to be configurable at deploy time, as opposed
      // to run-time (by the admin), in here.
      this.initSettings = initSettings;
   }

   /**
    * Persisted through DeletionPolicyUserType rather than as a separate entity, and validated as
    * non-null.
    */
   @NotNull
   @org.hibernate.annotations.Type(DeletionPolicy.DeletionPolicyUserType.class)
   public DeletionPolicy getDeletionPolicy()
   {
      return deletionPolicy;
   }

   protected void setDeletionPolicy( DeletionPolicy deletionPolicy )
   {
      this.deletionPolicy = deletionPolicy;
   }

   @OneToOne( targetEntity = ScheduledReport.class )
   @JoinColumn( name = "incident_retention_report_id" )
   public ScheduledReport getIncidentRetentionScheduledReport()
   {
      return incidentRetentionScheduledReport;
   }

   /**
    * Protected: outside the class the report is replaced only through updateDeletionPolicy.
    */
   protected void setIncidentRetentionScheduledReport( ScheduledReport newReport )
   {
      incidentRetentionScheduledReport = newReport;
   }

   public Integer getPlaybackReasonRequiredSecsSinceRecorded()
   {
      return playbackReasonRequiredSecsSinceRecorded;
   }

   public void setPlaybackReasonRequiredSecsSinceRecorded( Integer playbackReasonRequiredSecsSinceRecorded )
   {
      this.playbackReasonRequiredSecsSinceRecorded = playbackReasonRequiredSecsSinceRecorded;
   }

   /**
    * Copies the new values into the existing policy object instead of swapping the reference, so
    * anything holding the current policy sees the update. The report is replaced outright, so
    * passing null unlinks it.
    */
   public void updateDeletionPolicy(
      DeletionPolicy updatedPolicy,
      ScheduledReport incidentRetentionScheduledReport )
   {
      deletionPolicy.copyFrom( updatedPolicy );
      setIncidentRetentionScheduledReport( incidentRetentionScheduledReport );
   }

   /**
    * Writes both export values into the held policy without any change detection and reports
    * nothing back to the caller.
    */
   public void updateExportsDeletionPolicy(
      boolean autoDeleteExports,
      int keepExportsForSecs )
   {
      deletionPolicy.setAutoDeleteExports( autoDeleteExports );
      deletionPolicy.setKeepExportsForSecs( keepExportsForSecs );
   }

   /**
    * Writes all four audit-log retention values unconditionally; the seconds and years are passed
    * through without range checks.
    */
   public void updateAuditLogsDeletionPolicy(
      boolean autoDeleteAuditLogs,
      int keepAuditLogsForSecs,
      boolean autoAnnualDeleteAuditLogs,
      int keepAuditLogsForAtLeastYears )
   {
      deletionPolicy.setAutoDeleteAuditLogs( autoDeleteAuditLogs );
      deletionPolicy.setKeepAuditLogsForSecs( keepAuditLogsForSecs );
      deletionPolicy.setAutoAnnualDeleteAuditLogs( autoAnnualDeleteAuditLogs );
      deletionPolicy.setKeepAuditLogsForAtLeastYears( keepAuditLogsForAtLeastYears );
   }

   /**
    * configurationType must match an IncidentDeletionPolicy.ConfigurationType constant name
    * exactly, or valueOf throws; null throws NullPointerException. The long period is read as
    * seconds, so 86400 becomes a Duration of one day. The two maps are passed straight to the
    * policy setters.
    */
   public void updateIncidentsDeletionPolicyUsesAdvancedConfig(
      String configurationType,
      boolean notifyWhenIncidentsNearDeletion,
      String selectedCategoryForProtection,
      long incidentRetentionLongPeriod,
      LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionProtections,
      Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections,
      IncidentDeleteRestriction incidentRetentionPeriod )
   {
      deletionPolicy.setIncidentRetentionConfigurationType( IncidentDeletionPolicy.ConfigurationType.valueOf( configurationType ) );
      deletionPolicy.setNotifyWhenIncidentsNearDeletion( notifyWhenIncidentsNearDeletion );
      deletionPolicy.setSelectedIncidentCategory( selectedCategoryForProtection );
      deletionPolicy.setIncidentRetentionLongPeriod( Duration.of( incidentRetentionLongPeriod, ChronoUnit.SECONDS ) );
      deletionPolicy.setIncidentCategorySpecificDeletionPolicies( incidentCategorySpecificDeletionProtections );
      deletionPolicy.setIncidentCategoryDefaultDeletionPolicies( incidentCategoryDefaultDeletionProtections );
      deletionPolicy.setIncidentRetentionPeriod( incidentRetentionPeriod );
   }

   /**
    * Pure pass-through of eighteen values to the held policy: nothing is compared, validated or
    * reported, so callers must supply every field, including the unchanged ones.
    */
   public void updateFootageDeletionPolicy(
      int keepForSecsAfterRecord,
      int keepForSecsAfterDownload,
      int keepForSecsAfterRemovedFromIncident,
      int keepForSecsAfterDeleteRequested,
      boolean keepNonExportedFootage,
      boolean keepRecordingFootage,
      boolean forceDeleteFootage,
      int forceDeleteSecsAfterRecord,
      boolean enableBookmarkedDeletions,
      boolean autoDeleteBookmarkedfootage,
      int keepBookmarkedForSecsAfterRecord,
      boolean autoDeleteOffloadDate,
      boolean protectFootageAfterRemovedFromIncident,
      boolean protectFootageAfterDeleteRequested,
      boolean protectByCategory,
      String selectedCategory,
      LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies,
      Map<String, MediaCategoryRestriction> defaultPolicies )
   {
      deletionPolicy.setKeepForSecsAfterRecord( keepForSecsAfterRecord );
      deletionPolicy.setKeepForSecsAfterDownload( keepForSecsAfterDownload );
      deletionPolicy.setKeepForSecsAfterRemovedFromIncident( keepForSecsAfterRemovedFromIncident );
      deletionPolicy.setKeepForSecsAfterDeleteRequested( keepForSecsAfterDeleteRequested );
      deletionPolicy.setKeepNonExportedFootage( keepNonExportedFootage );
      deletionPolicy.setKeepRecordingFootage( keepRecordingFootage );
      deletionPolicy.setForceDeleteFootage( forceDeleteFootage );
      deletionPolicy.setForceDeleteSecsAfterRecord( forceDeleteSecsAfterRecord );
      deletionPolicy.setEnableBookmarkedDeletionPolicy( enableBookmarkedDeletions );
      deletionPolicy.setAutoDeleteBookmarkedFootage( autoDeleteBookmarkedfootage );
      deletionPolicy.setKeepBookmarkedForSecsAfterRecord( keepBookmarkedForSecsAfterRecord );
      deletionPolicy.setAutoDeleteOffloadDate( autoDeleteOffloadDate );
      deletionPolicy.setProtectFootageAfterRemovedFromIncident( protectFootageAfterRemovedFromIncident );
      deletionPolicy.setWhetherToProtectFootageAfterDeletionRequest( protectFootageAfterDeleteRequested );
      deletionPolicy.setMediaUsingCategoryBasedAutoDeletion( protectByCategory );
      deletionPolicy.setSelectedMediaCategory( selectedCategory );
      deletionPolicy.setMediaCategorySpecificDeletionPolicies( mediaCategorySpecificDeletionPolicies );
      deletionPolicy.setMediaCategoryDefaultDeletionPolicies( defaultPolicies );
   }

   /**
    * Boxed getter: null means no warning level has been set.
    */
   public Integer getFilesystemWarningLevelPercent()
   {
      return filesystemWarningLevelPercent;
   }

   protected void setFilesystemWarningLevelPercent( Integer filesystemWarningLevelPercent )
   {
      this.filesystemWarningLevelPercent = filesystemWarningLevelPercent;
   }

   public long getDownloadThrottleSize()
   {
      return downloadThrottleSize;
   }

   protected void setDownloadThrottleSize( long downloadThrottleSize )
   {
      this.downloadThrottleSize = downloadThrottleSize;
   }

   /**
    * Uses a get prefix on a boolean; the property name persisted is therefore
    * enableMothballedDownloads.
    */
   public boolean getEnableMothballedDownloads()
   {
      return enableMothballedDownloads;
   }

   public void setEnableMothballedDownloads( boolean enableMothballedDownloads )
   {
      this.enableMothballedDownloads = enableMothballedDownloads;
   }

   public boolean getDownloadOldestFilesFirst()
   {
      return downloadOldestFilesFirst;
   }

   public void setDownloadOldestFilesFirst( boolean downloadOldestFirst )
   {
      this.downloadOldestFilesFirst = downloadOldestFirst;
   }

   /**
    * Persisted through WebServerConfigUserType and validated as non-null; getPublicWebUri
    * dereferences it directly.
    */
   @org.hibernate.annotations.Type(WebServerConfig.WebServerConfigUserType.class)
   @NotNull
   public WebServerConfig getWebServerConfig()
   {
      return webServerConfig;
   }

   public void setWebServerConfig( WebServerConfig webServerConfig )
   {
      this.webServerConfig = webServerConfig;
   }

   public boolean getServerUseWebSocketFeeds()
   {
      return serverUseWebSocketFeeds;
   }

   protected void setServerUseWebSocketFeeds( boolean serverUseWebSocketFeeds )
   {
      this.serverUseWebSocketFeeds = serverUseWebSocketFeeds;
   }

   /**
    * Defaults to NONE for a null field so callers never need a null check; the stored column can
    * still be null.
    */
   public AutoExportMode getAutoFileExportMode()
   {
      return autoFileExportMode != null ? autoFileExportMode : AutoExportMode.NONE;
   }

   protected void setAutoFileExportMode( AutoExportMode mode )
   {
      autoFileExportMode = mode;
   }

   /**
    * Stored as a character large object and may be null; a null or empty value is resolved by
    * autoFileExportPath().
    */
   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getAutoFileExportPath()
   {
      return autoFileExportPath;
   }

   protected void setAutoFileExportPath( String path )
   {
      this.autoFileExportPath = path;
   }

   /**
    * Not a getter by name, so it is not treated as a mapped property. An empty or null stored path
    * resolves to the absolute path of OsUtil's default auto-export directory.
    */
   public String autoFileExportPath()
   {
      return StringUtil.isEmpty( autoFileExportPath ) ? OsUtil.getDefaultAutoExportDir().getAbsolutePath() : autoFileExportPath;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getAutoFileExportName()
   {
      return autoFileExportName;
   }

   protected void setAutoFileExportName( String name )
   {
      this.autoFileExportName = name;
   }

   /**
    * Needs setDefaults to have run: an empty or null stored name falls back to
    * InitSettings.getDefaultAutoFileExportName.
    */
   public String autoFileExportName()
   {
      return StringUtil.isEmpty( autoFileExportName ) ? initSettings.getDefaultAutoFileExportName() : autoFileExportName;
   }

   /**
    * Persisted through its own user type and validated as non-null.
    */
   @org.hibernate.annotations.Type(AutoFileMetadataFile.AutoFetchMetadataFileUserType.class)
   @NotNull
   public AutoFileMetadataFile getAutoFileMetadataFile()
   {
      return autoFileMetadataFile;
   }

   public void setAutoFileMetadataFile( AutoFileMetadataFile autoFileMetadataFile )
   {
      this.autoFileMetadataFile = autoFileMetadataFile;
   }

   /**
    * Compares the enable flag and the two text fields; any difference, or a missing current
    * object, replaces the reference with newSettings itself. newSettings is dereferenced when a
    * current object exists, so it must be non-null then. When nothing is stored yet, even a null
    * argument counts as a change.
    */
   @Transient
   public boolean updateAutoFileMetadataFile( AutoFileMetadataFile newSettings )
   {
      boolean changes = false;

      if( autoFileMetadataFile != null )
      {
         if( autoFileMetadataFile.enableAutoFileMetadataFile != newSettings.enableAutoFileMetadataFile )
            changes = true;
         if( !StringUtil.areEqual( newSettings.metadataFileSuffix, autoFileMetadataFile.metadataFileSuffix ) )
            changes = true;
         if( !StringUtil.areEqual( newSettings.fileMetadataTemplate, autoFileMetadataFile.fileMetadataTemplate ) )
            changes = true;
      }
      else
      {
         changes = true;
      }

      if( changes )
         setAutoFileMetadataFile( newSettings );

      return changes;
   }

   /**
    * Null arguments keep the current value. The mode is applied first, so a call that switches to
    * FILE_EXPORT can also set the path and name; with any other mode they are left alone. Example:
    * mode NONE, new mode FILE_EXPORT, path " /exports " gives mode FILE_EXPORT, path "/exports"
    * and true.
    */
   public boolean updateExportSettings(
      AutoExportMode newAutoFileExportMode,
      String newAutoExportPath,
      String newAutoExportName,
      ExportJob.ExportDvdMedia defaultDvdMedia,
      Boolean canOverrideDvdMedia,
      Boolean incidentAutoExportEnabled,
      ExportProfile incidentAutoExportProfile,
      Boolean exportsHardwareAccelerated,
      AutoFileMetadataFile autoFileMetadataFile )
   {
      boolean updated = false;

      if( newAutoFileExportMode != null && newAutoFileExportMode != this.autoFileExportMode )
      {
         this.autoFileExportMode = newAutoFileExportMode;
         updated = true;
      }

      // trimToNull turns a blank or whitespace-only path into null, so in FILE_EXPORT mode an
      // empty input clears the stored path and autoFileExportPath() then falls back to the default
      // directory.
      newAutoExportPath = StringUtil.trimToNull( newAutoExportPath );
      if( this.autoFileExportMode == AutoExportMode.FILE_EXPORT && !StringUtil.areEqual( newAutoExportPath, autoFileExportPath ) )
      {
         this.autoFileExportPath = newAutoExportPath;
         updated = true;
      }

      // Same trimming rule as the path: a whitespace-only name becomes null and clears the stored
      // name.
      newAutoExportName = StringUtil.trimToNull( newAutoExportName );

      if( this.autoFileExportMode == AutoExportMode.FILE_EXPORT && !StringUtil.areEqual( newAutoExportName, autoFileExportName ) )
      {
         this.autoFileExportName = newAutoExportName;
         updated = true;
      }

      if( defaultDvdMedia != null && defaultDvdMedia != this.defaultDvdMedia )
      {
         this.defaultDvdMedia = defaultDvdMedia;
         updated = true;
      }

      // The Boolean argument is unboxed for the comparison with the primitive field, which is why
      // the null check must come first.
      if( canOverrideDvdMedia != null && canOverrideDvdMedia != this.canOverrideDvdMedia )
      {
         this.canOverrideDvdMedia = canOverrideDvdMedia;
         updated = true;
      }

      // Turning auto-export off also drops the profile, so a disabled setting never keeps a stale
      // profile reference.
      if( incidentAutoExportEnabled != null && incidentAutoExportEnabled != this.incidentAutoExportEnabled )
      {
         this.incidentAutoExportEnabled = incidentAutoExportEnabled;
         if( !incidentAutoExportEnabled )
         {
            this.incidentAutoExportProfile = null;
         }
         updated = true;
      }
      // Runs after the enable flag has been handled, so enabling and choosing a profile in one
      // call works; while auto-export is off a profile argument is ignored.
      if( incidentAutoExportProfile != null && this.incidentAutoExportEnabled && !ObjectUtil.areEqual( incidentAutoExportProfile, this.incidentAutoExportProfile ) )
      {
         this.incidentAutoExportProfile = incidentAutoExportProfile;
         updated = true;
      }

      if( exportsHardwareAccelerated != null && exportsHardwareAccelerated != this.exportsHardwareAccelerated )
      {
         this.exportsHardwareAccelerated = exportsHardwareAccelerated;
         updated = true;
      }

      // Delegates to updateAutoFileMetadataFile, which replaces the whole object when any of its
      // fields differs.
      if( autoFileMetadataFile != null && updateAutoFileMetadataFile( autoFileMetadataFile ) )
         updated = true;

      return updated;
   }

   /**
    * Null arguments keep the current value. Only the auto-delete age and the schedule time set the
    * returned flag; the organisation name and the two download flags are written without affecting
    * it, so a call changing only those returns false.
    */
   public boolean updateReportSettings(
      Integer autoDeleteMinAge,
      LocalTime scheduledReportTime,
      String pdfAuditLogOrganizationName,
      Boolean reportsDownloadAsZip,
      Boolean reportsDownloadAsCsv )
   {
      boolean updated = false;

      // The Integer argument is unboxed against the int field, which is why the null check must
      // come first.
      if( autoDeleteMinAge != null && autoDeleteMinAge != this.reportsAutoDeleteMinAge )
      {
         setReportsAutoDeleteMinAge( autoDeleteMinAge );
         updated = true;
      }

      if( scheduledReportTime != null && !scheduledReportTime.equals( this.scheduledReportTime ) )
      {
         setScheduledReportTime( scheduledReportTime );
         updated = true;
      }
      if( pdfAuditLogOrganizationName != null && !pdfAuditLogOrganizationName.equals( this.pdfAuditLogOrganizationName ) )
      {
         setPdfAuditLogOrganizationName( pdfAuditLogOrganizationName );
      }

      if( reportsDownloadAsZip != null )
      {
         setReportsDownloadAsZip( reportsDownloadAsZip );
      }

      if( reportsDownloadAsCsv != null )
      {
         setReportsDownloadAsCsv( reportsDownloadAsCsv );
      }

      return updated;
   }

   /**
    * Mixes two rules. Primitive arguments are always compared and written. The timecode config,
    * Bluetooth range and encrypted password are skipped when null. The streaming config is
    * compared including null, so passing null clears it. Returns true when any field changed.
    */
   public boolean updateDeviceProfileConfigSettings(
      TimecodeTrackConfigAdto timecodeTrackConfig,
      DevagentConfigurationAdto streamingConfig,
      boolean partialChargeBattery,
      boolean deviceExpectConnectivityOnCharger,
      int deviceConnectionLossRestartTime,
      String bluetoothMacAddressRange,
      boolean downloadOldestFilesFirst,
      String deviceSecurityAdminPasswordEncrypted,
      boolean shutdownWhenCharged )
   {
      boolean updated = false;

      if( timecodeTrackConfig != null && !timecodeTrackConfig.equals( this.timecodeTrackBurninConfig ) )
      {
         setTimecodeTrackConfig( timecodeTrackConfig );
         updated = true;
      }
      // ObjectUtil.areEqual is the null-aware comparison; two nulls count as equal, so a null
      // argument only changes things when a config is currently stored.
      if( !ObjectUtil.areEqual( streamingConfig, this.streamingServerConfig ) )
      {
         setStreamingServerConfig( streamingConfig );
         updated = true;
      }
      if( this.partialChargeBattery != partialChargeBattery )
      {
         setPartialChargeBattery( partialChargeBattery );
         updated = true;
      }
      if( this.shutdownWhenCharged != shutdownWhenCharged )
      {
         setShutdownWhenCharged( shutdownWhenCharged );
         updated = true;
      }
      if( this.deviceExpectConnectivityOnCharger != deviceExpectConnectivityOnCharger )
      {
         setDeviceExpectConnectivityOnCharger( deviceExpectConnectivityOnCharger );
         updated = true;
      }
      if( this.deviceConnectionLossRestartTime != deviceConnectionLossRestartTime )
      {
         setDeviceConnectionLossRestartTime( deviceConnectionLossRestartTime );
         updated = true;
      }
      if( bluetoothMacAddressRange != null && !StringUtil.areEqual( this.bluetoothMacAddressRange, bluetoothMacAddressRange ) )
      {
         setBluetoothMacAddressRange( bluetoothMacAddressRange );
         updated = true;
      }
      if( this.downloadOldestFilesFirst != downloadOldestFilesFirst )
      {
         setDownloadOldestFilesFirst( downloadOldestFilesFirst );
         updated = true;
      }
      if( deviceSecurityAdminPasswordEncrypted != null &&
          !StringUtil.areEqual( this.deviceSecurityAdminPasswordEncrypted, deviceSecurityAdminPasswordEncrypted ) )
      {
         setDeviceSecurityAdminPasswordEncrypted( deviceSecurityAdminPasswordEncrypted );
         updated = true;
      }

      return updated;
   }

   public int getReportsAutoDeleteMinAge()
   {
      return reportsAutoDeleteMinAge;
   }

   public void setReportsAutoDeleteMinAge( int minAge )
   {
      this.reportsAutoDeleteMinAge = minAge;
   }

   @NotNull
   public LocalTime getScheduledReportTime()
   {
      return scheduledReportTime;
   }

   public void setScheduledReportTime( LocalTime scheduledReportTime )
   {
      this.scheduledReportTime = scheduledReportTime;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   public String getPdfAuditLogOrganizationName()
   {
      return pdfAuditLogOrganizationName;
   }

   public void setPdfAuditLogOrganizationName( String pdfAuditLogOrganizationName )
   {
      this.pdfAuditLogOrganizationName = pdfAuditLogOrganizationName;
   }

   @NotNull
   public boolean isReportsDownloadAsZip()
   {
      return reportsDownloadAsZip;
   }

   public void setReportsDownloadAsZip( boolean reportsDownloadAsZip )
   {
      this.reportsDownloadAsZip = reportsDownloadAsZip;
   }

   @NotNull
   public boolean isReportsDownloadAsCsv()
   {
      return reportsDownloadAsCsv;
   }

   public void setReportsDownloadAsCsv( boolean reportDownloadAsCsv )
   {
      this.reportsDownloadAsCsv = reportDownloadAsCsv;
   }

   public boolean isVdsCentralManager()
   {
      return vdsCentralManager;
   }

   public void setVdsCentralManager( boolean centralManager )
   {
      vdsCentralManager = centralManager;
   }

   /**
    * Copies just the central-manager flag from another instance and reports whether it differed.
    */
   public boolean updateVdsCentralManager( Settings settings )
   {
      boolean result = false;

      if( vdsCentralManager != settings.isVdsCentralManager() )
      {
         vdsCentralManager = settings.isVdsCentralManager();
         result = true;
      }

      return result;
   }

   /**
    * Boolean getter with a get prefix; the persisted property name is vdsConnectToServer.
    */
   public boolean getVdsConnectToServer()
   {
      return vdsConnectToServer;
   }

   protected void setVdsConnectToServer( boolean newVdsConnectToServer )
   {
      vdsConnectToServer = newVdsConnectToServer;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getVdsSiteIdentifier()
   {
      return vdsSiteIdentifier;
   }

   protected void setVdsSiteIdentifier( String identifier )
   {
      vdsSiteIdentifier = identifier;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getVdsSitePassword()
   {
      return vdsSitePassword;
   }

   protected void setVdsSitePassword( String password )
   {
      vdsSitePassword = password;
   }

   /**
    * The property is named cvmHost, but the column keeps the name vds_server_rmi_host, as the port
    * and SSL columns below do.
    */
   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( name = "vds_server_rmi_host" )
   public String getCvmHost()
   {
      return cvmHost;
   }

   protected void setCvmHost( String host )
   {
      cvmHost = host;
   }

   /**
    * Public accessor with the fallback applied: a null stored port yields
    * Brand.getDefaultWebListenPort(). The raw, possibly null, getter below is protected.
    */
   public int cvmPort()
   {
      return cvmPort == null ? Brand.getDefaultWebListenPort() : cvmPort;
   }

   @Column( name = "vds_server_rmi_port" )
   protected Integer getCvmPort()
   {
      return cvmPort;
   }

   protected void setCvmPort( Integer port )
   {
      cvmPort = port;
   }

   @Column( name = "vds_server_rmi_use_ssl", nullable = false )
   public boolean getCvmUseSsl()
   {
      return cvmUseSsl;
   }

   protected void setCvmUseSsl( boolean useSsl )
   {
      cvmUseSsl = useSsl;
   }

   @Column( nullable = false )
   public boolean getVdsFetchSiteSecret()
   {
      return vdsFetchSiteSecret;
   }

   public void setVdsFetchSiteSecret( boolean vdsFetchSiteSecret )
   {
      this.vdsFetchSiteSecret = vdsFetchSiteSecret;
   }

   @Column( nullable = false )
   public boolean getVdsAutoFetchMetadata()
   {
      return vdsAutoFetchMetadata;
   }

   public void setVdsAutoFetchMetadata( boolean vdsAutoFetchMetadata )
   {
      this.vdsAutoFetchMetadata = vdsAutoFetchMetadata;
   }

   @Column( nullable = false )
   public AutoFetchFootageMode getVdsAutoFetchFootage()
   {
      return vdsAutoFetchFootage;
   }

   public void setVdsAutoFetchFootage( AutoFetchFootageMode vdsAutoFetchFootage )
   {
      this.vdsAutoFetchFootage = vdsAutoFetchFootage;
   }

   /**
    * Reads the other instance's fields directly, so a null cvmPort or null strings there mean
    * "keep the current value" in the overload it calls.
    */
   public boolean updateVdsSiteSettings( Settings newSettings )
   {
      return updateVdsSiteSettings(
         newSettings.vdsConnectToServer,
         newSettings.cvmHost,
         newSettings.cvmPort,
         newSettings.cvmUseSsl,
         newSettings.vdsSiteIdentifier,
         newSettings.vdsSitePassword,
         newSettings.vdsFetchSiteSecret );
   }

   /**
    * Copies only the web server config and the WebSocket-feed flag from another instance; the
    * overload skips a null config.
    */
   public boolean updateVdsServerSettings( Settings newSettings )
   {
      return updateVdsServerSettings(
         newSettings.webServerConfig,
         newSettings.serverUseWebSocketFeeds );
   }

   /**
    * Null arguments keep the current value. The host is stricter: an empty string is also ignored.
    * The identifier and password are replaced even by an empty string, as long as it differs.
    * Returns true when any field changed.
    */
   public boolean updateVdsSiteSettings(
      Boolean newVdsConnectToServer,
      String newVdsServerRmiHost,
      Integer newVdsServerRmiPort,
      Boolean newVdsServerRmiUseSsl,
      String vdsSiteIdentifier,
      String newVdsSitePassword,
      Boolean vdsFetchSiteSecret )
   {
      boolean updated = false;

      // Boolean.equals boxes the primitive field for the comparison, so equal values count as
      // unchanged.
      if( newVdsConnectToServer != null && !newVdsConnectToServer.equals( this.vdsConnectToServer ) )
      {
         this.vdsConnectToServer = newVdsConnectToServer;
         updated = true;
      }
      if( vdsSiteIdentifier != null && !StringUtil.areEqual( vdsSiteIdentifier, this.vdsSiteIdentifier ) )
      {
         this.vdsSiteIdentifier = vdsSiteIdentifier;
         updated = true;
      }
      if( newVdsSitePassword != null && !StringUtil.areEqual( newVdsSitePassword, this.vdsSitePassword ) )
      {
         this.vdsSitePassword = newVdsSitePassword;
         updated = true;
      }

      if( StringUtil.isNotEmpty( newVdsServerRmiHost ) && !StringUtil.areEqual( newVdsServerRmiHost, this.cvmHost ) )
      {
         this.cvmHost = newVdsServerRmiHost;
         updated = true;
      }
      // Integer.equals compares by value, so a stored null port is replaced by any non-null
      // argument.
      if( newVdsServerRmiPort != null && !newVdsServerRmiPort.equals( this.cvmPort ) )
      {
         updated = true;
         this.cvmPort = newVdsServerRmiPort;
      }
      if( newVdsServerRmiUseSsl != null && !newVdsServerRmiUseSsl.equals( this.cvmUseSsl ) )
      {
         updated = true;
         this.cvmUseSsl = newVdsServerRmiUseSsl;
      }
      if( vdsFetchSiteSecret != null && vdsFetchSiteSecret != this.vdsFetchSiteSecret )
      {
         updated = true;
         this.vdsFetchSiteSecret = vdsFetchSiteSecret;
      }

      return updated;
   }

   public boolean updateVdsServerSettings(
      WebServerConfig webServerConfig,
      Boolean useWebSocketFeeds )
   {
      boolean updated = false;

      if( webServerConfig != null && !ObjectUtil.areEqual( this.webServerConfig, webServerConfig ) )
      {
         this.webServerConfig = webServerConfig;
         updated = true;
      }

      if( useWebSocketFeeds != null && this.serverUseWebSocketFeeds != useWebSocketFeeds )
      {
         this.serverUseWebSocketFeeds = useWebSocketFeeds;
         updated = true;
      }

      return updated;
   }

   public boolean updateVdsAutoFetchSettings( Settings newSettings )
   {
      return updateVdsAutoFetchSettings(
         newSettings.vdsAutoFetchMetadata,
         newSettings.vdsAutoFetchFootage,
         newSettings.vdsCongestionWarningEnabled,
         newSettings.vdsCongestionWarningTimeHours,
         newSettings.vdsAutoCancelEnabled,
         newSettings.vdsAutoCancelTimeHours );
   }

   /**
    * All values are compared directly, including the footage mode, so unlike most update methods
    * nothing here is skipped for null; a null mode is stored as null.
    */
   public boolean updateVdsAutoFetchSettings(
      boolean vdsAutoFetchMetadata,
      AutoFetchFootageMode vdsAutoFetchFootage,
      boolean vdsCongestionWarningEnabled,
      int vdsCongestionWarningTimeHours,
      boolean vdsAutoCancelEnabled,
      int vdsAutoCancelTimeHours )

   {
      boolean updated = false;

      if( this.vdsAutoFetchMetadata != vdsAutoFetchMetadata )
      {
         this.vdsAutoFetchMetadata = vdsAutoFetchMetadata;
         updated = true;
      }

      if( this.vdsAutoFetchFootage != vdsAutoFetchFootage )
      {
         this.vdsAutoFetchFootage = vdsAutoFetchFootage;
         updated = true;
      }

      if( this.vdsCongestionWarningEnabled != vdsCongestionWarningEnabled )
      {
         this.vdsCongestionWarningEnabled = vdsCongestionWarningEnabled;
         updated = true;
      }

      if( this.vdsCongestionWarningTimeHours != vdsCongestionWarningTimeHours )
      {
         this.vdsCongestionWarningTimeHours = vdsCongestionWarningTimeHours;
         updated = true;
      }

      if( this.vdsAutoCancelEnabled != vdsAutoCancelEnabled )
      {
         this.vdsAutoCancelEnabled = vdsAutoCancelEnabled;
         updated = true;
      }

      if( this.vdsAutoCancelTimeHours != vdsAutoCancelTimeHours )
      {
         this.vdsAutoCancelTimeHours = vdsAutoCancelTimeHours;
         updated = true;
      }

      return updated;
   }

   /**
    * The argument order matters: clock synchronisation comes before device images and audit-log
    * deletion policies, matching the parameter list of the overload.
    */
   public boolean updateVdsReplicationSettings( Settings newSettings )
   {
      return updateVdsReplicationSettings(
         newSettings.vdsShareKeyConfiguration,
         newSettings.vdsReplicateRoles,
         newSettings.vdsReplicateUsers,
         newSettings.vdsReplicateDeviceProfiles,
         newSettings.vdsReplicateWifiProfiles,
         newSettings.vdsReplicateVehicleNetworkProfiles,
         newSettings.vdsReplicateVideoDeletionPolicies,
         newSettings.vdsReplicateReportDeletionPolicies,
         newSettings.vdsReplicateExportDeletionPolicies,
         newSettings.vdsReplicateIncidentDeletionPolicies,
         newSettings.vdsReplicateUserDefinedFields,
         newSettings.vdsSynchroniseSiteClocks,
         newSettings.vdsReplicateDeviceImages,
         newSettings.vdsReplicateAuditLogsDeletionPolicies );
   }

   /**
    * All-or-nothing: if any of the fourteen flags differs, every flag is overwritten, and the
    * method returns true.
    */
   public boolean updateVdsReplicationSettings(
      boolean vdsShareKeyConfiguration,
      boolean vdsReplicateRoles,
      boolean vdsReplicateUsers,
      boolean vdsReplicateDeviceProfiles,
      boolean vdsReplicateWifiProfiles,
      boolean vdsReplicateVehicleNetworkProfiles,
      boolean vdsReplicateVideoDeletionPolicies,
      boolean vdsReplicateReportDeletionPolicies,
      boolean vdsReplicateExportDeletionPolicies,
      boolean vdsReplicateIncidentDeletionPolicies,
      boolean vdsReplicateUserDefinedFields,
      boolean vdsReplicateSynchroniseClocks,
      boolean vdsReplicateDeviceImages,
      boolean vdsReplicateAuditLogsDeletionPolicies )
   {
      boolean updated = false;

      if( this.vdsShareKeyConfiguration != vdsShareKeyConfiguration ||
          this.vdsReplicateRoles != vdsReplicateRoles ||
          this.vdsReplicateUsers != vdsReplicateUsers ||
          this.vdsReplicateDeviceProfiles != vdsReplicateDeviceProfiles ||
          this.vdsReplicateWifiProfiles != vdsReplicateWifiProfiles ||
          this.vdsReplicateVehicleNetworkProfiles != vdsReplicateVehicleNetworkProfiles ||
          this.vdsReplicateVideoDeletionPolicies != vdsReplicateVideoDeletionPolicies ||
          this.vdsReplicateReportDeletionPolicies != vdsReplicateReportDeletionPolicies ||
          this.vdsReplicateExportDeletionPolicies != vdsReplicateExportDeletionPolicies ||
          this.vdsReplicateIncidentDeletionPolicies != vdsReplicateIncidentDeletionPolicies ||
          this.vdsReplicateUserDefinedFields != vdsReplicateUserDefinedFields ||
          this.vdsSynchroniseSiteClocks != vdsReplicateSynchroniseClocks ||
          this.vdsReplicateDeviceImages != vdsReplicateDeviceImages ||
          this.vdsReplicateAuditLogsDeletionPolicies != vdsReplicateAuditLogsDeletionPolicies )
      {
         this.vdsShareKeyConfiguration = vdsShareKeyConfiguration;
         this.vdsReplicateRoles = vdsReplicateRoles;
         this.vdsReplicateUsers = vdsReplicateUsers;
         this.vdsReplicateDeviceProfiles = vdsReplicateDeviceProfiles;
         this.vdsReplicateWifiProfiles = vdsReplicateWifiProfiles;
         this.vdsReplicateVehicleNetworkProfiles = vdsReplicateVehicleNetworkProfiles;
         this.vdsReplicateVideoDeletionPolicies = vdsReplicateVideoDeletionPolicies;
         this.vdsReplicateReportDeletionPolicies = vdsReplicateReportDeletionPolicies;
         this.vdsReplicateExportDeletionPolicies = vdsReplicateExportDeletionPolicies;
         this.vdsReplicateIncidentDeletionPolicies = vdsReplicateIncidentDeletionPolicies;
         this.vdsReplicateUserDefinedFields = vdsReplicateUserDefinedFields;
         this.vdsSynchroniseSiteClocks = vdsReplicateSynchroniseClocks;
         this.vdsReplicateDeviceImages = vdsReplicateDeviceImages;
         this.vdsReplicateAuditLogsDeletionPolicies = vdsReplicateAuditLogsDeletionPolicies;

         // Checked only when the JVM runs with assertions enabled. It fires after all fields are
         // already assigned, so a failing call leaves the new values in place.
         assert !this.vdsReplicateUsers || this.vdsReplicateRoles;
         updated = true;
      }

      return updated;
   }

   /**
    * Resets the site connection to an unconfigured state, using empty strings rather than null for
    * the text fields and the brand's default port. Auto-fetch, replication and central-manager
    * settings are left untouched.
    */
   public void clearVdsConfiguration()
   {
      vdsConnectToServer = false;
      vdsSiteIdentifier = "";
      vdsSitePassword = "";
      cvmHost = "";
      cvmPort = Brand.getDefaultWebListenPort();
      cvmUseSsl = false;
      vdsFetchSiteSecret = false;
   }

   @Column( nullable = false )
   public BackupMode getBackupMode()
   {
      return backupMode;
   }

   /**
    * Private setter; within this class it is called only from updateBackupSettings, which performs
    * the change check.
    */
   private void setBackupMode( BackupMode mode )
   {
      this.backupMode = mode;
   }

   @Column( nullable = false )
   public long getBackupInterval()
   {
      return backupInterval;
   }

   private void setBackupInterval( long interval )
   {
      this.backupInterval = interval;
   }

   @Column( nullable = false )
   public int getBackupRetainDays()
   {
      return backupRetainDays;
   }

   /**
    * Declared non-null; together with the retained days this gives the full retention span.
    */
   @Column( nullable = false )
   public int getBackupRetainHours()
   {
      return backupRetainHours;
   }

   private void setBackupRetainDays( int retainDays )
   {
      this.backupRetainDays = retainDays;
   }

   private void setBackupRetainHours( int retainHours )
   {
      this.backupRetainHours = retainHours;
   }

   /**
    * Transient and taken from InitSettings, so it needs setDefaults and ignores the
    * backupAvoidBusyTimes field written by updateBackupSettings.
    */
   @Transient
   public boolean getBackupAvoidBusyTimes()
   {
      return initSettings.getBackupAvoidBusyTimes();
   }

   private void setBackupAvoidBusyTimes( boolean avoidBusyTimes )
   {
      this.backupAvoidBusyTimes = avoidBusyTimes;
   }

   /**
    * Builds a fresh value object from the current getters on each call; it includes the
    * InitSettings flag, so it needs setDefaults.
    */
   public BackupSettings backupSettings()
   {
      return new BackupSettings(
         getBackupMode(),
         getBackupInterval(),
         getBackupAvoidBusyTimes(),
         getBackupRetainDays(),
         getBackupRetainHours() );
   }

   /**
    * Null arguments keep the current value. Boxed values are compared with equals against the
    * autoboxed fields, so Long 3600 against a stored 3600 counts as unchanged. Returns true when
    * any field changed.
    */
   @Transient
   public boolean updateBackupSettings(
      BackupMode mode,
      Long interval,
      Integer retainDays,
      Integer retainHours,
      Boolean avoidBusyTimes )
   {
      boolean updated = false;

      if( mode != null && mode != backupMode )
      {
         setBackupMode( mode );
         updated = true;
      }

      if( interval != null && !interval.equals( backupInterval ) )
      {
         setBackupInterval( interval );
         updated = true;
      }

      if( retainDays != null && !retainDays.equals( backupRetainDays ) )
      {
         setBackupRetainDays( retainDays );
         updated = true;
      }

      if( retainHours != null && !retainHours.equals( backupRetainHours ) )
      {
         setBackupRetainHours( retainHours );
         updated = true;
      }

      if( avoidBusyTimes != null && !avoidBusyTimes.equals( backupAvoidBusyTimes ) )
      {
         setBackupAvoidBusyTimes( avoidBusyTimes );
         updated = true;
      }

      return updated;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getServerLocale()
   {
      return serverLocale;
   }

   public void setServerLocale( String serverLocale )
   {
      this.serverLocale = serverLocale;
   }

   @NotNull
   public boolean getUseServerLocaleForLogin()
   {
      return useServerLocaleForLogin;
   }

   public void setUseServerLocaleForLogin( boolean useServerLocaleForLogin )
   {
      this.useServerLocaleForLogin = useServerLocaleForLogin;
   }

   /**
    * The getter name is upper-case WG, so the column name is given explicitly; the value is
    * derived from the server locale by updateLocaleSettings.
    */
   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( name = "wg_default_locale" )
   @NotNull
   public String getWGDefaultLocale()
   {
      return wgDefaultLocale;
   }

   public void setWGDefaultLocale( String wgDefaultLocale )
   {
      this.wgDefaultLocale = wgDefaultLocale;
   }

   /**
    * Maps a server locale to one of three defaults. Examples: null gives "en_US", "fr_CA" gives
    * "fr_FR", "en" and "en_GB" give "en_GB", "en_AU" and "de_DE" give "en_US". Matching is
    * case-sensitive, so "FR" falls to "en_US".
    */
   @Transient
   public static String calculateWGDefaultLocale( String serverLocale )
   {
      String defaultLocale;

      if( serverLocale == null )
         return "en_US";
      else if( serverLocale.startsWith( "fr" ) )
         defaultLocale = "fr_FR";
      else if( serverLocale.equals( "en_GB" ) || serverLocale.equals( "en" ) )
         defaultLocale = "en_GB";
      else
         defaultLocale = "en_US";

      return defaultLocale;
   }

   /**
    * Null-aware comparison, so passing null clears the map settings when some are stored; the new
    * object is kept by reference.
    */
   @Transient
   public boolean updateWebMapSettings(
      MapSettings newMapSettings )
   {
      boolean changes = !ObjectUtil.areEqual( newMapSettings, mapSettings );
      if( changes )
         setMapSettings( newMapSettings );
      return changes;
   }

   /**
    * Overwrites every web-login value on each call; nulls become empty strings or defaults, except
    * the warning text and the elevation timeout, which are stored as given.
    */
   @Transient
   public void updateWebLoginSettings(
      String loginWarning,
      boolean requireUserAgreement,
      String userAgreement,
      String userAgreementTitle,
      String userAgreementAcceptanceText,
      Integer sessionTimeOut,
      Integer escalationTimeoutMinutes,
      Boolean escalationRequiresPassword )
   {
      this.webLoginWarning = loginWarning;
      // The change check must run before the fields are overwritten below. The new timestamp is
      // one second ahead of the current clock, for example 12:00:00.000 becomes 12:00:01.000.
      if( !StringUtil.areEqual( userAgreement, webLoginUserAgreement ) || requireUserAgreement != this.requireUserAgreement )
         lastUserAgreementChange = new Date( System.currentTimeMillis() + 1000L );
      this.requireUserAgreement = requireUserAgreement;
      this.webLoginUserAgreement = (userAgreement != null ? userAgreement : "");
      this.userAgreementTitle = (userAgreementTitle != null ? userAgreementTitle : "");
      this.userAgreementAcceptanceText = (userAgreementAcceptanceText != null ? userAgreementAcceptanceText : "");
      this.sessionTimeout = (sessionTimeOut != null ? sessionTimeOut : 10); // set default
      this.elevationTimeoutMinutes = escalationTimeoutMinutes;
      // Null means "require a password", so elevation never loses the password check by omission.
      this.elevationRequiresPassword = (escalationRequiresPassword != null ? escalationRequiresPassword : true); // set default
   }

   /**
    * Replaces the realm settings outright with no change detection, and null is accepted.
    */
   public void updateAuthenticationSettings( RealmsSettings realmsSettings )
   {
      this.realmsSettings = realmsSettings;
   }

   /**
    * Both values are replaced unconditionally; nothing reports whether they changed.
    */
   public void updateLoginTwoFactorAuthenticationSettings(
      TwoFactorAuthenticationType twoFactorAuthenticationType,
      LoginByEmailSettings loginByEmailSettings )
   {
      this.twoFactorAuthenticationType = twoFactorAuthenticationType;
      setLoginByEmailSettings( loginByEmailSettings );
   }

   /**
    * Writes all seven firmware values unconditionally. Note the parameter order: the vehicle
    * auto-upgrade flag comes last, not beside the general flag.
    */
   public void updateFirmwareSettings(
      boolean firmwareAutoUpgradeEnabled,
      boolean dcAutoUpgradeEnabled,
      int dcAutoUpgradeWindowStartTime,
      int dcAutoUpgradeWindowEndTime,
      boolean ecAutoUpgradeEnabled,
      boolean firmwareUseLatestByDefault,
      boolean firmwareVehicleAutoUpgradeEnabled )
   {
      this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
      this.firmwareVehicleAutoUpgradeEnabled = firmwareVehicleAutoUpgradeEnabled;
      this.dcAutoUpgradeEnabled = dcAutoUpgradeEnabled;
      this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
      this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
      this.ecAutoUpgradeEnabled = ecAutoUpgradeEnabled;
      this.firmwareUseLatestByDefault = firmwareUseLatestByDefault;
   }

   /**
    * Disabling backups keeps the old retention values so they return on re-enabling. Example:
    * (false, 7, 0) sets DISABLED and leaves days and hours as they were.
    */
   public void updateBackupsSettings(
      boolean backupEnabled,
      int backupRetainDays,
      int backupRetainHours )
   {
      this.backupMode = backupEnabled ? BackupMode.ENABLED : BackupMode.DISABLED;

      if( backupEnabled )
      {
         this.backupRetainDays = backupRetainDays;
         this.backupRetainHours = backupRetainHours;
      }
   }

   public boolean isDeviceDiscoveryEnabled()
   {
      return deviceDiscoveryEnabled;
   }

   /**
    * One-line setter, public unlike most device setters, which are protected.
    */
   public void setDeviceDiscoveryEnabled( boolean enabled ) { deviceDiscoveryEnabled = enabled; }

   protected void setTouchAssignFullBatteryRequired( boolean required )
   {
      this.touchAssignFullBatteryRequired = required;
   }

   public boolean isTouchAssignFullBatteryRequired()
   {
      return touchAssignFullBatteryRequired;
   }

   @Column( nullable = false )
   public int getTouchAssignMinChargeTimeMinutes()
   {
      return touchAssignMinChargeTimeMinutes;
   }

   protected void setTouchAssignMinChargeTimeMinutes( int touchAssignMinChargeTimeMinutes )
   {
      this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
   }

   @Column( nullable = false )
   public DeviceAssignmentMode getDefaultDeviceAssignmentMode()
   {
      return defaultDeviceAssignmentMode;
   }

   public void setDefaultDeviceAssignmentMode( DeviceAssignmentMode defaultDeviceAssignmentMode )
   {
      this.defaultDeviceAssignmentMode = defaultDeviceAssignmentMode;
   }

   @Column( nullable = false )
   public int getSessionTimeout()
   {
      return sessionTimeout;
   }

   public void setSessionTimeout( int sessionTimeout )
   {
      this.sessionTimeout = sessionTimeout;
   }

   /**
    * Nullable column; the getter substitutes DVDR, so callers always get a value.
    */
   @Column( nullable = true )
   public ExportJob.ExportDvdMedia getDefaultDvdMedia()
   {
      return defaultDvdMedia != null ? defaultDvdMedia : ExportJob.ExportDvdMedia.DVDR;
   }

   public void setDefaultDvdMedia( ExportJob.ExportDvdMedia media )
   {
      this.defaultDvdMedia = media;
   }

   public boolean getCanOverrideDvdMedia()
   {
      return canOverrideDvdMedia;
   }

   public void setCanOverrideDvdMedia( boolean canOverrideDvdMedia )
   {
      this.canOverrideDvdMedia = canOverrideDvdMedia;
   }

   public boolean getIncidentAutoExportEnabled()
   {
      return incidentAutoExportEnabled;
   }

   public void setIncidentAutoExportEnabled( boolean incidentAutoExportEnabled )
   {
      this.incidentAutoExportEnabled = incidentAutoExportEnabled;
   }

   /**
    * Lazily loaded many-to-one; updateExportSettings clears it whenever auto-export is switched
    * off.
    */
   @ManyToOne( fetch = FetchType.LAZY )
   @JoinColumn( name = "incident_auto_export_profile_id",
                nullable = true )
   public ExportProfile getIncidentAutoExportProfile()
   {
      return incidentAutoExportProfile;
   }

   public void setIncidentAutoExportProfile( ExportProfile incidentAutoExportProfile )
   {
      this.incidentAutoExportProfile = incidentAutoExportProfile;
   }

   public boolean isExportsHardwareAccelerated()
   {
      return exportsHardwareAccelerated;
   }

   public void setExportsHardwareAccelerated( boolean exportsHardwareAccelerated )
   {
      this.exportsHardwareAccelerated = exportsHardwareAccelerated;
   }

   /**
    * Null arguments keep the current value, except the default device profile, which is compared
    * by reference and stored even when null. Returns true when any field changed.
    */
   public boolean updateDevicesSettings(
      Boolean discoveryEnabled,
      Boolean touchAssignFullBatteryRequired,
      Integer touchAssignMinChargeTimeMinutes,
      DeviceAssignmentMode defaultDeviceAssignmentMode,
      Boolean externalAppConfigEnabled,
      Boolean showQrCodeBootstrapScreen,
      Long downloadThrottleSize,
      Boolean enableMothballedDownloads,
      Boolean partialChargeBattery,
      Boolean deviceExpectConnectivityOnCharger,
      Integer deviceConnectionLossRestartTime,
      Boolean shiftLongFieldTrips,
      Integer maxShiftTimeMinutes,
      String bluetoothMacAddressRange,
      Boolean deviceFootageSigningEnabled,
      Boolean downloadOldestFirst,
      String defaultOwnerUsername,
      Boolean deviceMaintenanceDockedEnabled,
      Boolean scheduledDeviceMaintenanceEnabled,
      Integer scheduledDeviceMaintenanceHour,
      Boolean shutdownWhenCharged,
      DeviceProfileFamily defaultDeviceProfile )
   {
      boolean updated = false;

      if( discoveryEnabled != null )
      {
         // Uses |= so the flag is raised only on a real change, but the field is assigned
         // regardless, which is harmless when equal.
         updated |= discoveryEnabled != this.deviceDiscoveryEnabled;
         this.deviceDiscoveryEnabled = discoveryEnabled;
      }
      if( touchAssignFullBatteryRequired != null )
      {
         updated |= touchAssignFullBatteryRequired != this.touchAssignFullBatteryRequired;
         this.touchAssignFullBatteryRequired = touchAssignFullBatteryRequired;
      }
      // Only update touchAssignMinChargeTimeMinutes when a full battery is not required.
      if( touchAssignMinChargeTimeMinutes != null &&
          !touchAssignMinChargeTimeMinutes.equals( this.touchAssignMinChargeTimeMinutes ) &&
          touchAssignFullBatteryRequired != null &&
          !touchAssignFullBatteryRequired )
      {
         updated = true;
         this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
      }
      if( defaultDeviceAssignmentMode != null && defaultDeviceAssignmentMode != this.defaultDeviceAssignmentMode )
      {
         updated = true;
         this.defaultDeviceAssignmentMode = defaultDeviceAssignmentMode;
      }
      if( externalAppConfigEnabled != null && externalAppConfigEnabled != this.externalAppConfigEnabled )
      {
         updated = true;
         this.externalAppConfigEnabled = externalAppConfigEnabled;
      }
      if( showQrCodeBootstrapScreen != null && showQrCodeBootstrapScreen != this.showQrCodeBootstrapScreen )
      {
         updated = true;
         this.showQrCodeBootstrapScreen = showQrCodeBootstrapScreen;
      }
      // The Long argument is unboxed against the primitive field, which the null check guards.
      if( downloadThrottleSize != null && downloadThrottleSize != this.downloadThrottleSize )
      {
         updated = true;
         this.downloadThrottleSize = downloadThrottleSize;
      }
      if( enableMothballedDownloads != null && enableMothballedDownloads != this.enableMothballedDownloads )
      {
         updated = true;
         this.enableMothballedDownloads = enableMothballedDownloads;
      }
      if( partialChargeBattery != null && partialChargeBattery != this.partialChargeBattery )
      {
         updated = true;
         this.partialChargeBattery = partialChargeBattery;
      }
      if( deviceExpectConnectivityOnCharger != null && deviceExpectConnectivityOnCharger != this.deviceExpectConnectivityOnCharger )
      {
         updated = true;
         this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
      }
      if( deviceConnectionLossRestartTime != null && deviceConnectionLossRestartTime != this.deviceConnectionLossRestartTime )
      {
         updated = true;
         this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
      }
      if( shiftLongFieldTrips != null && shiftLongFieldTrips != this.shiftLongFieldTrips )
      {
         updated = true;
         this.shiftLongFieldTrips = shiftLongFieldTrips;
      }
      if( maxShiftTimeMinutes != null && maxShiftTimeMinutes != this.maxShiftTimeMinutes )
      {
         updated = true;
         this.maxShiftTimeMinutes = maxShiftTimeMinutes;
      }
      if( bluetoothMacAddressRange != null &&
          !StringUtil.areEqual( bluetoothMacAddressRange, this.bluetoothMacAddressRange ) )
      {
         updated = true;
         this.bluetoothMacAddressRange = bluetoothMacAddressRange;
      }
      if( deviceFootageSigningEnabled != null &&
          deviceFootageSigningEnabled != this.deviceFootageSigningEnabled )
      {
         updated = true;
         this.deviceFootageSigningEnabled = deviceFootageSigningEnabled;
      }
      if( deviceMaintenanceDockedEnabled != null &&
          deviceMaintenanceDockedEnabled != this.deviceMaintenanceDockedEnabled )
      {
         updated = true;
         this.deviceMaintenanceDockedEnabled = deviceMaintenanceDockedEnabled;
      }
      if( scheduledDeviceMaintenanceEnabled != null &&
          scheduledDeviceMaintenanceEnabled != deviceScheduledMaintenanceEnabled )
      {
         updated = true;
         deviceScheduledMaintenanceEnabled = scheduledDeviceMaintenanceEnabled;
      }
      // Objects.equals boxes the int field, so the comparison is by value.
      if( scheduledDeviceMaintenanceHour != null &&
          !Objects.equals( scheduledDeviceMaintenanceHour, deviceScheduledMaintenanceHour ) )
      {
         updated = true;
         deviceScheduledMaintenanceHour = scheduledDeviceMaintenanceHour;
      }
      if( downloadOldestFirst != null && downloadOldestFirst != downloadOldestFilesFirst )
      {
         updated = true;
         downloadOldestFilesFirst = downloadOldestFirst;
      }
      if( defaultOwnerUsername != null && !StringUtil.areEqual( defaultOwnerUsername, this.defaultOwnerUsername ) )
      {
         updated = true;
         this.defaultOwnerUsername = defaultOwnerUsername;
      }
      if( shutdownWhenCharged != null && shutdownWhenCharged != this.shutdownWhenCharged )
      {
         updated = true;
         this.shutdownWhenCharged = shutdownWhenCharged;
      }
      // Runs without a null check, unlike the others: a null argument replaces the stored family
      // with null.
      if( defaultDeviceProfileFamily != defaultDeviceProfile )
      {
         setDefaultDeviceProfileFamily( defaultDeviceProfile );
         updated = true;
      }

      return updated;
   }

   @Transient
   public InitSettings getInitSettings()
   {
      return initSettings;
   }

   /**
    * Minutes to milliseconds. The first multiplication is in int and the final one in long; 10
    * minutes gives 600000.
    */
   @Transient
   public long getSessionTimeoutMs()
   {
      return getSessionTimeout() * 60 * 1000L;
   }

   public boolean isVdsCongestionWarningEnabled()
   {
      return vdsCongestionWarningEnabled;
   }

   public void setVdsCongestionWarningEnabled( boolean vdsCongestionWarningEnabled )
   {
      this.vdsCongestionWarningEnabled = vdsCongestionWarningEnabled;
   }

   public int getVdsCongestionWarningTimeHours()
   {
      return vdsCongestionWarningTimeHours;
   }

   public void setVdsCongestionWarningTimeHours( int vdsCongestionWarningTimeHours )
   {
      this.vdsCongestionWarningTimeHours = vdsCongestionWarningTimeHours;
   }

   public boolean isVdsAutoCancelEnabled()
   {
      return vdsAutoCancelEnabled;
   }

   public void setVdsAutoCancelEnabled( boolean vdsAutoCancelEnabled )
   {
      this.vdsAutoCancelEnabled = vdsAutoCancelEnabled;
   }

   public int getVdsAutoCancelTimeHours()
   {
      return vdsAutoCancelTimeHours;
   }

   public void setVdsAutoCancelTimeHours( int vdsAutoCancelTimeHours )
   {
      this.vdsAutoCancelTimeHours = vdsAutoCancelTimeHours;
   }

   public boolean getVdsShareKeyConfiguration()
   {
      return vdsShareKeyConfiguration;
   }

   public void setVdsShareKeyConfiguration( boolean vdsShareKeyConfiguration )
   {
      this.vdsShareKeyConfiguration = vdsShareKeyConfiguration;
   }

   public boolean getVdsReplicateRoles()
   {
      return vdsReplicateRoles;
   }

   public void setVdsReplicateRoles( boolean vdsReplicateRoles )
   {
      this.vdsReplicateRoles = vdsReplicateRoles;
   }

   public boolean getVdsReplicateUsers()
   {
      return vdsReplicateUsers;
   }

   public void setVdsReplicateUsers( boolean vdsReplicateUsers )
   {
      this.vdsReplicateUsers = vdsReplicateUsers;
   }

   public boolean getVdsReplicateDeviceProfiles()
   {
      return vdsReplicateDeviceProfiles;
   }

   public void setVdsReplicateDeviceProfiles( boolean vdsReplicateDeviceProfiles )
   {
      this.vdsReplicateDeviceProfiles = vdsReplicateDeviceProfiles;
   }

   public boolean getVdsReplicateWifiProfiles()
   {
      return vdsReplicateWifiProfiles;
   }

   public void setVdsReplicateWifiProfiles( boolean vdsReplicateWifiProfiles )
   {
      this.vdsReplicateWifiProfiles = vdsReplicateWifiProfiles;
   }

   public boolean getVdsReplicateVehicleNetworkProfiles()
   {
      return vdsReplicateVehicleNetworkProfiles;
   }

   public void setVdsReplicateVehicleNetworkProfiles( boolean vdsReplicateVehicleNetworkProfiles )
   {
      this.vdsReplicateVehicleNetworkProfiles = vdsReplicateVehicleNetworkProfiles;
   }

   public boolean getVdsReplicateVideoDeletionPolicies()
   {
      return vdsReplicateVideoDeletionPolicies;
   }

   public void setVdsReplicateVideoDeletionPolicies( boolean vdsReplicateVideoDeletionPolicies )
   {
      this.vdsReplicateVideoDeletionPolicies = vdsReplicateVideoDeletionPolicies;
   }

   public boolean getVdsReplicateReportDeletionPolicies()
   {
      return vdsReplicateReportDeletionPolicies;
   }

   public void setVdsReplicateReportDeletionPolicies( boolean vdsReplicateReportDeletionPolicies )
   {
      this.vdsReplicateReportDeletionPolicies = vdsReplicateReportDeletionPolicies;
   }

   public boolean getVdsReplicateExportDeletionPolicies()
   {
      return vdsReplicateExportDeletionPolicies;
   }

   public void setVdsReplicateExportDeletionPolicies( boolean vdsReplicateExportDeletionPolicies )
   {
      this.vdsReplicateExportDeletionPolicies = vdsReplicateExportDeletionPolicies;
   }

   public boolean getVdsReplicateIncidentDeletionPolicies()
   {
      return vdsReplicateIncidentDeletionPolicies;
   }

   public void setVdsReplicateIncidentDeletionPolicies( boolean vdsReplicateIncidentDeletionPolicies )
   {
      this.vdsReplicateIncidentDeletionPolicies = vdsReplicateIncidentDeletionPolicies;
   }

   public boolean getVdsReplicateAuditLogsDeletionPolicies()
   {
      return vdsReplicateAuditLogsDeletionPolicies;
   }

   public void setVdsReplicateAuditLogsDeletionPolicies( boolean vdsReplicateAuditLogsDeletionPolicies )
   {
      this.vdsReplicateAuditLogsDeletionPolicies = vdsReplicateAuditLogsDeletionPolicies;
   }

   public boolean getVdsReplicateUserDefinedFields()
   {
      return vdsReplicateUserDefinedFields;
   }

   public void setVdsReplicateUserDefinedFields( boolean vdsReplicateUserDefinedFields )
   {
      this.vdsReplicateUserDefinedFields = vdsReplicateUserDefinedFields;
   }

   public boolean getVdsReplicateDeviceImages()
   {
      return vdsReplicateDeviceImages;
   }

   public void setVdsReplicateDeviceImages( boolean vdsReplicateDeviceImages )
   {
      this.vdsReplicateDeviceImages = vdsReplicateDeviceImages;
   }

   /**
    * Persisted through MapSettingsUserType and validated as non-null; updateWebMapSettings
    * replaces it by reference.
    */
   @NotNull
   @org.hibernate.annotations.Type(MapSettings.MapSettingsUserType.class)
   public MapSettings getMapSettings()
   {
      return mapSettings;
   }

   public void setMapSettings( MapSettings mapSettings )
   {
      this.mapSettings = mapSettings;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getWebLoginWarning()
   {
      return webLoginWarning;
   }

   public void setWebLoginWarning( String loginWarning )
   {
      webLoginWarning = loginWarning;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getWebLoginUserAgreement()
   {
      return webLoginUserAgreement;
   }

   public void setWebLoginUserAgreement( String webLoginUserAgreement )
   {
      this.webLoginUserAgreement = webLoginUserAgreement;
   }

   public boolean getRequireUserAgreement()
   {
      return requireUserAgreement;
   }

   public void setRequireUserAgreement( boolean requireUserAgreement )
   {
      this.requireUserAgreement = requireUserAgreement;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getUserAgreementTitle()
   {
      return userAgreementTitle;
   }

   public void setUserAgreementTitle( String userAgreementTitle )
   {
      this.userAgreementTitle = userAgreementTitle;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getUserAgreementAcceptanceText()
   {
      return userAgreementAcceptanceText;
   }

   public void setUserAgreementAcceptanceText( String userAgreementAcceptanceText )
   {
      this.userAgreementAcceptanceText = userAgreementAcceptanceText;
   }

   /**
    * Stored as a timestamp; updateWebLoginSettings moves it forward when the agreement changes.
    */
   @Temporal(TemporalType.TIMESTAMP)
   public Date getLastUserAgreementChange()
   {
      return lastUserAgreementChange;
   }

   public void setLastUserAgreementChange( Date lastUserAgreementChange )
   {
      this.lastUserAgreementChange = lastUserAgreementChange;
   }

   /**
    * Lazily loaded many-to-one through default_shareable_key_id; clone shares this reference with
    * the original.
    */
   @ManyToOne(targetEntity = Key.class, fetch = FetchType.LAZY)
   @JoinColumn( name = "default_shareable_key_id" )
   public Key getDefaultShareableKey()
   {
      return defaultShareableKey;
   }

   public void setDefaultShareableKey( Key defaultShareableKey )
   {
      this.defaultShareableKey = defaultShareableKey;
   }

   /**
    * Lazily loaded; clone shares the same WifiProfile reference rather than copying it.
    */
   @ManyToOne(targetEntity = WifiProfile.class, fetch = FetchType.LAZY)
   @JoinColumn( name = "default_wifi_profile_id" )
   public WifiProfile getDefaultWifiProfile()
   {
      return defaultWifiProfile;
   }

   public void setDefaultWifiProfile( WifiProfile defaultWifiProfile )
   {
      this.defaultWifiProfile = defaultWifiProfile;
   }

   /**
    * Lazily loaded; clone shares the same VehicleNetworkProfile reference rather than copying it.
    */
   @ManyToOne(targetEntity = VehicleNetworkProfile.class, fetch = FetchType.LAZY)
   @JoinColumn( name = "default_vehicle_network_profile_id" )
   public VehicleNetworkProfile getDefaultVehicleNetworkProfile()
   {
      return defaultVehicleNetworkProfile;
   }

   public void setDefaultVehicleNetworkProfile( VehicleNetworkProfile defaultVehicleNetworkProfile )
   {
      this.defaultVehicleNetworkProfile = defaultVehicleNetworkProfile;
   }

   public boolean isRtspServerEnabled()
   {
      return rtspServerEnabled;
   }

   public void setRtspServerEnabled( boolean rtspServerEnabled )
   {
      this.rtspServerEnabled = rtspServerEnabled;
   }

   @NotNull
   public RtspAuthMode getRtspAuthMode()
   {
      return rtspAuthMode;
   }

   public void setRtspAuthMode( RtspAuthMode rtspAuthMode )
   {
      this.rtspAuthMode = rtspAuthMode;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getRtspServerUser()
   {
      return rtspServerUser;
   }

   public void setRtspServerUser( String rtspServerUser )
   {
      this.rtspServerUser = rtspServerUser;
   }

   public int getRtspServerPort()
   {
      return rtspServerPort;
   }

   public void setRtspServerPort( int rtspServerPort )
   {
      this.rtspServerPort = rtspServerPort;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getRtspServerPass()
   {
      return rtspServerPass;
   }

   public void setRtspServerPass( String rtspServerPass )
   {
      this.rtspServerPass = rtspServerPass;
   }

   @Column( nullable = false )
   public RtspVideoCodec getRtspVideoCodec()
   {
      return rtspVideoCodec;
   }

   public void setRtspVideoCodec( RtspVideoCodec rtspVideoCodec )
   {
      this.rtspVideoCodec = rtspVideoCodec;
   }

   @Column( nullable = false )
   public RtspAudioCodec getRtspAudioCodec()
   {
      return rtspAudioCodec;
   }

   public void setRtspAudioCodec( RtspAudioCodec rtspAudioCodec )
   {
      this.rtspAudioCodec = rtspAudioCodec;
   }

   /**
    * Ordered element collection in its own table, with an ordinal column keeping the list order.
    * Copies made by clone hold an unmodifiable list, so code that mutates the list must replace it
    * through the setter.
    */
   @ElementCollection
   @JoinTable( name = "rtsp_outputs", joinColumns = @JoinColumn( name = "settings_id", nullable = false ) )
   @OrderColumn( name = "ordinal", nullable = false )
   public List<RtspOutput> getRtspOutputs()
   {
      return rtspOutputs;
   }

   public void setRtspOutputs( List<RtspOutput> outputs )
   {
      this.rtspOutputs = outputs;
   }

   /**
    * Stored like rtspOutputs in a separate ordered table; the same unmodifiable-list rule applies
    * to clones.
    */
   @ElementCollection
   @JoinTable( name = "rtsp_output_ips", joinColumns = @JoinColumn( name = "settings_id", nullable = false ) )
   @OrderColumn( name = "ordinal", nullable = false )
   public List<RtspOutputIp> getRtspOutputIps()
   {
      return rtspOutputIps;
   }

   public void setRtspOutputIps( List<RtspOutputIp> outputIps )
   {
      this.rtspOutputIps = outputIps;
   }

   @Transient
   public int getRtspOutputsPerIp()
   {
      return initSettings.getRtspOutputsPerIp();
   }

   @Transient
   public String getRtspGroupRegex()
   {
      return initSettings.getRtspGroupRegex();
   }

   @Transient
   public int getMaxRtspOutputs()
   {
      return initSettings.getMaxRtspOutputs();
   }

   /**
    * Validated as non-null; updateRtspSettings writes it without checking for null.
    */
   @NotNull
   public RtspMultiDeviceMode getRtspMultiDeviceMode()
   {
      return rtspMultiDeviceMode;
   }

   public void setRtspMultiDeviceMode( RtspMultiDeviceMode rtspMultiDeviceMode )
   {
      this.rtspMultiDeviceMode = rtspMultiDeviceMode;
   }

   public boolean getRtspHistoricFootage()
   {
      return rtspHistoricFootage;
   }

   public void setRtspHistoricFootage( boolean rtspHistoricFootage )
   {
      this.rtspHistoricFootage = rtspHistoricFootage;
   }

   @Transient
   public RtspBlockFillMode getRtspBlockFillMode()
   {
      return initSettings.getRtspBlockFillMode();
   }

   @Transient
   public RtspBlockExpansionMode getRtspBlockExpansionMode()
   {
      return initSettings.getRtspBlockExpansionMode();
   }

   @Transient
   public RtspChannelAssignmentMode getRtspChannelAssignmentMode()
   {
      return initSettings.getRtspChannelAssignmentMode();
   }

   @Transient
   public int getRtspMaxBlockLimit()
   {
      return initSettings.getRtspMaxBlockLimit();
   }

   @Transient
   public int getRtspDelayedDeassignLimitDays()
   {
      return initSettings.getRtspDelayedDeassignLimitDays();
   }

   public boolean isRtspAutoChannelAssignmentEnabled()
   {
      return rtspAutoChannelAssignmentEnabled;
   }

   public void setRtspAutoChannelAssignmentEnabled( boolean rtspAutoChannelAssignmentEnabled )
   {
      this.rtspAutoChannelAssignmentEnabled = rtspAutoChannelAssignmentEnabled;
   }

   public boolean isRtspBackChannelAudioEnabled()
   {
      return rtspBackChannelAudioEnabled;
   }

   public void setRtspBackChannelAudioEnabled( boolean rtspBackChannelAudioEnabled )
   {
      this.rtspBackChannelAudioEnabled = rtspBackChannelAudioEnabled;
   }

   public RtspAudioCodec getRtspBackChannelAudioCodec()
   {
      return rtspBackChannelAudioCodec;
   }

   public void setRtspBackChannelAudioCodec( RtspAudioCodec rtspBackChannelAudioCodec )
   {
      this.rtspBackChannelAudioCodec = rtspBackChannelAudioCodec;
   }

   /**
    * Overwrites every RTSP value without change detection or a return value. The password follows
    * its own rule, and the two lists are kept when ignoreChangesToOutputs is true.
    */
   public void updateRtspSettings(
      boolean rtspServerEnabled,
      RtspAuthMode rtspAuthMode,
      String rtspServerUser,
      String rtspServerPass,
      RtspVideoCodec rtspVideoCodec,
      RtspAudioCodec rtspAudioCodec,
      List<RtspOutput> outputs,
      List<RtspOutputIp> outputIps,
      RtspMultiDeviceMode rtspMultiDeviceMode,
      int rtspServerPort,
      boolean rtspHistoricFootage,
      boolean rtspAutoChannelAssignmentEnabled,
      boolean ignoreChangesToOutputs,
      boolean rtspBackChannelAudioEnabled,
      RtspAudioCodec rtspBackChannelAudioCodec )
   {
      this.rtspServerEnabled = rtspServerEnabled;
      this.rtspAuthMode = rtspAuthMode;
      this.rtspServerUser = rtspServerUser;

      // An empty user clears the password; a non-empty user with an empty password keeps the
      // stored one. Example: user "cam", password "" keeps the old password; user "", password "x"
      // stores null.
      if( StringUtil.isEmpty( rtspServerUser ) )
         this.rtspServerPass = null;
      else if( StringUtil.isNotEmpty( rtspServerPass ) )
         this.rtspServerPass = rtspServerPass;

      this.rtspVideoCodec = rtspVideoCodec;
      this.rtspAudioCodec = rtspAudioCodec;
      // The output lists are stored by reference, so the caller's lists become the entity's own.
      if( !ignoreChangesToOutputs )
         setRtspOutputs( outputs );
      if( !ignoreChangesToOutputs )
         setRtspOutputIps( outputIps );
      this.rtspMultiDeviceMode = rtspMultiDeviceMode;
      this.rtspServerPort = rtspServerPort;
      this.rtspHistoricFootage = rtspHistoricFootage;
      this.rtspAutoChannelAssignmentEnabled = rtspAutoChannelAssignmentEnabled;
      setRtspBackChannelAudioEnabled( rtspBackChannelAudioEnabled );
      setRtspBackChannelAudioCodec( rtspBackChannelAudioCodec );
   }

   /**
    * Recomputes the web default locale from the server locale on every call, so "fr_BE" also sets
    * "fr_FR".
    */
   public void updateLocaleSettings( boolean useServerLocaleForLogin, String serverLocale )
   {
      this.useServerLocaleForLogin = useServerLocaleForLogin;
      this.serverLocale = serverLocale;
      this.wgDefaultLocale = calculateWGDefaultLocale( serverLocale );
   }

   /**
    * The getter and setter names use "PlaybackQuality" while the field is defaultPlayQuality;
    * validated as non-null.
    */
   @NotNull
   public PlayQuality getDefaultPlaybackQuality()
   {
      return defaultPlayQuality;
   }

   /**
    * FULL_RES is swapped for HIGHEST; every other value, null included, passes through unchanged.
    */
   @Transient
   public PlayQuality getSafeDefaultPlaybackQuality()
   {
      // Here, we protect ourselves against FULL_RES being used as the default value.
      return defaultPlayQuality == PlayQuality.FULL_RES ? PlayQuality.HIGHEST : defaultPlayQuality;
   }

   public void setDefaultPlaybackQuality( PlayQuality defaultPlayQuality )
   {
      this.defaultPlayQuality = defaultPlayQuality;
   }

   /**
    * Same effect as the setter, kept as the update entry point for player settings.
    */
   public void updatePlayerSettings( PlayQuality defaultPlayQuality )
   {
      this.defaultPlayQuality = defaultPlayQuality;
   }

   public boolean isExternalAppConfigEnabled()
   {
      return externalAppConfigEnabled;
   }

   public void setExternalAppConfigEnabled( boolean externalAppConfigEnabled )
   {
      this.externalAppConfigEnabled = externalAppConfigEnabled;
   }

   @NotNull
   public VideoDisplayMode getDashboardVideoDisplayMode()
   {
      return dashboardVideoDisplayMode;
   }

   public void setDashboardVideoDisplayMode( VideoDisplayMode dashboardVideoDisplayMode )
   {
      this.dashboardVideoDisplayMode = dashboardVideoDisplayMode;
   }

   /**
    * Both display values are replaced unconditionally, without change detection or a return value.
    */
   public void updateDashboardSettings( VideoDisplayMode dashboardVideoDisplayMode, VideoFileSortOrder dashboardVideoOrderByMode )
   {
      setDashboardVideoDisplayMode( dashboardVideoDisplayMode );
      setDashboardVideoOrderByMode( dashboardVideoOrderByMode );
   }

   @NotNull
   public VideoDisplayMode getSearchVideoDisplayMode()
   {
      return searchVideoDisplayMode;
   }

   public void setSearchVideoDisplayMode( VideoDisplayMode videoDisplayMode )
   {
      this.searchVideoDisplayMode = videoDisplayMode;
   }

   @NotNull
   public VideoFileSortOrder getSearchVideoOrderByMode()
   {
      return searchVideoOrderByMode;
   }

   public void setSearchVideoOrderByMode( VideoFileSortOrder searchVideoOrderByMode )
   {
      this.searchVideoOrderByMode = searchVideoOrderByMode;
   }

   /**
    * Replaces both search display values unconditionally, with no change detection.
    */
   public void updateSearchVideoSettings( VideoDisplayMode videoDisplayMode, VideoFileSortOrder videoOrderByMode )
   {
      setSearchVideoDisplayMode( videoDisplayMode );
      setSearchVideoOrderByMode( videoOrderByMode );
   }

   @Column( nullable = false )
   public TwoFactorAuthenticationType getTwoFactorAuthenticationType()
   {
      return twoFactorAuthenticationType;
   }

   public void setTwoFactorAuthenticationType( TwoFactorAuthenticationType twoFactorAuthenticationType )
   {
      this.twoFactorAuthenticationType = twoFactorAuthenticationType;
   }

   /**
    * Persisted through its own user type; unlike most embedded settings it carries no non-null
    * constraint.
    */
   @org.hibernate.annotations.Type(LoginByEmailSettings.LoginByEmailSettingsUserType.class)
   public LoginByEmailSettings getLoginByEmailSettings()
   {
      return loginByEmailSettings;
   }

   public void setLoginByEmailSettings( LoginByEmailSettings loginByEmailSettings )
   {
      this.loginByEmailSettings = loginByEmailSettings;
   }

   public boolean getShowQrCodeBootstrapScreen()
   {
      return showQrCodeBootstrapScreen;
   }

   public void setShowQrCodeBootstrapScreen( boolean showQRCodeBootstrapScreen )
   {
      this.showQrCodeBootstrapScreen = showQRCodeBootstrapScreen;
   }

   /**
    * Protected; outside subclasses firmware flags change through updateFirmwareSettings.
    */
   protected void setFirmwareAutoUpgradeEnabled( boolean firmwareAutoUpgradeEnabled )
   {
      this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
   }

   public boolean isFirmwareAutoUpgradeEnabled()
   {
      return firmwareAutoUpgradeEnabled;
   }

   protected void setFirmwareVehicleAutoUpgradeEnabled( boolean firmwareVehicleAutoUpgradeEnabled )
   {
      this.firmwareVehicleAutoUpgradeEnabled = firmwareVehicleAutoUpgradeEnabled;
   }

   public boolean isFirmwareVehicleAutoUpgradeEnabled() { return firmwareVehicleAutoUpgradeEnabled; }

   public void setDcAutoUpgradeEnabled( boolean dcAutoUpgradeEnabled )
   {
      this.dcAutoUpgradeEnabled = dcAutoUpgradeEnabled;
   }

   public boolean isDcAutoUpgradeEnabled()
   {
      return dcAutoUpgradeEnabled;
   }

   protected void setDcAutoUpgradeWindowStartTime( int dcAutoUpgradeWindowStartTime )
   {
      this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
   }

   public int getDcAutoUpgradeWindowStartTime()
   {
      return dcAutoUpgradeWindowStartTime;
   }

   protected void setDcAutoUpgradeWindowEndTime( int dcAutoUpgradeWindowEndTime )
   {
      this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
   }

   public int getDcAutoUpgradeWindowEndTime()
   {
      return dcAutoUpgradeWindowEndTime;
   }

   protected void setEcAutoUpgradeEnabled( boolean ecAutoUpgradeEnabled )
   {
      this.ecAutoUpgradeEnabled = ecAutoUpgradeEnabled;
   }

   public boolean isEcAutoUpgradeEnabled()
   {
      return ecAutoUpgradeEnabled;
   }

   protected void setFirmwareUseLatestByDefault( boolean firmwareUseLatestByDefault )
   {
      this.firmwareUseLatestByDefault = firmwareUseLatestByDefault;
   }

   public boolean getFirmwareUseLatestByDefault()
   {
      return firmwareUseLatestByDefault;
   }

   /**
    * Lazily loaded and nullable; clone shares this reference with the original.
    */
   @ManyToOne( targetEntity = ClearanceServiceAuth.class,
               fetch = FetchType.LAZY )
   @JoinColumn( name = "clearance_service_default_id",
                nullable = true )
   public ClearanceServiceAuth getDefaultClearanceServiceAuth()
   {
      return defaultClearanceServiceAuth;
   }

   public void setDefaultClearanceServiceAuth( ClearanceServiceAuth defaultClearanceServiceAuth )
   {
      this.defaultClearanceServiceAuth = defaultClearanceServiceAuth;
   }

   public boolean getVdsSynchroniseSiteClocks()
   {
      return vdsSynchroniseSiteClocks;
   }

   public void setVdsSynchroniseSiteClocks( boolean vdsSynchroniseSiteClocks )
   {
      this.vdsSynchroniseSiteClocks = vdsSynchroniseSiteClocks;
   }

   /**
    * Custom user type without a non-null constraint; clone replaces it with a serialised copy.
    */
   @org.hibernate.annotations.Type(ComputerAnalysisSettings.ComputerAnalysisSettingsUserType.class)
   public ComputerAnalysisSettings getComputerAnalysisSettings()
   {
      return computerAnalysisSettings;
   }

   public void setComputerAnalysisSettings( ComputerAnalysisSettings computerAnalysisSettings )
   {
      this.computerAnalysisSettings = computerAnalysisSettings;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getThumbnailExpressionAudio()
   {
      return thumbnailExpressionAudio;
   }

   protected void setThumbnailExpressionAudio( String thumbnailExpressionAudio )
   {
      this.thumbnailExpressionAudio = thumbnailExpressionAudio;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getThumbnailExpressionPdf()
   {
      return thumbnailExpressionPdf;
   }

   protected void setThumbnailExpressionPdf( String thumbnailExpressionPdf )
   {
      this.thumbnailExpressionPdf = thumbnailExpressionPdf;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getThumbnailExpressionOther()
   {
      return thumbnailExpressionOther;
   }

   protected void setThumbnailExpressionOther( String thumbnailExpressionOther )
   {
      this.thumbnailExpressionOther = thumbnailExpressionOther;
   }

   /**
    * Copies the three expressions and the thumbnail watermark settings from another instance.
    */
   public boolean updateThumbnailExpressions( Settings otherSettings )
   {
      return updateThumbnailExpressions(
         otherSettings.thumbnailExpressionAudio,
         otherSettings.thumbnailExpressionPdf,
         otherSettings.thumbnailExpressionOther,
         otherSettings.thumbnailWatermarkSettings );
   }

   /**
    * Computes the change flag first, then assigns all four values unconditionally, so null
    * arguments clear the stored values.
    */
   public boolean updateThumbnailExpressions(
      String audioExpression,
      String pdfExpression,
      String otherExpression,
      ThumbnailWatermarkSettings thumbnailWatermarkSettings )
   {
      boolean updated = !StringUtil.areEqual( audioExpression, thumbnailExpressionAudio );
      updated |= !StringUtil.areEqual( pdfExpression, thumbnailExpressionPdf );
      updated |= !StringUtil.areEqual( otherExpression, thumbnailExpressionOther );
      updated |= !ObjectUtil.areEqual( thumbnailWatermarkSettings, this.thumbnailWatermarkSettings );

      thumbnailExpressionAudio = audioExpression;
      thumbnailExpressionPdf = pdfExpression;
      thumbnailExpressionOther = otherExpression;
      setThumbnailWatermarkSettings( thumbnailWatermarkSettings );

      return updated;
   }

   @NotNull
   public boolean getGroupIncidentClipsByRecording()
   {
      return groupIncidentClipsByRecording;
   }

   public void setGroupIncidentClipsByRecording( boolean groupIncidentClipsByRecording )
   {
      this.groupIncidentClipsByRecording = groupIncidentClipsByRecording;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   public String getIncidentLabelField()
   {
      return incidentLabelField;
   }

   public void setIncidentLabelField( String field )
   {
      this.incidentLabelField = field;
   }

   /**
    * Writes both incident UI values unconditionally; a null label field is stored as null.
    */
   public void updateIncidentUiSettings(
      boolean groupIncidentClipsByRecording,
      String incidentLabelField )
   {
      setGroupIncidentClipsByRecording( groupIncidentClipsByRecording );
      setIncidentLabelField( incidentLabelField );
   }

   public boolean getShowTvmEventsPanel()
   {
      return showTvmEventsPanel;
   }

   public void setShowTvmEventsPanel( boolean show )
   {
      this.showTvmEventsPanel = show;
   }

   public boolean getTvmGlobalWallEnabled()
   {
      return tvmGlobalWallEnabled;
   }

   public void setTvmGlobalWallEnabled( boolean enabled )
   {
      this.tvmGlobalWallEnabled = enabled;
   }

   public boolean getTvmUserWallEnabled()
   {
      return tvmUserWallEnabled;
   }

   public void setTvmUserWallEnabled( boolean enabled )
   {
      this.tvmUserWallEnabled = enabled;
   }

   /**
    * Starts from a field-by-field copy and then replaces mutable members so that changing the copy
    * leaves the original alone. Entity references, initSettings and the streaming server config
    * are not replaced and stay shared.
    */
   @Override
   public Settings clone()
   {
      Settings result;
      try
      {
         result = (Settings) super.clone();
      }
      catch( CloneNotSupportedException e )
      {
         // Cannot normally happen because the class implements Cloneable, so an Error is thrown
         // instead of a checked exception.
         throw new Error( e );
      }

      // Clones each element and keeps null elements as null. Stream.toList gives unmodifiable
      // lists, and a null source list throws NullPointerException.
      result.rtspOutputs = rtspOutputs.stream().map( o -> o != null ? o.clone() : null ).toList();
      result.rtspOutputIps = rtspOutputIps.stream().map( o -> o != null ? o.clone() : null ).toList();

      // Uses the policy's own clonePolicy rather than serialisation; null is left as null.
      if( result.deletionPolicy != null )
         result.deletionPolicy = result.deletionPolicy.clonePolicy();

      // For configs serialisation is simplest.
      if( result.themeConfig != null )
         result.themeConfig = ObjectUtil.serialisedCopy( result.themeConfig );
      if( result.ccVaultV2Config != null )
         result.ccVaultV2Config = ObjectUtil.serialisedCopy( result.ccVaultV2Config );
      if( result.mobileAppSettings != null )
         result.mobileAppSettings = ObjectUtil.serialisedCopy( result.mobileAppSettings );
      if( result.aiRedactionSettings != null )
         result.aiRedactionSettings = ObjectUtil.serialisedCopy( result.aiRedactionSettings );
      if( result.userImportSettings != null )
         result.userImportSettings = ObjectUtil.serialisedCopy( result.userImportSettings );
      if( result.realmsSettings != null )
         result.realmsSettings =
            ObjectUtil.serialisedCopy( result.realmsSettings );
      if( result.autoIncidentCreationSettings != null )
         result.autoIncidentCreationSettings = ObjectUtil.serialisedCopy( result.autoIncidentCreationSettings );
      if( result.oAuth2Settings != null )
         result.oAuth2Settings = ObjectUtil.serialisedCopy( result.oAuth2Settings );
      if( result.antivirusPolicySettings != null )
         result.antivirusPolicySettings = ObjectUtil.serialisedCopy( result.antivirusPolicySettings );
      if( result.gridCoreSettings != null )
         result.gridCoreSettings = ObjectUtil.serialisedCopy( result.gridCoreSettings );
      if( result.timecodeTrackBurninConfig != null )
         result.timecodeTrackBurninConfig = ObjectUtil.serialisedCopy( result.timecodeTrackBurninConfig );
      if( result.selfServiceSettings != null )
         result.selfServiceSettings = ObjectUtil.serialisedCopy( result.selfServiceSettings );
      if( result.emailProperties != null )
         result.emailProperties = ObjectUtil.serialisedCopy( result.emailProperties );
      if( result.importExportConfig != null )
         result.importExportConfig = ObjectUtil.serialisedCopy( result.importExportConfig );
      if( result.previewFeatureSettings != null )
         result.previewFeatureSettings = ObjectUtil.serialisedCopy( result.previewFeatureSettings );
      // Tests the original's field rather than the copy's, which holds the same reference after
      // super.clone, so the effect is the same.
      if( loginByEmailSettings != null )
         result.loginByEmailSettings = ObjectUtil.serialisedCopy( result.loginByEmailSettings );
      if( result.apiKeySettings != null )
         result.apiKeySettings = ObjectUtil.serialisedCopy( result.apiKeySettings );
      if( result.autoFileMetadataFile != null )
         result.autoFileMetadataFile = ObjectUtil.serialisedCopy( result.autoFileMetadataFile );
      if( result.webServerConfig != null )
         result.webServerConfig = ObjectUtil.serialisedCopy( result.webServerConfig );
      if( result.dockControllerSettings != null )
         result.dockControllerSettings = ObjectUtil.serialisedCopy( result.dockControllerSettings );
      if( result.agencyId != null )
         result.agencyId = ObjectUtil.serialisedCopy( result.agencyId );
      if( result.ccAwareConfig != null )
         result.ccAwareConfig = ObjectUtil.serialisedCopy( result.ccAwareConfig );
      if( result.usbTransferConfig != null )
         result.usbTransferConfig = ObjectUtil.serialisedCopy( result.usbTransferConfig );
      if( result.computerAnalysisSettings != null )
         result.computerAnalysisSettings = ObjectUtil.serialisedCopy( result.computerAnalysisSettings );
      if( result.watermarkSettings != null )
         result.watermarkSettings = ObjectUtil.serialisedCopy( result.watermarkSettings );
      if( result.videoDownloaderProtection != null )
         result.videoDownloaderProtection = ObjectUtil.serialisedCopy( result.videoDownloaderProtection );
      if( result.thumbnailWatermarkSettings != null )
         result.thumbnailWatermarkSettings = ObjectUtil.serialisedCopy( result.thumbnailWatermarkSettings );
      if( result.vmaSecurityConfig != null )
         result.vmaSecurityConfig = ObjectUtil.serialisedCopy( result.vmaSecurityConfig );
      if( result.rfidSettings != null )
         result.rfidSettings = ObjectUtil.serialisedCopy( result.rfidSettings );
      if( result.mapSettings != null )
         result.mapSettings = ObjectUtil.serialisedCopy( result.mapSettings );
      if( result.msiPortalSettings != null )
         result.msiPortalSettings = ObjectUtil.serialisedCopy( result.msiPortalSettings );
      if( result.pendoAnalyticsSettings != null )
         result.pendoAnalyticsSettings = ObjectUtil.serialisedCopy( result.pendoAnalyticsSettings );
      if( result.pendoAnalyticsSiteEnrolmentState != null )
         result.pendoAnalyticsSiteEnrolmentState = ObjectUtil.serialisedCopy( result.pendoAnalyticsSiteEnrolmentState );

      return result;
   }

   /**
    * Dereferences webServerConfig directly, so it throws when no config is stored; an absent URI
    * comes back as an empty Optional.
    */
   @Transient
   public Optional<String> getPublicWebUri()
   {
      return webServerConfig.getWebPublicUri();
   }

   public boolean getFileSpaceFootageThresholdEnabled()
   {
      return fileSpaceFootageThresholdEnabled;
   }

   public void setFileSpaceFootageThresholdEnabled( boolean fileSpaceFootageThresholdEnabled )
   {
      this.fileSpaceFootageThresholdEnabled = fileSpaceFootageThresholdEnabled;
   }

   public Integer getFileSpaceFootageThreshold()
   {
      return fileSpaceFootageThreshold;
   }

   public void setFileSpaceFootageThreshold( Integer fileSpaceFootageThreshold )
   {
      this.fileSpaceFootageThreshold = fileSpaceFootageThreshold;
   }

   public boolean getFileSpaceExportThresholdEnabled()
   {
      return fileSpaceExportThresholdEnabled;
   }

   public void setFileSpaceExportThresholdEnabled( boolean fileSpaceExportThresholdEnabled )
   {
      this.fileSpaceExportThresholdEnabled = fileSpaceExportThresholdEnabled;
   }

   public Integer getFileSpaceExportThreshold()
   {
      return fileSpaceExportThreshold;
   }

   public void setFileSpaceExportThreshold( Integer fileSpaceExportThreshold )
   {
      this.fileSpaceExportThreshold = fileSpaceExportThreshold;
   }

   public boolean getFileSpaceBackupThresholdEnabled()
   {
      return fileSpaceBackupThresholdEnabled;
   }

   public void setFileSpaceBackupThresholdEnabled( boolean fileSpaceBackupThresholdEnabled )
   {
      this.fileSpaceBackupThresholdEnabled = fileSpaceBackupThresholdEnabled;
   }

   public Integer getFileSpaceBackupThreshold()
   {
      return fileSpaceBackupThreshold;
   }

   public void setFileSpaceBackupThreshold( Integer fileSpaceBackupThreshold )
   {
      this.fileSpaceBackupThreshold = fileSpaceBackupThreshold;
   }

   /**
    * A null stored config returns a new default object on each call without storing it, so changes
    * made to that object are lost unless passed to setThemeConfig.
    */
   @org.hibernate.annotations.Type(ThemeConfig.ThemeConfigUserType.class)
   public ThemeConfig getThemeConfig()
   {
      return themeConfig != null ? themeConfig : new ThemeConfig();
   }

   public void setThemeConfig( ThemeConfig config )
   {
      this.themeConfig = config;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @Column( nullable = true )
   public String getDefaultAnonymousLinkEmail()
   {
      return defaultAnonymousLinkEmail;
   }

   public void setDefaultAnonymousLinkEmail( String defaultAnonymousLinkEmail )
   {
      this.defaultAnonymousLinkEmail = defaultAnonymousLinkEmail;
   }

   @NotNull
   public int getDefaultAnonymousLinkExpiryTime()
   {
      return defaultAnonymousLinkExpiryTime;
   }

   public void setDefaultAnonymousLinkExpiryTime( int defaultAnonymousLinkExpiryTime )
   {
      this.defaultAnonymousLinkExpiryTime = defaultAnonymousLinkExpiryTime;
   }

   public int getDefaultAnonymousLinkPermissions()
   {
      return defaultAnonymousLinkPermissions;
   }

   public void setDefaultAnonymousLinkPermissions( int defaultAnonymousLinkPermissions )
   {
      this.defaultAnonymousLinkPermissions = defaultAnonymousLinkPermissions;
   }

   /**
    * The lowercase o after "get" gives the property name oAuth2Settings, and the column name is
    * stated explicitly.
    */
   @org.hibernate.annotations.Type(OAuth2Settings.OAuth2SettingsUserType.class)
   @Column( name = "o_auth2settings" )
   @Deprecated
   public OAuth2Settings getoAuth2Settings()
   {
      return oAuth2Settings;
   }

   public void setoAuth2Settings( OAuth2Settings oAuth2Settings )
   {
      this.oAuth2Settings = oAuth2Settings;
   }

   @org.hibernate.annotations.Type(TimecodeTrackConfigUserType.class)
   @NotNull
   public TimecodeTrackConfigAdto getTimecodeTrackConfig()
   {
      return timecodeTrackBurninConfig;
   }

   public void setTimecodeTrackConfig( TimecodeTrackConfigAdto config )
   {
      this.timecodeTrackBurninConfig = config;
   }

   /**
    * The property is "elevation" but the column keeps the name escalation_timeout_minutes.
    */
   @Column( name = "escalation_timeout_minutes" )
   public Integer getElevationTimeoutMinutes()
   {
      return elevationTimeoutMinutes;
   }

   public void setElevationTimeoutMinutes( Integer elevationTimeoutMinutes )
   {
      this.elevationTimeoutMinutes = elevationTimeoutMinutes;
   }

   /**
    * Column keeps the "escalation" naming; updateWebLoginSettings defaults it to true.
    */
   @NotNull
   @Column( name = "escalation_requires_password" )
   public boolean getElevationRequiresPassword()
   {
      return elevationRequiresPassword;
   }

   public void setElevationRequiresPassword( boolean elevationRequiresPassword )
   {
      this.elevationRequiresPassword = elevationRequiresPassword;
   }

   /**
    * Custom user type with an explicit column name; isCCVaultConfigEnabled treats a null config as
    * disabled.
    */
   @org.hibernate.annotations.Type(CCVaultV2Config.CCVaultV2ConfigUserType.class)
   @Column( name = "ccvault_v2_config" )
   public CCVaultV2Config getCcVaultV2Config()
   {
      return ccVaultV2Config;
   }

   public void setCcVaultV2Config( CCVaultV2Config ccVaultV2Config )
   {
      this.ccVaultV2Config = ccVaultV2Config;
   }

   @org.hibernate.annotations.Type(CCAwareConfig.CCAwareConfigUserType.class)
   public CCAwareConfig getCcAwareConfig()
   {
      return ccAwareConfig;
   }

   public void setCcAwareConfig( CCAwareConfig ccAwareConfig )
   {
      this.ccAwareConfig = ccAwareConfig;
   }

   @org.hibernate.annotations.Type(MobileAppSettings.MobileAppSettingsUserType.class)
   @NotNull
   public MobileAppSettings getMobileAppSettings()
   {
      return mobileAppSettings;
   }

   public void setMobileAppSettings( MobileAppSettings companionAppSettings )
   {
      this.mobileAppSettings = companionAppSettings;
   }

   /**
    * Unlike getThemeConfig, a missing value is created and stored, so later calls return the same
    * instance and changes to it stay in the entity.
    */
   @org.hibernate.annotations.Type(AiRedactionSettings.AiRedactionSettingsUserType.class)
   public AiRedactionSettings getAiRedactionSettings()
   {
      if( aiRedactionSettings == null )
         aiRedactionSettings = new AiRedactionSettings();

      return aiRedactionSettings;
   }

   public void setAiRedactionSettings( AiRedactionSettings aiRedactionSettings )
   {
      this.aiRedactionSettings = aiRedactionSettings;
   }

   @org.hibernate.annotations.Type(UserImportSettings.UserImportSettingsUserType.class)
   @NotNull
   public UserImportSettings getUserImportSettings()
   {
      return userImportSettings;
   }

   public void setUserImportSettings( UserImportSettings userImportSettings )
   {
      this.userImportSettings = userImportSettings;
   }

   /**
    * False when no config is stored; otherwise the config's own enabled flag decides.
    */
   @Transient
   public boolean isCCVaultConfigEnabled()
   {
      return getCcVaultV2Config() != null && getCcVaultV2Config().enabled;
   }

   /**
    * No non-null constraint; updateDeviceProfileConfigSettings can set it to null, and clone
    * leaves it shared with the original.
    */
   @org.hibernate.annotations.Type(DevagentConfigurationAdtoUserType.class)
   public DevagentConfigurationAdto getStreamingServerConfig()
   {
      return streamingServerConfig;
   }

   public void setStreamingServerConfig( DevagentConfigurationAdto streamingServerConfig )
   {
      this.streamingServerConfig = streamingServerConfig;
   }

   @NotNull
   public VideoFileSortOrder getDashboardVideoOrderByMode()
   {
      return dashboardVideoOrderByMode;
   }

   public void setDashboardVideoOrderByMode( VideoFileSortOrder dashboardVideoOrderByMode )
   {
      this.dashboardVideoOrderByMode = dashboardVideoOrderByMode;
   }

   @org.hibernate.annotations.Type(SelfServiceSettings.SelfServiceSettingsUserType.class)
   public SelfServiceSettings getSelfServiceSettings()
   {
      return selfServiceSettings;
   }

   public void setSelfServiceSettings( SelfServiceSettings selfServiceSettings )
   {
      this.selfServiceSettings = selfServiceSettings;
   }

   /**
    * A null stored value returns EmailProperties.getDefault() without storing it; the column name
    * is given explicitly.
    */
   @org.hibernate.annotations.Type(EmailProperties.EmailPropertiesUserType.class)
   @Column( name = "email_properties" )
   public EmailProperties getEmailProperties()
   {
      return emailProperties == null ? EmailProperties.getDefault() : emailProperties;
   }

   public void setEmailProperties( EmailProperties emailProperties )
   {
      this.emailProperties = emailProperties;
   }

   @org.hibernate.annotations.Type(RealmsSettings.RealmsSettingsUserType.class)
   @NotNull
   public RealmsSettings getRealmsSettings()
   {
      return realmsSettings;
   }

   public void setRealmsSettings( RealmsSettings realmsSettings )
   {
      this.realmsSettings = realmsSettings;
   }

   @org.hibernate.annotations.Type(AutoIncidentCreationSettings.AutoIncidentCreationSettingsUserType.class)
   public AutoIncidentCreationSettings getAutoIncidentCreationSettings()
   {
      return autoIncidentCreationSettings;
   }

   public void setAutoIncidentCreationSettings( AutoIncidentCreationSettings autoIncidentCreationSettings )
   {
      this.autoIncidentCreationSettings = autoIncidentCreationSettings;
   }

   /**
    * Passes the other instance's value, null included, to the overload.
    */
   public boolean updateAutoIncidentCreationSettings( Settings otherSettings )
   {
      return updateAutoIncidentCreationSettings( otherSettings.autoIncidentCreationSettings );
   }

   /**
    * Computes the flag with a null-aware comparison and then assigns unconditionally, so null
    * clears the settings.
    */
   public boolean updateAutoIncidentCreationSettings( AutoIncidentCreationSettings autoIncidentCreationSettings )
   {
      boolean updated = !ObjectUtil.areEqual( autoIncidentCreationSettings, this.autoIncidentCreationSettings );

      setAutoIncidentCreationSettings( autoIncidentCreationSettings );

      return updated;
   }

   @org.hibernate.annotations.Type(ImportExportConfig.ImportExportConfigUserType.class)
   public ImportExportConfig getImportExportConfig()
   {
      return importExportConfig;
   }

   public void setImportExportConfig( ImportExportConfig importExportConfig )
   {
      this.importExportConfig = importExportConfig;
   }

   public boolean getPartialChargeBattery()
   {
      return partialChargeBattery;
   }

   public void setPartialChargeBattery( boolean partialChargeBattery )
   {
      this.partialChargeBattery = partialChargeBattery;
   }

   public boolean isDeviceExpectConnectivityOnCharger()
   {
      return deviceExpectConnectivityOnCharger;
   }

   public void setDeviceExpectConnectivityOnCharger( boolean deviceExpectConnectivityOnCharger )
   {
      this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
   }

   public int getDeviceConnectionLossRestartTime()
   {
      return deviceConnectionLossRestartTime;
   }

   public void setDeviceConnectionLossRestartTime( int deviceConnectionLossRestartTime )
   {
      this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
   }

   @org.hibernate.annotations.Type(WatermarkSettings.WatermarkSettingsUserType.class)
   @NotNull
   public WatermarkSettings getWatermarkSettings()
   {
      return watermarkSettings;
   }

   public void setWatermarkSettings( WatermarkSettings watermarkSettings )
   {
      this.watermarkSettings = watermarkSettings;
   }

   @org.hibernate.annotations.Type(ThumbnailWatermarkSettings.ThumbnailWatermarkSettingsUserType.class)
   @NotNull
   public ThumbnailWatermarkSettings getThumbnailWatermarkSettings()
   {
      return thumbnailWatermarkSettings;
   }

   public void setThumbnailWatermarkSettings( ThumbnailWatermarkSettings thumbnailWatermarkSettings )
   {
      this.thumbnailWatermarkSettings = thumbnailWatermarkSettings;
   }

   @NotNull
   public VideoDownloaderProtection getVideoDownloaderProtection()
   {
      return videoDownloaderProtection;
   }

   public void setVideoDownloaderProtection( VideoDownloaderProtection videoDownloaderProtection )
   {
      this.videoDownloaderProtection = videoDownloaderProtection;
   }

   @org.hibernate.annotations.Type(AntivirusPolicySettings.AntivirusPolicySettingsUserType.class)
   @NotNull
   public AntivirusPolicySettings getAntivirusPolicySettings()
   {
      return antivirusPolicySettings;
   }

   public void setAntivirusPolicySettings( AntivirusPolicySettings antivirusPolicySettings )
   {
      this.antivirusPolicySettings = antivirusPolicySettings;
   }

   /**
    * Compares the scan settings field by field and replaces the reference with newSettings when
    * anything differs or nothing is stored. newSettings must be non-null whenever settings already
    * exist.
    */
   @Transient
   public boolean updateAntivirusPolicy( AntivirusPolicySettings newSettings )
   {
      boolean changes = false;

      if( antivirusPolicySettings != null )
      {
         if( antivirusPolicySettings.opswatEnabled != newSettings.opswatEnabled )
            changes = true;
         if( !StringUtil.areEqual( newSettings.opswatApiUrl, antivirusPolicySettings.opswatApiUrl ) )
            changes = true;
         // A null or unchanged API key in newSettings is filled from the stored one, so the
         // caller's object is changed and an omitted key is kept. Example: stored key "k1",
         // incoming null gives incoming "k1" and no change from the key.
         if( newSettings.opswatApiKey != null && !StringUtil.areEqual( newSettings.opswatApiKey, antivirusPolicySettings.opswatApiKey ) )
            changes = true;
         else
            newSettings.opswatApiKey = antivirusPolicySettings.opswatApiKey;
         if( newSettings.opswatScanMaxSize != antivirusPolicySettings.opswatScanMaxSize )
            changes = true;
         if( newSettings.opswatScanModeMedia != antivirusPolicySettings.opswatScanModeMedia )
            changes = true;
         if( newSettings.opswatScanModeNonMedia != antivirusPolicySettings.opswatScanModeNonMedia )
            changes = true;
      }
      else
      {
         changes = true;
      }

      if( changes )
         setAntivirusPolicySettings( newSettings );

      return changes;
   }

   public boolean isShiftLongFieldTrips()
   {
      return shiftLongFieldTrips;
   }

   public void setShiftLongFieldTrips( boolean shiftLongFieldTrips )
   {
      this.shiftLongFieldTrips = shiftLongFieldTrips;
   }

   public int getMaxShiftTimeMinutes()
   {
      return maxShiftTimeMinutes;
   }

   public void setMaxShiftTimeMinutes( int maxShiftTimeMinutes )
   {
      this.maxShiftTimeMinutes = maxShiftTimeMinutes;
   }

   public int getVideosScheduledDeletedInSecs()
   {
      return videosScheduledDeletedInSecs;
   }

   public void setVideosScheduledDeletedInSecs( int videosScheduledDeletedInSecs )
   {
      this.videosScheduledDeletedInSecs = videosScheduledDeletedInSecs;
   }

   /**
    * Stored as a character large object and validated as non-null; the update methods skip null
    * arguments for it.
    */
   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getBluetoothMacAddressRange()
   {
      return bluetoothMacAddressRange;
   }

   public void setBluetoothMacAddressRange( String bluetoothMacAddressRange )
   {
      this.bluetoothMacAddressRange = bluetoothMacAddressRange;
   }

   /**
    * Property gridCoreSettings keeps the column name grid_master_settings; validated as non-null.
    */
   @Column( name = "grid_master_settings" )
   @org.hibernate.annotations.Type(GridCoreSettings.GridCoreSettingsUserType.class)
   @NotNull
   public GridCoreSettings getGridCoreSettings()
   {
      return gridCoreSettings;
   }

   public void setGridCoreSettings( GridCoreSettings gridCoreSettings )
   {
      this.gridCoreSettings = gridCoreSettings;
   }

   /**
    * Changes the stored object in place rather than replacing it, so gridCoreSettings must be
    * non-null. Here null strings are values: a null password replaces the stored one. Returns true
    * when any field changed.
    */
   public boolean updateGridCoreSettings(
      boolean enabled,
      String password,
      String databaseHost,
      String databaseAcceptAddresses,
      String csp,
      boolean enableLegacyWorkers,
      boolean awaitActiveRestart )
   {
      boolean updated = false;

      if( this.gridCoreSettings.enabled != enabled )
      {
         gridCoreSettings.enabled = enabled;
         updated = true;
      }

      if( !StringUtil.areEqual( this.gridCoreSettings.password, password ) )
      {
         gridCoreSettings.password = password;
         updated = true;
      }

      if( !StringUtil.areEqual( this.gridCoreSettings.workerDatabaseHost, databaseHost ) )
      {
         gridCoreSettings.workerDatabaseHost = databaseHost;
         updated = true;
      }

      if( !StringUtil.areEqual( this.gridCoreSettings.databaseAcceptAddresses, databaseAcceptAddresses ) )
      {
         gridCoreSettings.databaseAcceptAddresses = databaseAcceptAddresses;
         updated = true;
      }

      if( !StringUtil.areEqual( this.gridCoreSettings.csp, csp ) )
      {
         gridCoreSettings.csp = csp;
         updated = true;
      }

      if( this.gridCoreSettings.enableLegacyWorkers != enableLegacyWorkers )
      {
         gridCoreSettings.enableLegacyWorkers = enableLegacyWorkers;
         updated = true;
      }

      if( this.gridCoreSettings.awaitActiveRestart != awaitActiveRestart )
      {
         gridCoreSettings.awaitActiveRestart = awaitActiveRestart;
         updated = true;
      }

      return updated;
   }

   @org.hibernate.annotations.Type(PreviewFeatureSettings.PreviewFeatureSettingsUserType.class)
   @NotNull
   public PreviewFeatureSettings getPreviewFeatureSettings()
   {
      return previewFeatureSettings;
   }

   public void setPreviewFeatureSettings( PreviewFeatureSettings previewFeatureSettings )
   {
      this.previewFeatureSettings = previewFeatureSettings;
   }

   /**
    * Changes the stored preview object in place through its getter, so it must be non-null. Each
    * flag is compared and set individually, and the method returns true when any flag changed.
    */
   public boolean updatePreviewFeatureSettings(
      boolean enableVideoEncoder,
      boolean enableApxRadioIntegration,
      boolean enableExperimentalUi,
      boolean enableWgRemoteRecord,
      boolean enableGcpStorage,
      boolean enableMediaSearchOnMap )
   {
      PreviewFeatureSettings previewFeatures = getPreviewFeatureSettings();

      boolean updated = false;

      if( previewFeatures.enableVideoEncoder != enableVideoEncoder )
      {
         previewFeatures.enableVideoEncoder = enableVideoEncoder;
         updated = true;
      }

      if( previewFeatures.enableApxRadioIntegration != enableApxRadioIntegration )
      {
         previewFeatures.enableApxRadioIntegration = enableApxRadioIntegration;
         updated = true;
      }

      if( previewFeatures.enableExperimentalUi != enableExperimentalUi )
      {
         previewFeatures.enableExperimentalUi = enableExperimentalUi;
         updated = true;
      }

      if( previewFeatures.enableWgRemoteRecord != enableWgRemoteRecord )
      {
         previewFeatures.enableWgRemoteRecord = enableWgRemoteRecord;
         updated = true;
      }

      if( previewFeatures.enableGcpStorage != enableGcpStorage )
      {
         previewFeatures.enableGcpStorage = enableGcpStorage;
         updated = true;
      }

      if( previewFeatures.enableMediaSearchOnMap != enableMediaSearchOnMap )
      {
         previewFeatures.enableMediaSearchOnMap = enableMediaSearchOnMap;
         updated = true;
      }

      return updated;
   }

   /**
    * Builds a new permission set on each call from the stored permission integer.
    */
   @Transient
   public CustomField.CustomFieldGroupPermissionSet getCustomFieldGroupPermissionSet()
   {
      return new CustomField.CustomFieldGroupPermissionSet( defaultAnonymousLinkPermissions );
   }

   public boolean isDeviceFootageSigningEnabled()
   {
      return deviceFootageSigningEnabled;
   }

   public void setDeviceFootageSigningEnabled( boolean deviceFootageSigningEnabled )
   {
      this.deviceFootageSigningEnabled = deviceFootageSigningEnabled;
   }

   public boolean isDeviceMaintenanceDockedEnabled()
   {
      return deviceMaintenanceDockedEnabled;
   }

   public void setDeviceMaintenanceDockedEnabled( boolean deviceMaintenanceDockedEnabled )
   {
      this.deviceMaintenanceDockedEnabled = deviceMaintenanceDockedEnabled;
   }

   public boolean isDeviceScheduledMaintenanceEnabled()
   {
      return deviceScheduledMaintenanceEnabled;
   }

   public void setDeviceScheduledMaintenanceEnabled( boolean deviceScheduledMaintenanceEnabled )
   {
      this.deviceScheduledMaintenanceEnabled = deviceScheduledMaintenanceEnabled;
   }

   public int getDeviceScheduledMaintenanceHour()
   {
      return deviceScheduledMaintenanceHour;
   }

   public void setDeviceScheduledMaintenanceHour( int deviceScheduledMaintenanceHour )
   {
      this.deviceScheduledMaintenanceHour = deviceScheduledMaintenanceHour;
   }

   public void updateApiKeySettings( ApiKeySettings apiKeySettings )
   {
      this.apiKeySettings = apiKeySettings;
   }

   @org.hibernate.annotations.Type(ApiKeySettings.ApiKeySettingsUserType.class)
   @NotNull
   public ApiKeySettings getApiKeySettings()
   {
      return apiKeySettings;
   }

   public void setApiKeySettings( ApiKeySettings apiKeySettings )
   {
      this.apiKeySettings = apiKeySettings;
   }

   /**
    * Null is treated as a value: it differs from a stored password and clears it, unlike the
    * null-skipping device profile update.
    */
   public boolean updateDeviceSecurity( String newAdminPasswordEncrypted )
   {
      boolean updated = false;

      if( !StringUtil.areEqual( newAdminPasswordEncrypted, this.deviceSecurityAdminPasswordEncrypted ) )
      {
         this.deviceSecurityAdminPasswordEncrypted = newAdminPasswordEncrypted;
         updated = true;
      }

      return updated;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getDeviceSecurityAdminPasswordEncrypted()
   {
      return deviceSecurityAdminPasswordEncrypted;
   }

   public void setDeviceSecurityAdminPasswordEncrypted( String adminPasswordEncrypted )
   {
      this.deviceSecurityAdminPasswordEncrypted = adminPasswordEncrypted;
   }

   public boolean getEnabledFips()
   {
      return enabledFips;
   }

   public void setEnabledFips( boolean enabled )
   {
      enabledFips = enabled;
   }

   /**
    * Reads the flag from the given object, which must be non-null; returns true only when the FIPS
    * flag actually changes.
    */
   public boolean updateCryptographySettings( CryptographyAdto adto )
   {
      boolean updated = false;

      if( enabledFips != adto.enabledFips )
      {
         updated = true;
         setEnabledFips( adto.enabledFips );
      }

      return updated;
   }

   @NotNull
   @org.hibernate.annotations.Type(DockControllerSettings.DockControllerSettingsUserType.class)
   public DockControllerSettings getDockControllerSettings()
   {
      return dockControllerSettings;
   }

   public void setDockControllerSettings( DockControllerSettings dockControllerSettings )
   {
      this.dockControllerSettings = dockControllerSettings;
   }

   @NotNull
   @org.hibernate.annotations.Type(UuidUserType.class)
   public UUID getAgencyId()
   {
      return agencyId;
   }

   public void setAgencyId( UUID agencyId )
   {
      this.agencyId = agencyId;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getDefaultOwnerUsername()
   {
      return defaultOwnerUsername;
   }

   public void setDefaultOwnerUsername( String defaultOwnerUsername )
   {
      this.defaultOwnerUsername = defaultOwnerUsername;
   }

   @org.hibernate.annotations.Type(UsbTransferConfig.UsbTransferConfigUserType.class)
   public UsbTransferConfig getUsbTransferConfig()
   {
      return usbTransferConfig;
   }

   public void setUsbTransferConfig( UsbTransferConfig usbTransferConfig )
   {
      this.usbTransferConfig = usbTransferConfig;
   }

   @org.hibernate.annotations.JdbcTypeCode(value = java.sql.Types.CLOB)
   @NotNull
   public String getParGroupKeyEncrypted()
   {
      return parGroupKeyEncrypted;
   }

   public void setParGroupKeyEncrypted( String parGroupKeyEncrypted )
   {
      this.parGroupKeyEncrypted = parGroupKeyEncrypted;
   }

   /**
    * A zero timeout in newSettings is replaced by the default before comparing, which changes the
    * caller's object and lets a zero input match a stored default. Example: incoming 0 with a
    * stored default-valued config leads to no change. newSettings must be non-null.
    */
   @Transient
   public boolean updateDockControllerSettings( DockControllerSettings newSettings )
   {
      // Fall back to the default timeout when none is given
      DockControllerSettings def = DockControllerSettings.getDefault();
      if( newSettings.switchToVmModeTimeout == 0 )
         newSettings.switchToVmModeTimeout = def.switchToVmModeTimeout;

      boolean changes = !ObjectUtil.areEqual( newSettings, dockControllerSettings );
      if( changes )
         setDockControllerSettings( newSettings );
      return changes;
   }

   /**
    * Null-aware comparison; on a difference the given object is stored by reference, and null
    * clears it.
    */
   @Transient
   public boolean updateWatermarkSettings( WatermarkSettings newWatermarkSettings )
   {
      boolean changes = !ObjectUtil.areEqual( newWatermarkSettings, watermarkSettings );
      if( changes )
         setWatermarkSettings( newWatermarkSettings );
      return changes;
   }

   /**
    * Same rule as the video watermark: a differing value, null included, replaces the stored
    * reference.
    */
   @Transient
   public boolean updateThumbnailWatermarkSettings( ThumbnailWatermarkSettings newWatermarkSettings )
   {
      boolean changes = !ObjectUtil.areEqual( newWatermarkSettings, thumbnailWatermarkSettings );
      if( changes )
         setThumbnailWatermarkSettings( newWatermarkSettings );
      return changes;
   }

   public boolean isShutdownWhenCharged()
   {
      return shutdownWhenCharged;
   }

   public void setShutdownWhenCharged( boolean shutdownWhenCharged )
   {
      this.shutdownWhenCharged = shutdownWhenCharged;
   }

   @NotNull
   @org.hibernate.annotations.Type(VmaSecurityConfig.VmaSecurityConfigUserType.class)
   public VmaSecurityConfig getVmaSecurityConfig()
   {
      return vmaSecurityConfig;
   }

   public void setVmaSecurityConfig( VmaSecurityConfig vmaSecurityConfig )
   {
      this.vmaSecurityConfig = vmaSecurityConfig;
   }

   @NotNull
   @org.hibernate.annotations.Type(RfidSettings.RfidSettingsUserType.class)
   public RfidSettings getRfidSettings()
   {
      return rfidSettings;
   }

   public void setRfidSettings( RfidSettings rfidSettings )
   {
      this.rfidSettings = rfidSettings;
   }

   /**
    * The property is defaultDeviceProfileFamily, but the column is named default_device_profile.
    */
   @NotNull
   @Column( name = "default_device_profile" )
   public DeviceProfileFamily getDefaultDeviceProfileFamily()
   {
      return defaultDeviceProfileFamily;
   }

   public void setDefaultDeviceProfileFamily( DeviceProfileFamily defaultDeviceProfileFamily )
   {
      this.defaultDeviceProfileFamily = defaultDeviceProfileFamily;
   }

   @NotNull
   @org.hibernate.annotations.Type(MsiPortalSettings.MsiPortalSettingsUserType.class)
   public MsiPortalSettings getMsiPortalSettings()
   {
      return msiPortalSettings;
   }

   public void setMsiPortalSettings( MsiPortalSettings msiPortalSettings )
   {
      this.msiPortalSettings = msiPortalSettings;
   }

   /**
    * Creates an empty settings object when none exists, which already counts as a change. Null
    * strings overwrite the stored endpoint, client id and config endpoint; the secret is kept when
    * the input is empty, unchanged or the marker "-(noChange)-".
    */
   @Transient
   public boolean updateMsiPortalSettings( String tokenEndpoint, String endpoint, String clientId, String clientSecret, String pendoConfigEndpoint )
   {
      boolean updated = false;

      if( this.msiPortalSettings == null )
      {
         this.msiPortalSettings = new MsiPortalSettings();
         updated = true;
      }

      if( !StringUtil.areEqual( this.msiPortalSettings.tokenEndpoint, tokenEndpoint ) )
      {
         this.msiPortalSettings.tokenEndpoint = tokenEndpoint;
         updated = true;
      }

      if( !StringUtil.areEqual( this.msiPortalSettings.endpoint, endpoint ) )
      {
         this.msiPortalSettings.endpoint = endpoint;
         updated = true;
      }

      if( !StringUtil.areEqual( this.msiPortalSettings.clientId, clientId ) )
      {
         this.msiPortalSettings.clientId = clientId;
         updated = true;
      }

      // The marker lets a form send a placeholder instead of the real secret; any other non-empty
      // differing value replaces it.
      if( !StringUtil.isEmpty( clientSecret ) && !StringUtil.areEqual( this.msiPortalSettings.clientSecret, clientSecret ) && !clientSecret.equals( "-(noChange)-" ) )
      {
         this.msiPortalSettings.clientSecret = clientSecret;
         updated = true;
      }

      if( !StringUtil.areEqual( this.msiPortalSettings.pendoConfigEndpoint, pendoConfigEndpoint ) )
      {
         this.msiPortalSettings.pendoConfigEndpoint = pendoConfigEndpoint;
         updated = true;
      }

      return updated;
   }

   @NotNull
   @org.hibernate.annotations.Type(PendoAnalyticsSettings.PendoAnalyticsSettingsUserType.class)
   public PendoAnalyticsSettings getPendoAnalyticsSettings()
   {
      return pendoAnalyticsSettings;
   }

   public void setPendoAnalyticsSettings( PendoAnalyticsSettings pendoAnalyticsSettings )
   {
      this.pendoAnalyticsSettings = pendoAnalyticsSettings;
   }

   /**
    * Plain accessor with no persistence annotations on it; clone copies the value by
    * serialisation.
    */
   public AnalyticsEnrolmentState getPendoAnalyticsSiteEnrolmentState()
   {
      return pendoAnalyticsSiteEnrolmentState;
   }

   public void setPendoAnalyticsSiteEnrolmentState( AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState )
   {
      this.pendoAnalyticsSiteEnrolmentState = pendoAnalyticsSiteEnrolmentState;
   }
}
