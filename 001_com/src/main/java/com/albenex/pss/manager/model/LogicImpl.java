/*
 * Builds the whole server in a fixed order, then acts as the one Logic and DbLogic object that
 * every area calls back into. initialiseLogic walks through settings and data directory, database
 * and its mutex, settings controller, area logic, file spaces and services. It publishes each step
 * in initDetails for polling clients and calls quit on any failure, so a half-started server is
 * torn down. Most Logic methods either return one of the area objects built during startup or open
 * a Hibernate thread context, make a few DAO calls and commit. Shared state includes the settings
 * controller, the client session set, warnings queued until the AppMonitor exists, the frozen file
 * space state and the shuttingDown flag that many loops check. quit stops the parts roughly in
 * reverse order of creation, each step isolated from the others' failures.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.MultipleConnectionsException;
import com.albenex.pss.manager.clientserver.PasswordChangeRequiredException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.TwoFactorAuthenticationException;
import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.db.DatabaseServerFactory;
import com.albenex.pss.manager.db.PasswordFileHelper;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.db.UpgradeRequirements;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateContext.SuspendedHibernateContext;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.hibernate.InitInfrastructureDirError;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.attachment.AttachmentUploadLogic;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.certificates.CaMetadataImporterFactory;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CoreKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.EncryptorSet;
import com.albenex.pss.manager.logic.certificates.EncryptorSublogicSet;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoGenerator;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoServiceImpl;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManagerImpl;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisLogic;
import com.albenex.pss.manager.logic.copyImports.CopyImportsController;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.BackgroundAuditLogLocationBasestationFixer;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.encryption.service.KmsService;
import com.albenex.pss.manager.logic.encryption.service.KmsServiceSetupDelegate;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.BoxExportLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreNode;
import com.albenex.pss.manager.logic.filestore.MovingObjectAllocatedInOwnFilespaceException;
import com.albenex.pss.manager.logic.filestore.RemoteVideoException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSLogicDependencies;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.iris.IrisLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.msiportal.MsiPortalLogic;
import com.albenex.pss.manager.logic.notification.EmailServiceProviderImpl;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.pendoanalytics.PendoAnalyticsLogic;
import com.albenex.pss.manager.logic.platform.PlatformLogic;
import com.albenex.pss.manager.logic.report.ReportLogic;
import com.albenex.pss.manager.logic.report.ScheduledReportLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyLogicV0;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.systemHealthCheck.SystemHealthCheckLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilderFactory;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsExportController;
import com.albenex.pss.manager.logic.vds.VdsExportPostProcessingException;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.logic.videos.VideoFileLogic;
import com.albenex.pss.manager.logic.vma.VmaLogic;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.logic.webserver.VisitLogic;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.IncidentVideoClipMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.RemoteWarningMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.delegate.LicenseAgreementDelegate;
import com.albenex.pss.manager.model.delegate.LogicLoggerDelegate;
import com.albenex.pss.manager.model.delegate.OAuth2LoginDelegate;
import com.albenex.pss.manager.model.delegate.SsoLoginDelegate;
import com.albenex.pss.manager.model.download.BackgroundAttachedFilesPurger;
import com.albenex.pss.manager.model.download.BackgroundAuditLogChargeEventPurger;
import com.albenex.pss.manager.model.download.BackgroundAuditLogMachineNamePurger;
import com.albenex.pss.manager.model.download.BackgroundGpsPointsPurger;
import java.util.concurrent.TimeUnit;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.lock.LockManager;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.ImportProfileResource;
import com.albenex.pss.manager.webserver.api.dto.IncidentShareReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.feed.SubscriptionExecutorFactory;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.mediaserver.DesiredCodecHardwareCapabilities;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.AgcFilterGenerator;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.PlaybackSourceBitrateOptions;
import com.albenex.pss.platform.PlatformMonitor;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.process.ProcessUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.hibernate.Hibernate;
import java.util.Date;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

/**
 * The server's logic: creates and joins every part of the server (settings, database, file spaces,
 * licence, the area logic, codecs, the web server, device comms and the background services) and
 * answers each {@link Logic} call from the part that holds it.
 */
public class LogicImpl implements Logic, DbLogic {
	private static final Log LOG = Log.makeLog();

	/** Seconds between keep-alives of the database mutex that keeps a second server off the database. */
	private static final int DB_MUTEX_KEEP_ALIVE_SECS = 30;
	/** How often the service up-time record is refreshed, so the next start knows when this one stopped. */
	private static final long UPTIME_RECORD_INTERVAL_MS = 60_000L;
	/** How long getLocked... waits, retrying, for a file store lock when asked to wait. */
	private static final long FILE_LOCK_WAIT_MS = 30_000L;
	/**
	 * Pause between two lock attempts in withLockRetry; with FILE_LOCK_WAIT_MS of 30 000 ms this
	 * allows roughly 300 attempts before giving up.
	 */
	private static final long FILE_LOCK_RETRY_MS = 100L;
	/** Rows deleted per database transaction while applying the deletion policy. */
	private static final int DELETION_BATCH_SIZE = 100;
	/** Name of the user that stands for unknown device operators. */
	private static final String UNKNOWN_USER_NAME = "Unknown User";

	/**
	 * The stages of {@link #initialiseLogic}, reported to clients that poll the server while it
	 * starts.
	 */
	public enum InitStage {
		/**
		 * Declaration order is not the order in which the stages are reported. initialiseAreaLogic
		 * sets LOGIC and then CODECS before initialiseFileSpaces sets FILE_SPACES, and
		 * startServices sets LOGIC a second time. An ordinal comparison therefore does not measure
		 * progress. STARTING is the value before initialiseLogic has run at all.
		 */
		STARTING("Starting"),
		SETTINGS("Reading settings"),
		FILESYSTEM("Checking the application data directory"),
		DATABASE_SERVER("Starting the database server"),
		DATABASE("Connecting to the database"),
		DATABASE_LOCK("Locking the database"),
		SCHEMA("Checking the database schema"),
		SCHEMA_UPGRADE("Creating or upgrading the database schema"),
		SETTINGS_LOAD("Loading the settings"),
		GRID("Starting the grid"),
		LICENCE("Checking licences"),
		FILE_SPACES("Initialising file spaces"),
		LOGIC("Starting services"),
		CODECS("Starting codec workers"),
		WEB_SERVER("Starting the web server"),
		DEVICE_COMMS("Starting device communications"),
		BACKGROUND("Starting background services"),
		COMPLETE("Started");

		private final String description;

		InitStage(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * What the server is doing while it initialises, as shown by the manage-service command line and
	 * the admin client.
	 */
	public static class InitDetails implements Serializable {
		private static final long serialVersionUID = 3457182943127564231L;

		private final InitStage stage;
		private final String message;

		public InitDetails(InitStage stage, String message) {
			this.stage = stage;
			this.message = message;
		}

		public InitStage getStage() {
			return stage;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Example: stage SCHEMA_UPGRADE with message "new database" reads "Creating or upgrading
		 * the database schema: new database". Stage SCHEMA with a null message reads "Checking the
		 * database schema...".
		 */
		public String getDisplayMsg() {
			return message == null ? stage.getDescription() + "..." : stage.getDescription() + ": " + message;
		}

		/**
		 * Two details are equal when the stage and the message both match, with the message
		 * compared null-safely. hashCode uses the same two fields, so equal details always hash
		 * alike. A null argument fails the instanceof test and gives false.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof InitDetails))
				return false;
			InitDetails other = (InitDetails) o;
			return stage == other.stage && Objects.equals(message, other.message);
		}

		@Override
		public int hashCode() {
			return Objects.hash(stage, message);
		}

		@Override
		public String toString() {
			return getDisplayMsg();
		}
	}

	/**
	 * The directory of each file space category, offered to the user (InitFilespaceDirsDialog) when
	 * a file space cannot be initialised.
	 */
	public static class FileSpaceInitSettings implements Serializable {
		private static final long serialVersionUID = -6102749837012471186L;

		/**
		 * The EnumMap keeps its entries in FileSpaceCategory declaration order, which is also the
		 * order toString prints them in.
		 */
		public final Map<Filesystem.FileSpaceCategory, String> paths = new EnumMap<>(Filesystem.FileSpaceCategory.class);

		@Override
		public String toString() {
			return paths.toString();
		}
	}

	/**
	 * A device file that {@link LogicImpl#deleteDeviceFiles} could not delete, and why.
	 */
	public static class FileDeletionFailure {
		public final DeviceFile file;
		public final String error;

		public FileDeletionFailure(DeviceFile file, String error) {
			this.file = file;
			this.error = error;
		}

		@Override
		public String toString() {
			// Prints the file's own toString, a colon and the error text, for example the "The
			// file is in use: ..." message that deleteDeviceFiles records for a lock failure.
			return String.format("%s: %s", file, error);
		}
	}

	// ---- what the server is made of

	private final Site site;
	/**
	 * Used only by restart, which hands it to OsUtil.restartService.
	 */
	private final PssServerRemote serverRemote;
	/**
	 * Taken when the object is constructed, before initialiseLogic runs. getServiceUptime and the
	 * "Server started in" log line both measure from here.
	 */
	private final long startTimeMs = System.currentTimeMillis();
	/**
	 * Volatile because polling threads read it while the init thread replaces it. Each stage
	 * change swaps in a whole new object, so a reader always sees a stage and its own message
	 * together.
	 */
	private volatile InitDetails initDetails = new InitDetails(InitStage.STARTING, null);
	/**
	 * Set once by quit under this object's monitor and never cleared. The deletion policy loops,
	 * withLockRetry, pushContext, recordServiceUp and authenticate read it to stop early or refuse
	 * work.
	 */
	private volatile boolean shuttingDown;
	/**
	 * Set to true near the end of startServices, just before the logic listeners are told that
	 * initialisation is complete; nothing in this class sets it back.
	 */
	private volatile boolean initialised;
	/**
	 * ADMIN_USER while the installation flag in the database still asks for first-run setup, and
	 * null once markInitialSetupComplete has run. getInitialSetupRequired may report
	 * NOT_PRIMARY_SERVER instead on a standby grid node.
	 */
	private volatile InitialSetupMode initialSetupRequired;

	/**
	 * Created in initialiseSettingsAndFilesystem. It is null before that, which
	 * isUsingExternalDatabase allows for.
	 */
	private InitSettings initSettings;
	private final Filesystem filesystem = new Filesystem();
	/**
	 * Stays null when an external PostgreSQL is used that this server does not manage. Several
	 * steps test it for null to tell the two cases apart: schema creation, upgrade finalisation,
	 * quit.
	 */
	private PssDatabaseServer databaseServer;
	/**
	 * Null until initialiseDatabase connects; pushContext refuses to open contexts while it is
	 * null.
	 */
	private PssDatabase db;
	/**
	 * Read once the schema has been created or upgraded. quit writes the shutdown up-time record
	 * only when it is set, because that is the sign that the schema tables exist.
	 */
	private String schemaFingerprint;
	/**
	 * The previous run's estimated end, read before this start overwrites the up-time record. It
	 * is handed to the dock controller and site logic constructors and to deviceLogic.initCodecs.
	 */
	private Date lastShutdownTime;
	/**
	 * Null until initialiseSettingsController; getServerBundle and refreshServerBundle allow for
	 * that.
	 */
	private SettingsController settings;
	/**
	 * Fans events out to server listeners; nearly every area logic is constructed with it.
	 */
	private final PssServerListenerSet listeners;
	/**
	 * Null until initialiseSettingsController. Before then warnings go to pendingWarnings, and
	 * getWarnings and clearWarning work on that queue instead.
	 */
	private AppMonitor appMonitor;
	/**
	 * A daemon timer, so it never keeps the JVM alive. It runs the up-time refresh, is passed to
	 * the web server controller, and is cancelled early in quit.
	 */
	private final Timer systemEventTimer = new Timer("system-events", true);
	/**
	 * Runs addLongTask and scheduleLongTask work. quit stops it with shutdownNow, which interrupts
	 * tasks still running.
	 */
	private final ScheduledExecutorService longTaskExecutor;
	private final LogicExecutor callbackExecutor = new LogicExecutor();
	/**
	 * A concurrent set because logins add to it, logoffs remove from it, and token validation and
	 * quit iterate it, possibly all on different threads.
	 */
	private final Set<PssServerSessionImpl> clientSessions = ConcurrentHashMap.newKeySet();
	/**
	 * Only deviceLogic is registered. Each entry is told logicInitComplete at the end of
	 * startServices.
	 */
	private final List<Logic.LogicListener> logicListeners = new ArrayList<>();
	/**
	 * One manager per certificate type, created lazily by getTrustAnchorManager.
	 */
	private final Map<StoredCertificateType, TrustAnchorsManager> trustAnchorManagers = new EnumMap<>(StoredCertificateType.class);
	private final EphemeralAccessUrlStore ephemeralAccessUrlStore = new EphemeralAccessUrlStore();
	private final MediaResourceStore mediaResourceStore = new MediaResourceStore();
	private final WatermarkLogic watermarkLogic = new WatermarkLogic();
	private final VisitLogic visitLogic = new VisitLogic();
	private final LogicLoggerDelegate loggerDelegate = new LogicLoggerDelegate();
	/**
	 * Guards serverBundle for both the lazy read and the refresh.
	 */
	private final Object serverBundleLock = new Object();
	private UiBundle.Accessor serverBundle;
	/**
	 * Starts GOOD. While it is FROZEN, checkNotFrozen makes every space reservation fail with
	 * FileStoreUnavailableException.
	 */
	private volatile ServerFilespaceState serverFilespaceState = ServerFilespaceState.GOOD;
	/**
	 * While true, requestEarlyPurge does nothing; suspendEarlyPurge and unsuspendEarlyPurge toggle
	 * it.
	 */
	private volatile boolean earlyPurgeSuspended;

	/**
	 * Each area field below is assigned once during initialiseLogic, mostly in
	 * initialiseAreaLogic. It stays null if startup failed before its step. quit null-checks every
	 * one for that reason, and the accessors hand back whatever value is there, null included.
	 */
	private GridLogic gridLogic;
	private KmsLogic kmsLogic;
	private CertificateLogic certificateLogic;
	private LicenceLogic licenceLogic;
	private SettingsLogic settingsLogic;
	private AuditLogic auditLogic;
	private RoleLogic roleLogic;
	private UserAndGroupLogic userAndGroupLogic;
	private UserRelationsLogic userRelationsLogic;
	private PasswordComplexityLogic passwordComplexityLogic;
	private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;
	private OAuth2Logic oAuth2Logic;
	private ShareableKeyLogic shareableKeyLogic;
	private VdsAuthenticationManagerLogic vdsAuthenticationManagerLogic;
	private LicenseAgreementDelegate licenseAgreementDelegate;
	private SsoLoginDelegate ssoLoginDelegate;
	private ReplicationLogic replicationLogic;
	private FileStorageLogic fileStorageLogic;
	private ReservationLogicHelper reservationHelper;
	private TempFileAccessLogic tempFileAccessLogic;
	private DeletionThread deletionThread;
	private EvacuationLogic evacuationLogic;
	private LockManager lockManager;
	private LocaleLogic localeLogic;
	private CustomFieldsLogic customFieldsLogic;
	private CustomFieldValidationLogic customFieldValidationLogic;
	private NotificationLogic notificationLogic;
	private DeviceLogic deviceLogic;
	private DeviceParLogic deviceParLogic;
	private ApnLogic apnLogic;
	private CompanionAppLogic companionAppLogic;
	private DockControllerLogic dockControllerLogic;
	private SimpleTracingExecutorService dockAgentExecutor;
	private ScheduledExecutorService dockControllerExecutor;
	private DownloadManager downloadManager;
	private VideoFileLogic videoFileLogic;
	private IncidentLogic incidentLogic;
	private ExportLogic exportLogic;
	private BoxExportLogic boxExportLogic;
	private RecordingExportLogic recordingExportLogic;
	private ImportLogic importLogic;
	private AttachmentUploadLogic attachmentUploadLogic;
	private BackupsLogic backupsLogic;
	private ReportLogic reportLogic;
	private ScheduledReportLogic scheduledReportLogic;
	private ThemeResourceLogic themeResourceLogic;
	private SystemHealthCheckLogic systemHealthCheckLogic;
	private ClearanceLogic clearanceLogic;
	private ComputerAnalysisLogic computerAnalysisLogic;
	private CCVaultLogic ccVaultLogic;
	private CCAwareLogic ccAwareLogic;
	private CRSLogic crsLogic;
	private RfidLogic rfidLogic;
	private UsbDeviceServer usbDeviceServer;
	private UsbDrivers usbDrivers;
	private VdsLogic vdsLogic;
	private VdsIncidentLogic vdsIncidentLogic;
	private VdsClient vdsClient;
	private PlatformLogic platformLogic;
	private VideoEdgeNvrLogic videoEdgeNvrLogic;
	private TvmLogic tvmLogic;
	private OnvifLogic onvifLogic;
	private StreamingLogic streamingLogic;
	private FIPSProxyLogic fipsProxyLogic;
	private UserImportLogic userImportLogic;
	private MapsLogic mapsLogic;
	private IrisLogic irisLogic;
	private CryptshareLogic cryptshareLogic;
	private EvidenceComLogic evidenceComLogic;
	private AurorLogic aurorLogic;
	private JustizboxLogic justizboxLogic;
	private MsiPortalLogic msiPortalLogic;
	private PendoAnalyticsLogic pendoAnalyticsLogic;
	private CalipsaRedactionLogic calipsaRedactionLogic;
	private UsbTransferLogic usbTransferLogic;
	private SelfServiceLogic selfServiceLogic;
	private TimeZoneLogic timeZoneLogic;
	private VmaLogic vmaLogic;
	private SteganographyLogic steganographyLogic;
	private ConnectionInfoService connectionInfoService;
	private FeedsLogic feedsLogic;
	private CopyImportsController copyImportsController;
	private LiveStatsTracker liveStatsTracker;
	private GenetecGateway genetecGateway;
	private CodecManager codecManager;
	private WebServerController webServerController;
	private RTSPServerController rtspServerController;
	private CommsServer commsServer;
	private Discovery discovery;

	/**
	 * Only creates what needs neither settings nor a database: the listener set and the long-task
	 * pool. Everything else waits for initialiseLogic.
	 */
	public LogicImpl(Site site, PssServerRemote serverRemote) {
		this.site = site;
		this.serverRemote = serverRemote;
		this.listeners = new PssServerListenerSet(this);
		// A scheduled pool of four threads. At most four long tasks run at once, and further ones
		// queue until a thread is free.
		this.longTaskExecutor = Executors.newScheduledThreadPool(4, new ThreadUtil.NamedThreadFactory(new ThreadUtil.PoolThreadNamer("long-task", false), true, 0));
	}

	/**
	 * The logic to hand out once {@link #initialiseLogic} has returned true.
	 */
	public Logic getInstance() {
		// Returns this same object whatever the initialisation state; the method does not check
		// that initialiseLogic succeeded.
		return this;
	}

	/**
	 * What initialisation is doing now.
	 */
	public InitDetails getInitDetails() {
		return initDetails;
	}

	private void setInitStage(InitStage stage) {
		setInitStage(stage, null);
	}

	private void setInitStage(InitStage stage, String message) {
		initDetails = new InitDetails(stage, message);
		// Each stage change is logged as well, which leaves a startup timeline in the service log.
		LOG.info("Initialisation: %s", initDetails.getDisplayMsg());
	}

	// ==== initialisation

	/**
	 * Creates and joins the whole server. Returns true once the server runs (or waits for its
	 * first-run setup); failures are thrown as {@link ServerConnectionException}s whose error code
	 * says which step failed.
	 *
	 * @param loadDataPath a database dump to load into a new managed database, or null
	 * @param confirmFixFolderPermissions the administrator confirmed that the permissions of the
	 *            data directories may be fixed
	 */
	public boolean initialiseLogic(String loadDataPath, boolean confirmFixFolderPermissions) throws ServerConnectionException {
		// Stays false on every exit except the normal return. The finally block can then tell
		// success from any exception, including Errors that no catch clause here handles.
		boolean ok = false;
		try {
			// The order matters. The database needs initSettings and the validated data directory.
			// The settings controller reads from the database. Area logic uses the settings. File
			// spaces need fileStorageLogic, and the services need all of the above.
			initialiseSettingsAndFilesystem(confirmFixFolderPermissions);
			initialiseDatabase(loadDataPath);
			initialiseSettingsController();
			initialiseAreaLogic();
			initialiseFileSpaces();
			startServices();
			ok = true;
			return true;
		} catch (ServerConnectionException e) {
			// Already carries its own error code, so it is passed on unchanged.
			throw e;
		} catch (RuntimeException | Error e) {
			// ShutDownInProgress, which pushContext throws once quit has begun, becomes an init
			// failure with its own message. Any other runtime exception or Error propagates as is,
			// and quit still runs in the finally block.
			if (e instanceof ShutDownInProgress)
				throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED, "Shut down during initialisation", e);
			throw e;
		} catch (Exception e) {
			// Any other checked exception from the steps maps to SERVER_INIT_FAILED, keeping its
			// message and cause.
			throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED, e.getMessage(), e);
		} finally {
			// quit null-checks each part, so it tears down exactly the subset that was started
			// before the failure.
			if (!ok) {
				LOG.error("Initialisation failed at stage %s - shutting down what was started", initDetails.getStage());
				quit();
			}
		}
	}

	/**
	 * The advanced settings file, the data directory's permissions, its validation and the lock that
	 * keeps a second server installation out of it.
	 */
	private void initialiseSettingsAndFilesystem(boolean confirmFixFolderPermissions) throws Exception {
		setInitStage(InitStage.SETTINGS);
		// Reads the advanced settings file; every later step takes its paths and database options
		// from it.
		initSettings = new InitSettings();
		OsUtil.logPlatformInfo();
		LOG.info("Software version: %s", Version.getApplicationVersionLabel());

		setInitStage(InitStage.FILESYSTEM);
		File infrastructureDir = initSettings.getInfrastructureDir();
		try {
			// Created first so that the permission check and the validation below have a directory
			// to look at. A failure reports the path and the I/O message.
			Filesystem.mkdirs(infrastructureDir);
		} catch (IOException e) {
			throw new InitInfrastructureDirError(infrastructureDir.getPath(), e.getMessage());
		}
		try {
			// A three-way choice. A site that preserves the database directory permissions skips
			// the check. Otherwise the administrator's confirmation allows fixing every problem
			// found, and without it only minor ones are fixed.
			OsUtil.checkPrivateDirPermissions(
					site.preserveDbDirPermissions() ? DirPermissionCheckPolicy.IGNORE_ALL
							: confirmFixFolderPermissions ? DirPermissionCheckPolicy.SECURE_FIX_ALL : DirPermissionCheckPolicy.SECURE_FIX_MINOR,
					OsUtil.getAppConfigDir(), infrastructureDir);
		} catch (DirectoryPermissionException e) {
			// The two failures keep distinct error codes, DIR_PERMISSION_ERROR and
			// PERMISSION_ERROR, so a caller can tell them apart; only the second keeps its cause.
			throw new ServerConnectionException(ServerConnectionException.ConErr.DIR_PERMISSION_ERROR, e.getMessage());
		} catch (PssDbInitException e) {
			throw new ServerConnectionException(ServerConnectionException.ConErr.PERMISSION_ERROR, e.getMessage(), e);
		}
		// A failed validation is reported with the whole result text as the reason.
		ValidationResult result = filesystem.initialise(infrastructureDir, infrastructureDir, null);
		if (!result.isSuccess()) {
			throw new InitInfrastructureDirError(infrastructureDir.getPath(), result.toString());
		}
		try {
			// Taken after the directory is validated and before any database work, so a second
			// installation that uses the same directory stops here.
			SessionLock.lock(infrastructureDir);
		} catch (SessionLock.SessionLockFailed e) {
			throw new InitInfrastructureDirError(infrastructureDir.getPath(), "in use by another installation");
		}
	}

	/**
	 * The database server, the connection to it, the database mutex and the schema, then the rows
	 * that every server needs (its own basestation, its up-time record) and whether first-run setup
	 * is still due.
	 */
	private void initialiseDatabase(String loadDataPath) throws Exception {
		setInitStage(InitStage.DATABASE_SERVER);
		String dbPassword;
		try {
			// An external PostgreSQL that this server does not manage only needs its type set and
			// its password read. Every other combination, a managed PostgreSQL or another database
			// type, goes through the factory, which prepares or starts a server and supplies the
			// password.
			if (initSettings.getDbType() == DatabaseType.POSTGRES && !initSettings.getDbManageServer()) {
				// An external PostgreSQL: nothing to start here, its password is in the pass file
				DatabaseType.setDatabaseType(initSettings.getDbType());
				dbPassword = PasswordFileHelper.getPassword(initSettings);
			} else {
				// loadDataPath reaches only this call, so a dump is loaded only into a database
				// server that this install manages.
				databaseServer = new DatabaseServerFactory().initialiseDatabaseServer(site, initSettings, filesystem, loadDataPath);
				dbPassword = databaseServer.getPassword(initSettings);
			}
		} catch (PssDbInitException e) {
			// Failures from either branch become SERVER_INIT_FAILED with a prefix that names the
			// database server step.
			throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED, "Error starting the database server: " + e.getMessage(), e);
		}

		setInitStage(InitStage.DATABASE);
		// Passed inverted to PssDatabase.setup and getUpgradeRequirements. Below, it also decides
		// whether the version info is written to the database or worker mode is switched on.
		boolean isWorker = initSettings.getGridNodeType() == GridNodeType.WORKER;
		try {
			// The database name and the user are both the fixed "pss"; the host, port, JDBC string
			// and pool limits come from the advanced settings.
			db = PssDatabase.setup(initSettings.getDbHost(), initSettings.getDbPort(), "pss", "pss",
					dbPassword, initSettings.getJdbcConnectionString(), !isWorker,
					initSettings.getDbMaxConnectionPoolConnections(), initSettings.getDbMaxActiveTimeSecs());
		} catch (RuntimeException e) {
			throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED, "Error connecting to the database: " + e.getMessage(), e);
		}

		setInitStage(InitStage.DATABASE_LOCK);
		// The callback databaseMutexLost fires later if the mutex is lost, and the holder
		// refreshes it every DB_MUTEX_KEEP_ALIVE_SECS. When another holder has it, startup stops
		// with an error that names that holder.
		if (!db.tryAcquireDatabaseMutex(this::databaseMutexLost, DB_MUTEX_KEEP_ALIVE_SECS)) {
			throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED,
					"The database is in use by " + db.getOtherDbMutexHolderName());
		}
		// These warnings arrive before the AppMonitor exists, since it is built in
		// initialiseSettingsController, so addWarningWhenReady queues them.
		db.getStartupWarnings().forEach(this::addWarningWhenReady);

		setInitStage(InitStage.SCHEMA);
		// The first argument is true only for a database server that was just installed here; an
		// external database never counts as new.
		UpgradeRequirements requirements = db.getUpgradeRequirements(databaseServer != null && databaseServer.isNewlyInstalled(), !isWorker);
		if (requirements.isCreateOrUpgradeRequired()) {
			// Example: a new database shows "...schema: new database", and an upgrade shows
			// "...schema: from version " followed by the application version last recorded in the
			// database.
			setInitStage(InitStage.SCHEMA_UPGRADE, requirements.createRequired ? "new database" : "from version " + requirements.previousApplicationVersion);
			db.createOrUpgradeSchema(requirements);
		}
		// Only a managed database server can need this. The finalise call is bracketed by before
		// and after calls on the database, and the after call takes the same mutex-lost callback
		// and keep-alive interval as the first acquisition.
		if (databaseServer != null && databaseServer.requiredUpgradeFinalization()) {
			db.beforeDbServerUpgradeFinalize();
			boolean reindexFailed = false;
			databaseServer.finalizeUpgrade(reindexFailed);
			db.afterDbServerUpgradeFinalize(this::databaseMutexLost, DB_MUTEX_KEEP_ALIVE_SECS);
		}
		// Only a core records the application version in the database; a worker switches
		// ReplicatableVersionNumber into worker mode instead.
		if (!isWorker) {
			db.updateApplicationVersionInfo();
		} else {
			ReplicatableVersionNumber.setWorkerMode();
		}
		// Read only after any schema change, so it describes the schema this server actually runs
		// on. quit relies on it being non-null as the sign that the schema exists.
		schemaFingerprint = PssDatabase.getFinalFingerprint();

		// One transaction creates the rows every server needs. The estimated shutdown time is read
		// before recordServiceUp overwrites the record; in the reverse order the previous run's
		// end would be lost.
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.basestation.createLocalBasestation();
			ctxt.db.auditLocation.createLocalLocation();
			ctxt.db.auditUsers.initialiseBuiltInAuditUsers();
			lastShutdownTime = ctxt.db.serviceUptimeRecord.getEstimatedShutdownTime();
			ctxt.db.serviceUptimeRecord.recordServiceUp();
			InstallationFlags flags = ctxt.db.installationFlags.get();
			// A database whose installation flag still asks for setup puts the server into
			// ADMIN_USER mode until completeInitialSetup or initialSetupCompleteForCCVault clears
			// it.
			initialSetupRequired = flags.getRequiresInitialSetup() ? InitialSetupMode.ADMIN_USER : null;
			ctxt.commit();
		}
		LOG.info("Last shutdown about %s; initial setup required: %s", lastShutdownTime, initialSetupRequired);
	}

	/**
	 * Another process took the database mutex or its connection broke: this server must not go on
	 * writing, so it restarts.
	 */
	private void databaseMutexLost() {
		// restart starts its own daemon thread, so this callback returns at once.
		LOG.error("Lost the database mutex - restarting");
		restart();
	}

	/**
	 * The settings held in the database (created with their defaults on a new database) and the
	 * file spaces.
	 */
	private void initialiseSettingsController() {
		setInitStage(InitStage.SETTINGS_LOAD);
		Settings loaded;
		FileSpaceCollection fileSpaces;
		try (PssHibernateThreadContext ctxt = getContext()) {
			// On a new database this creates the settings with their defaults, as the javadoc
			// says; the file spaces below are read in the same transaction.
			loaded = ctxt.db.settings.get(initSettings, site);
			fileSpaces = new FileSpaceCollection(ctxt.db.fileSpaces.findAll());
			ctxt.commit();
		}
		// Built after the context closes. From here on, settings and file space lookups go through
		// the controller.
		settings = new SettingsController(loaded, VdsSettings.from(loaded, initSettings), fileSpaces);
		// The first point at which warnings can be shown. Queued ones are replayed in arrival
		// order, then the queue is emptied so that getWarnings and clearWarning stop using it.
		appMonitor = new AppMonitor(callbackExecutor, listeners);
		pendingWarnings.forEach(appMonitor::addWarning);
		pendingWarnings.clear();
		// The bundle depends on the server locale from settings; any bundle built earlier with a
		// null locale is replaced here.
		refreshServerBundle();
	}

	/** Warnings raised before the monitor exists. */
	private final List<Warning> pendingWarnings = new ArrayList<>();

	/**
	 * Sends a warning to the monitor once it exists and to the pending queue before that.
	 */
	private void addWarningWhenReady(Warning warning) {
		if (appMonitor == null)
			pendingWarnings.add(warning);
		else
			appMonitor.addWarning(warning);
	}

	/**
	 * The area logic, in the order their constructors need each other: grid, keys and
	 * certificates, licence, settings, users, file storage, then the areas that store and show
	 * media.
	 */
	private void initialiseAreaLogic() throws Exception {
		setInitStage(InitStage.GRID);
		// Grid comes first because later steps ask gridLogic.isDbCore() whether this node sets up
		// key management and encrypts the file space keys.
		gridLogic = new GridLogic(this, listeners);
		gridLogic.initialise();

		// Keys first: the certificates, file spaces and licence records are encrypted with them.
		settingsLogic = new SettingsLogic(this, listeners);
		settingsLogic.initController(settings);
		// Only the database core may set up the key management service, and it uses the service
		// only when setupKmsIfRequired returns one. Any other node always gets a disabled
		// KmsLogic.
		if (gridLogic.isDbCore()) {
			Optional<KmsService> kmsService = new KmsServiceSetupDelegate(this).setupKmsIfRequired(new CoreKeyEncryptor(this));
			kmsLogic = kmsService.isPresent() ? KmsLogic.enabled(this, listeners, kmsService.get()) : KmsLogic.disabled(this, listeners);
		} else {
			kmsLogic = KmsLogic.disabled(this, listeners);
		}
		// Built only after kmsLogic is assigned. The same encryptor set goes to certificateLogic
		// both directly and inside the default sublogic set.
		EncryptorSet encryptorSet = EncryptorSet.buildEncryptors(this);
		certificateLogic = new CertificateLogic(this, listeners, encryptorSet, EncryptorSublogicSet.buildDefault(this, listeners, encryptorSet));
		// The second argument is an empty callback, so nothing is done here when connection info
		// changes.
		connectionInfoService = new ConnectionInfoServiceImpl(new ConnectionInfoGenerator(certificateLogic), () -> {});

		setInitStage(InitStage.LICENCE);
		// No configuration of this server turns an optional feature off, so each one is on
		// exactly when a licence grants it (a grid worker takes both sets from its core)
		PssOptionalFeature.initEnabledFeatures(EnumSet.allOf(PssOptionalFeature.class));
		licenceLogic = new LicenceLogic(this, listeners);

		setInitStage(InitStage.LOGIC);
		// From here on, the order follows what the constructors take from each other.
		// replicationLogic takes the password checker from userAndGroupLogic, and ssoLoginDelegate
		// takes licenseAgreementDelegate.
		auditLogic = new AuditLogic(this, listeners);
		customFieldsLogic = new CustomFieldsLogic(this, listeners);
		customFieldValidationLogic = new CustomFieldValidationLogic(this, listeners);
		passwordComplexityLogic = new PasswordComplexityLogic(this, listeners);
		roleLogic = new RoleLogic(this, listeners);
		userAndGroupLogic = new UserAndGroupLogic(this, listeners);
		userRelationsLogic = new UserRelationsLogic(this, listeners);
		replicationLogic = new ReplicationLogic(this, userAndGroupLogic.getPasswordChecker());
		twoFactorAuthenticationLogic = new TwoFactorAuthenticationLogic(this, listeners);
		oAuth2Logic = new OAuth2Logic(this, listeners);
		shareableKeyLogic = new ShareableKeyLogic(this, listeners);
		vdsAuthenticationManagerLogic = new VdsAuthenticationManagerLogic(this, listeners);
		licenseAgreementDelegate = new LicenseAgreementDelegate(this, listeners);
		ssoLoginDelegate = new SsoLoginDelegate(this, listeners, licenseAgreementDelegate);
		localeLogic = new LocaleLogic(this, listeners);
		timeZoneLogic = new TimeZoneLogic(this, listeners);
		notificationLogic = new NotificationLogic(this, listeners, new EmailServiceProviderImpl(this));
		lockManager = new LockManager(this);

		fileStorageLogic = new FileStorageLogic(this, listeners);
		reservationHelper = new ReservationLogicHelper(this);
		tempFileAccessLogic = new TempFileAccessLogic(this);
		// The deletion thread is created but not started until the BACKGROUND stage. File
		// verification and evacuation are given it now so they can queue work on it.
		deletionThread = new DeletionThread(this, listeners);
		fileStorageLogic.setupFileVerification(deletionThread);
		evacuationLogic = new EvacuationLogic(this, deletionThread);

		liveStatsTracker = new LiveStatsTracker(initSettings, listeners);
		// Needs the settings controller for the hardware acceleration flag, so it can only run
		// after initialiseSettingsController. It also reports the CODECS stage.
		codecManager = createCodecManager();
		videoFileLogic = new VideoFileLogic(this, listeners, new ThreadLocker());
		downloadManager = new DownloadManager(this);
		// Device logic gets its own single-thread executor named "external-agent".
		deviceLogic = new DeviceLogic(this, listeners,
				SimpleTracingExecutorService.create(ThreadUtil.newSingleThreadScheduledExecutor("external-agent", 0L, true, false), "external-agent"));
		deviceParLogic = new DeviceParLogic(this, listeners);
		apnLogic = new ApnLogic(this, listeners);
		companionAppLogic = new CompanionAppLogic(this, listeners);
		// Kept in fields so quit can shut both executors down after dockControllerLogic itself.
		dockAgentExecutor = SimpleTracingExecutorService.create(ThreadUtil.newSingleThreadScheduledExecutor("dock-agent", 0L, true, false), "dock-agent");
		dockControllerExecutor = ThreadUtil.newSingleThreadScheduledExecutor("dock-controller", 0L, true, false);
		dockControllerLogic = new DockControllerLogic(this, listeners, dockAgentExecutor, dockControllerExecutor, lastShutdownTime);
		rfidLogic = new RfidLogic(this, listeners);
		incidentLogic = new IncidentLogic(this, listeners);
		exportLogic = new ExportLogic(this, listeners);
		boxExportLogic = new BoxExportLogic(this, listeners);
		recordingExportLogic = new RecordingExportLogic(this, listeners);
		importLogic = new ImportLogic(this, listeners);
		attachmentUploadLogic = new AttachmentUploadLogic(this, listeners);
		backupsLogic = new BackupsLogic(this, listeners);
		scheduledReportLogic = new ScheduledReportLogic(this, listeners);
		themeResourceLogic = new ThemeResourceLogic(this, listeners);
		systemHealthCheckLogic = new SystemHealthCheckLogic(this, listeners);
		clearanceLogic = new ClearanceLogic(this, listeners);
		computerAnalysisLogic = new ComputerAnalysisLogic(this, listeners);
		ccVaultLogic = new CCVaultLogic(this, listeners);
		ccAwareLogic = new CCAwareLogic(this, listeners);
		crsLogic = new CRSLogic(this, listeners);
		vdsClient = new VdsClient();
		vdsLogic = new VdsLogic(this, listeners, lastShutdownTime);
		vdsIncidentLogic = new VdsIncidentLogic(this, listeners);
		platformLogic = new PlatformLogic(this, listeners);
		videoEdgeNvrLogic = new VideoEdgeNvrLogic(this, listeners);
		tvmLogic = new TvmLogic(this, listeners);
		streamingLogic = new StreamingLogic(this, listeners);
		fipsProxyLogic = new FIPSProxyLogic(this, listeners, FIPSLogicDependencies.getDefault());
		userImportLogic = new UserImportLogic(this, listeners);
		mapsLogic = new MapsLogic(this, listeners);
		irisLogic = new IrisLogic(this, listeners);
		cryptshareLogic = new CryptshareLogic(this, listeners);
		evidenceComLogic = new EvidenceComLogic(this, listeners);
		aurorLogic = new AurorLogic(this, listeners);
		justizboxLogic = new JustizboxLogic(this, listeners);
		msiPortalLogic = new MsiPortalLogic(this, listeners);
		pendoAnalyticsLogic = new PendoAnalyticsLogic(this, listeners);
		calipsaRedactionLogic = new CalipsaRedactionLogic(this, listeners);
		// The settings builder for USB transfers is made from this object before the transfer
		// logic is constructed.
		usbTransferLogic = new UsbTransferLogic(this, new EcmsAppSettingsBuilderFactory(this).create(), listeners);
		selfServiceLogic = new SelfServiceLogic(this, listeners);
		vmaLogic = new VmaLogic(this);
		// The V0 implementation is built with a null first argument and
		// ProcessUtils.execForeground as the way it runs external processes.
		steganographyLogic = new SteganographyLogicV0(null, ProcessUtils::execForeground);
		// Sized from the host's processor count; for example, an 8-core host gives the
		// subscription executor factory 8.
		feedsLogic = new FeedsLogic(this, new SubscriptionExecutorFactory(Runtime.getRuntime().availableProcessors()));
		copyImportsController = new CopyImportsController(this);
		onvifLogic = new OnvifLogic(this, listeners);
		genetecGateway = new GenetecGateway(this);
		rtspServerController = new RTSPServerController(this);

		// deviceLogic is the only part told through logicListeners; the others that need the
		// signal are called directly at the end of startServices.
		logicListeners.add(deviceLogic);
	}

	/**
	 * The codec server workers; with no codec server program installed, codec support is off.
	 */
	private CodecManager createCodecManager() {
		setInitStage(InitStage.CODECS);
		String codecServerExe = OsUtil.getCodecServerExe();
		// Without an executable there are no workers, whatever count is configured. With one, the
		// count comes from the advanced settings. Example: executable found and count 2 gives 2
		// workers; executable missing gives 0 and the warning below.
		int workers = codecServerExe == null ? 0 : initSettings.getCodecServerCount();
		if (workers == 0) {
			LOG.warn("No codec server at %s - codec support is off", OsUtil.getProperty("codec_server.exe"));
		}
		// Hardware capabilities are requested only when exports are set to be hardware
		// accelerated; otherwise null is passed.
		DesiredCodecHardwareCapabilities desiredCaps = settings.isExportsHardwareAccelerated()
				? DesiredCodecHardwareCapabilities.create(true, 0) : null;
		// The other values are fixed here: the redaction font directory, playback source bitrate
		// options of 13 000 000 with a false flag, and the default AGC filter generator.
		return new CodecManager(workers, codecServerExe, OsUtil.getRedactionFontDir(), desiredCaps, false,
				new PlaybackSourceBitrateOptions(false, 13_000_000), AgcFilterGenerator.getDefault(), true);
	}

	/**
	 * The file spaces: the ones that are missing are created (on a new server only the resources
	 * space until first-run setup chooses where the rest go), then each gets its file store.
	 */
	private void initialiseFileSpaces() throws InitFileSpaceError {
		setInitStage(InitStage.FILE_SPACES);
		// Only the database core encrypts the file space keys, and it does so before the settings
		// below are initialised from them.
		if (gridLogic.isDbCore()) {
			fileStorageLogic.encryptFileSpaceEncryptionKeys();
		}
		try {
			// A space that cannot be used is logged with its name, path and validation message, or
			// null when there is no result. It is then rethrown, which makes initialiseLogic fail
			// and call quit.
			fileStorageLogic.initialiseFileSpaceSettings();
		} catch (InitFileSpaceError e) {
			LOG.error("File space %s at %s cannot be used: %s", e.getProblemFileSpace(), e.getProblemPath(),
					e.getValidationResult() == null ? null : e.getValidationResult().getResultMessage());
			throw e;
		}
		// Each space gets its file store, from the collection the settings controller holds after
		// the step above.
		fileStorageLogic.initialiseFileSpaces(settings.getFileSpaces());
		// Its thread starts on a pending report at once, which needs the other logic and the file spaces
		reportLogic = new ReportLogic(this, listeners, reservationHelper);
		// The first check of every space. completeInitialSetup runs the same check with false once
		// the remaining spaces exist.
		fileStorageLogic.checkAllFileSpaces(true);
		themeResourceLogic.initialise(filesystem.getThemeResourcesDir());
	}

	/**
	 * Starts the services of each area, the web server (through logicInitComplete, which starts
	 * Spring and the REST API), RTSP, device comms and discovery, and the background services.
	 */
	private void startServices() throws Exception {
		setInitStage(InitStage.LOGIC);
		// The start entry is written first with the system session, so every later audit entry of
		// this run comes after it.
		auditLogic.logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.APPLICATION_START, Brand.getProductName(), Version.desc(null));
		// Roles, then users, then user relations are initialised, in that order.
		roleLogic.initialise();
		userAndGroupLogic.initialise();
		userRelationsLogic.initialise();
		// Shareable keys are set up in one transaction committed here; the site's production mode
		// is passed through.
		try (PssHibernateThreadContext ctxt = getContext()) {
			shareableKeyLogic.initialiseKeysInContext(productionMode(), ctxt);
			ctxt.commit();
		}
		vdsAuthenticationManagerLogic.initialise(initSettings, settings.getRealmsSettings().realmsSettings);
		twoFactorAuthenticationLogic.initialise();
		oAuth2Logic.initialise();
		notificationLogic.initialise();
		customFieldValidationLogic.initialise();
		systemHealthCheckLogic.initialise();
		deviceLogic.initCodecs(lastShutdownTime);
		attachmentUploadLogic.initialise();
		recordingExportLogic.initialise();
		// exportLogic and incidentLogic start here and get a second call, initComplete, at the
		// very end once every service is up.
		exportLogic.start();
		incidentLogic.start();
		// The default import profile is created before importLogic starts.
		ImportProfileResource.initialiseDefaultProfile(this);
		importLogic.start();
		scheduledReportLogic.initialise();
		computerAnalysisLogic.start();
		ccVaultLogic.initialise();
		ccAwareLogic.initialise();
		crsLogic.initialise();
		vdsLogic.start();
		tvmLogic.start();
		streamingLogic.initialise();
		userImportLogic.initialise(settings.get().getUserImportSettings());
		irisLogic.initialise();
		cryptshareLogic.initialise();
		evidenceComLogic.initialise();
		aurorLogic.initialise();
		justizboxLogic.initialise();
		msiPortalLogic.initialise();
		pendoAnalyticsLogic.initialise();
		calipsaRedactionLogic.initialise();
		copyImportsController.start();
		// Whether the database is external is passed on, as part of deciding if the backup thread
		// is needed.
		backupsLogic.startBackupThreadIfRequired(isUsingExternalDatabase());

		setInitStage(InitStage.WEB_SERVER);
		// Created only after every area logic exists. logicInitComplete, which the javadoc says
		// starts Spring and the REST API, is handed this object.
		webServerController = new WebServerController(systemEventTimer, initSettings);
		webServerController.initialiseWebserver();
		webServerController.logicInitComplete(this);
		// RTSP is initialised after the web server is up.
		rtspServerController.initialise();

		setInitStage(InitStage.DEVICE_COMMS);
		commsServer = new CommsServer("127.0.0.1", 0, true);
		// All three discovery handlers are added before commsServer.startup().
		discovery = new Discovery(commsServer, null, this, listeners);
		commsServer.addDiscoveryDriverInstanceHandler(discovery);
		commsServer.addDiscoveryDeviceListHandler(discovery);
		commsServer.addAgentConnectionServerHandler(discovery);
		commsServer.startup();
		// Only where USB is supported. The device server feeds RFID logic, and the drivers are
		// wired to comms, the web server controller and discovery before they start.
		if (OsUtil.isUsbSupported()) {
			usbDeviceServer = new UsbDeviceServer(rfidLogic);
			usbDeviceServer.start();
			usbDrivers = new UsbDrivers();
			usbDrivers.enable(usbDeviceServer, commsServer);
			usbDrivers.setVdsServer(webServerController);
			usbDrivers.setDiscovery(discovery);
			usbDrivers.start();
		}
		// Started only when enabled in settings; resetDeviceDiscovery starts or stops it later
		// when the setting changes.
		if (settings.deviceDiscoveryEnabled()) {
			discovery.start();
		}

		setInitStage(InitStage.BACKGROUND);
		// Started first, then five background purge and fix tasks are queued on it.
		deletionThread.start();
		deletionThread.addBackgroundTask(new BackgroundAttachedFilesPurger(this));
		deletionThread.addBackgroundTask(new BackgroundAuditLogChargeEventPurger(this));
		deletionThread.addBackgroundTask(new BackgroundAuditLogMachineNamePurger(this));
		deletionThread.addBackgroundTask(new BackgroundGpsPointsPurger(this));
		deletionThread.addBackgroundTask(new BackgroundAuditLogLocationBasestationFixer(this));
		// Evacuations are resumed only now that the deletion thread is running.
		evacuationLogic.checkForAndStartEvacuations();
		// First run after one interval, then every UPTIME_RECORD_INTERVAL_MS (60 s). While the
		// timer runs, the record that the next start reads is at most about one interval old.
		systemEventTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				recordServiceUp();
			}
		}, UPTIME_RECORD_INTERVAL_MS, UPTIME_RECORD_INTERVAL_MS);

		// Set before the listeners are told, so any code they run sees the server as initialised.
		initialised = true;
		for (Logic.LogicListener listener : logicListeners) {
			listener.logicInitComplete(this);
		}
		// These parts are told directly rather than through logicListeners, in this fixed order.
		vdsClient.logicInitComplete(this);
		liveStatsTracker.logicInitComplete(this);
		exportLogic.initComplete();
		incidentLogic.initComplete();
		scheduledReportLogic.logicInitComplete();
		gridLogic.logicInitComplete();
		PlatformMonitor.logicInitComplete(this);
		// Example: a fresh installation ends on "Started: waiting for first-run setup"; a set-up
		// one ends on "Started...".
		setInitStage(InitStage.COMPLETE, initialSetupRequired == null ? null : "waiting for first-run setup");
		LOG.info("Server started in %s ms", System.currentTimeMillis() - startTimeMs);
	}

	/**
	 * Runs on the timer thread. It is skipped once shutting down or while there is no database,
	 * and every failure is caught and logged, because an exception escaping a java.util.Timer task
	 * cancels the timer.
	 */
	private void recordServiceUp() {
		if (shuttingDown || db == null)
			return;
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.serviceUptimeRecord.recordServiceUp();
			ctxt.commit();
		} catch (Throwable t) {
			LOG.error(t, "Error recording the service up-time");
		}
	}

	// ==== shutdown

	@Override
	public void quit() {
		// The flag is tested and set under the object's monitor, so only one caller runs the
		// shutdown and any later call returns at once.
		synchronized (this) {
			if (shuttingDown)
				return;
			shuttingDown = true;
		}
		LOG.info("quit: shutting down the server");
		// Audited first, while the database is still connected.
		quietly("audit", () -> { if (auditLogic != null) auditLogic.logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.APPLICATION_SHUTDOWN, ""); });
		// Stops the up-time refresh; the final record is written in the database step below.
		systemEventTimer.cancel();
		// A snapshot is taken so each session present now is told exactly once, even if sessions
		// are added or removed meanwhile.
		for (PssServerSessionImpl session : new ArrayList<>(clientSessions)) {
			quietly("client session", session::serverShuttingDown);
		}
		// Inbound paths go first (discovery, USB, comms, RTSP and the web server), before the
		// areas they call into.
		quietly("discovery", () -> { if (discovery != null) discovery.shutDown(true); });
		quietly("usb drivers", () -> { if (usbDrivers != null) usbDrivers.stop(); });
		quietly("usb device server", () -> { if (usbDeviceServer != null) usbDeviceServer.shutdown(); });
		quietly("comms server", () -> { if (commsServer != null) commsServer.shutdown(); });
		quietly("rtsp server", () -> { if (rtspServerController != null) rtspServerController.shutdown(); });
		quietly("web server", () -> { if (webServerController != null) webServerController.shutdown(); });
		// Only a deletion thread that is actually running is shut down; one that was created but
		// never started is left alone.
		quietly("deletion thread", () -> { if (deletionThread != null && deletionThread.isAlive()) deletionThread.shutdown(); });
		quietly("genetec gateway", () -> { if (genetecGateway != null) genetecGateway.shutdown(); });
		quietly("onvif", () -> { if (onvifLogic != null) onvifLogic.shutdown(); });
		quietly("copy imports", () -> { if (copyImportsController != null) copyImportsController.shutdown(); });
		quietly("feeds", () -> { if (feedsLogic != null) feedsLogic.shutdown(); });
		quietly("usb transfer", () -> { if (usbTransferLogic != null) usbTransferLogic.shutdown(); });
		quietly("calipsa", () -> { if (calipsaRedactionLogic != null) calipsaRedactionLogic.shutdown(); });
		quietly("pendo", () -> { if (pendoAnalyticsLogic != null) pendoAnalyticsLogic.shutdown(); });
		quietly("msi portal", () -> { if (msiPortalLogic != null) msiPortalLogic.shutdown(); });
		quietly("justizbox", () -> { if (justizboxLogic != null) justizboxLogic.shutdown(); });
		quietly("auror", () -> { if (aurorLogic != null) aurorLogic.shutdown(); });
		quietly("evidence.com", () -> { if (evidenceComLogic != null) evidenceComLogic.shutdown(); });
		quietly("cryptshare", () -> { if (cryptshareLogic != null) cryptshareLogic.shutdown(); });
		quietly("iris", () -> { if (irisLogic != null) irisLogic.shutdown(); });
		quietly("user import", () -> { if (userImportLogic != null) userImportLogic.shutdown(); });
		quietly("fips proxy", () -> { if (fipsProxyLogic != null) fipsProxyLogic.shutdown(); });
		quietly("streaming", () -> { if (streamingLogic != null) streamingLogic.shutdown(); });
		quietly("tvm", () -> { if (tvmLogic != null) tvmLogic.shutdown(); });
		quietly("video edge nvr", () -> { if (videoEdgeNvrLogic != null) videoEdgeNvrLogic.shutdown(); });
		quietly("vds", () -> { if (vdsLogic != null) vdsLogic.shutdown(); });
		quietly("vds client", () -> { if (vdsClient != null) vdsClient.shutdown(); });
		quietly("crs", () -> { if (crsLogic != null) crsLogic.shutdown(); });
		quietly("ccaware", () -> { if (ccAwareLogic != null) ccAwareLogic.shutdown(true); });
		quietly("ccvault", () -> { if (ccVaultLogic != null) ccVaultLogic.shutdown(); });
		quietly("computer analysis", () -> { if (computerAnalysisLogic != null) computerAnalysisLogic.shutdown(); });
		quietly("clearance", () -> { if (clearanceLogic != null) clearanceLogic.shutdown(); });
		quietly("scheduled reports", () -> { if (scheduledReportLogic != null) scheduledReportLogic.shutdown(); });
		quietly("reports", () -> { if (reportLogic != null) reportLogic.shutdown(); });
		quietly("backups", () -> { if (backupsLogic != null) backupsLogic.shutdown(); });
		quietly("attachments", () -> { if (attachmentUploadLogic != null) attachmentUploadLogic.shutdown(); });
		quietly("imports", () -> { if (importLogic != null) importLogic.shutdown(); });
		quietly("recording exports", () -> { if (recordingExportLogic != null) recordingExportLogic.shutdown(); });
		quietly("exports", () -> { if (exportLogic != null) exportLogic.shutdown(); });
		quietly("incidents", () -> { if (incidentLogic != null) incidentLogic.shutdown(); });
		quietly("rfid", () -> { if (rfidLogic != null) rfidLogic.shutdown(); });
		quietly("dock controllers", () -> { if (dockControllerLogic != null) dockControllerLogic.shutdown(); });
		quietly("companion app", () -> { if (companionAppLogic != null) companionAppLogic.shutdown(); });
		quietly("devices", () -> { if (deviceLogic != null) deviceLogic.shutdown(); });
		// The dock executors go after dockControllerLogic, which uses them.
		quietly("dock agent executor", () -> { if (dockAgentExecutor != null) dockAgentExecutor.shutdown(); });
		quietly("dock controller executor", () -> { if (dockControllerExecutor != null) dockControllerExecutor.shutdown(); });
		quietly("downloads", () -> { if (downloadManager != null) downloadManager.shutdown(); });
		// Codecs close after device logic, downloads and the media areas that use them.
		quietly("codecs", () -> { if (codecManager != null) codecManager.close(); });
		quietly("file storage", () -> { if (fileStorageLogic != null) fileStorageLogic.shutdown(); });
		quietly("notifications", () -> { if (notificationLogic != null) notificationLogic.shutdown(); });
		quietly("custom field validation", () -> { if (customFieldValidationLogic != null) customFieldValidationLogic.shutdown(); });
		quietly("custom fields", () -> { if (customFieldsLogic != null) customFieldsLogic.shutdown(); });
		quietly("oauth2", () -> { if (oAuth2Logic != null) oAuth2Logic.shutdown(); });
		quietly("two factor", () -> { if (twoFactorAuthenticationLogic != null) twoFactorAuthenticationLogic.shutdown(); });
		quietly("authentication realms", () -> { if (vdsAuthenticationManagerLogic != null) vdsAuthenticationManagerLogic.shutdown(); });
		quietly("user relations", () -> { if (userRelationsLogic != null) userRelationsLogic.shutdown(); });
		quietly("users", () -> { if (userAndGroupLogic != null) userAndGroupLogic.shutdown(); });
		// The areas built first in initialiseAreaLogic (licence, certificates, grid) are among the
		// last to stop.
		quietly("licence", () -> { if (licenceLogic != null) licenceLogic.shutdown(); });
		quietly("certificates", () -> { if (certificateLogic != null) certificateLogic.shutdown(); });
		quietly("grid", () -> { if (gridLogic != null) gridLogic.shutdown(); });
		quietly("app monitor", () -> { if (appMonitor != null) appMonitor.shutdown(); });
		quietly("listeners", listeners::shutdown);
		// shutdownNow interrupts running long tasks and drops those still queued.
		quietly("long tasks", longTaskExecutor::shutdownNow);
		quietly("callbacks", callbackExecutor::shutdown);
		// the up-time record is written once the schema is known to be there
		quietly("database", () -> { if (db != null) { if (schemaFingerprint != null) recordServiceUpAtShutdown(); db.shutdown(); } });
		// The database server is stopped only after the connection to it has been shut down.
		quietly("database server", () -> { if (databaseServer != null) databaseServer.stopServer(); });
		quietly("filesystem", filesystem::shutdown);
		LOG.info("quit: server shut down");
	}

	/**
	 * The same write as recordServiceUp, but without the shuttingDown check, which is already true
	 * at this point.
	 */
	private void recordServiceUpAtShutdown() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.serviceUptimeRecord.recordServiceUp();
			ctxt.commit();
		} catch (Throwable t) {
			LOG.error(t, "Error recording the shutdown time");
		}
	}

	/**
	 * Runs one step of the shutdown; a failing step is logged and the next one still runs.
	 */
	private static void quietly(String what, Runnable step) {
		// Catches Throwable, Errors included, so one failing part never stops the parts after it.
		try {
			step.run();
		} catch (Throwable t) {
			LOG.error(t, "Error shutting down %s", what);
		}
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	@Override
	public void restart() {
		LOG.info("Restart requested");
		// Runs on a daemon thread so the caller, which may be the mutex callback or a request
		// thread, returns at once; as a daemon it does not keep the JVM alive.
		Thread thread = new Thread(() -> OsUtil.restartService(serverRemote), "restart");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public long getServiceUptime() {
		// In nanoseconds, measured from construction rather than from the end of initialisation.
		// Example: 90 s after construction, 90 000 ms becomes 90 000 000 000.
		return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - startTimeMs);
	}

	@Override
	public boolean productionMode() {
		// Taken from the site every time; nothing is cached here.
		return site.productionMode_dontUseThisUseTheOneInLogicInstead();
	}

	@Override
	public boolean isUsingExternalDatabase() {
		// False before initSettings exists; otherwise true exactly when this server does not
		// manage its database.
		return initSettings != null && !initSettings.getDbManageServer();
	}

	@Override
	public String getSchemaFingerprint() {
		return schemaFingerprint;
	}

	@Override
	public InitSettings getInitSettings() {
		return initSettings;
	}

	@Override
	public Site getSite() {
		return site;
	}

	@Override
	public SettingsController getSettings() {
		return settings;
	}

	// ==== the parts of the server
	@Override
	public DeviceLogic deviceLogic() {
		// Like every accessor in this section, returns the field as it stands: null before its
		// initialisation step or when startup stopped earlier.
		return deviceLogic;
	}

	@Override
	public GridLogic gridLogic() {
		return gridLogic;
	}

	@Override
	public DockControllerLogic dockControllerLogic() {
		return dockControllerLogic;
	}

	@Override
	public ReplicationLogic replicationLogic() {
		return replicationLogic;
	}

	@Override
	public FileStorageLogic fileStorageLogic() {
		return fileStorageLogic;
	}

	@Override
	public ExportLogic exportLogic() {
		return exportLogic;
	}

	@Override
	public BoxExportLogic boxExportLogic() {
		return boxExportLogic;
	}

	@Override
	public IncidentLogic incidentLogic() {
		return incidentLogic;
	}

	@Override
	public CRSLogic crsLogic() {
		return crsLogic;
	}

	@Override
	public RfidLogic rfidLogic() {
		return rfidLogic;
	}

	@Override
	public ThemeResourceLogic themeResourceLogic() {
		return themeResourceLogic;
	}

	@Override
	public ReportLogic reportLogic() {
		// Null until initialiseFileSpaces, which runs later than the rest of the area logic.
		return reportLogic;
	}

	@Override
	public ScheduledReportLogic scheduledReportLogic() {
		return scheduledReportLogic;
	}

	@Override
	public VdsLogic vdsLogic() {
		return vdsLogic;
	}

	@Override
	public VdsIncidentLogic vdsIncidentLogic() {
		return vdsIncidentLogic;
	}

	@Override
	public PlatformLogic platformLogic() {
		return platformLogic;
	}

	@Override
	public EvacuationLogic evacuationLogic() {
		return evacuationLogic;
	}

	@Override
	public EphemeralAccessUrlStore ephemeralAccessUrlStore() {
		// Final and created with the object, like the visit, watermark and media resource stores,
		// so it is available even before initialisation.
		return ephemeralAccessUrlStore;
	}

	@Override
	public NotificationLogic notificationLogic() {
		return notificationLogic;
	}

	@Override
	public SystemHealthCheckLogic systemHealthCheckLogic() {
		return systemHealthCheckLogic;
	}

	@Override
	public VideoEdgeNvrLogic videoEdgeNvrLogic() {
		return videoEdgeNvrLogic;
	}

	@Override
	public TwoFactorAuthenticationLogic twoFactorAuthenticationLogic() {
		return twoFactorAuthenticationLogic;
	}

	@Override
	public AuditLogic auditLogic() {
		return auditLogic;
	}

	@Override
	public ClearanceLogic clearanceLogic() {
		return clearanceLogic;
	}

	@Override
	public LicenceLogic licenceLogic() {
		return licenceLogic;
	}

	@Override
	public LocaleLogic localeLogic() {
		return localeLogic;
	}

	@Override
	public ComputerAnalysisLogic computerAnalysisLogic() {
		return computerAnalysisLogic;
	}

	@Override
	public CustomFieldsLogic customFieldsLogic() {
		return customFieldsLogic;
	}

	@Override
	public ImportLogic importLogic() {
		return importLogic;
	}

	@Override
	public OnvifLogic onvifLogic() {
		return onvifLogic;
	}

	@Override
	public CCVaultLogic ccVaultLogic() {
		return ccVaultLogic;
	}

	@Override
	public PasswordComplexityLogic passwordComplexityLogic() {
		return passwordComplexityLogic;
	}

	@Override
	public UserAndGroupLogic userAndGroupLogic() {
		return userAndGroupLogic;
	}

	@Override
	public RoleLogic roleLogic() {
		return roleLogic;
	}

	@Override
	public TvmLogic tvmLogic() {
		return tvmLogic;
	}

	@Override
	public OAuth2Logic oAuth2Logic() {
		return oAuth2Logic;
	}

	@Override
	public UserRelationsLogic userRelationsLogic() {
		return userRelationsLogic;
	}

	@Override
	public CertificateLogic certificateLogic() {
		return certificateLogic;
	}

	@Override
	public CompanionAppLogic companionAppLogic() {
		return companionAppLogic;
	}

	@Override
	public VideoFileLogic videoLogic() {
		// Returns the videoFileLogic field under the Logic interface's name.
		return videoFileLogic;
	}

	@Override
	public ReservationLogicHelper reservationHelper() {
		return reservationHelper;
	}

	@Override
	public ShareableKeyLogic shareableKeyLogic() {
		return shareableKeyLogic;
	}

	@Override
	public SelfServiceLogic selfServiceLogic() {
		return selfServiceLogic;
	}

	@Override
	public SettingsLogic settingsLogic() {
		return settingsLogic;
	}

	@Override
	public UserImportLogic userImportLogic() {
		return userImportLogic;
	}

	@Override
	public MapsLogic mapsLogic() {
		return mapsLogic;
	}

	@Override
	public IrisLogic irisLogic() {
		return irisLogic;
	}

	@Override
	public StreamingLogic streamingLogic() {
		return streamingLogic;
	}

	@Override
	public FIPSProxyLogic fipsProxyLogic() {
		return fipsProxyLogic;
	}

	@Override
	public RecordingExportLogic recordingExportLogic() {
		return recordingExportLogic;
	}

	@Override
	public CCAwareLogic ccAwareLogic() {
		return ccAwareLogic;
	}

	@Override
	public BackupsLogic backupsLogic() {
		return backupsLogic;
	}

	@Override
	public CryptshareLogic cryptshareLogic() {
		return cryptshareLogic;
	}

	@Override
	public EvidenceComLogic evidenceComLogic() {
		return evidenceComLogic;
	}

	@Override
	public AurorLogic aurorLogic() {
		return aurorLogic;
	}

	@Override
	public JustizboxLogic justizboxLogic() {
		return justizboxLogic;
	}

	@Override
	public CustomFieldValidationLogic customFieldValidationLogic() {
		return customFieldValidationLogic;
	}

	@Override
	public VisitLogic visitLogic() {
		return visitLogic;
	}

	@Override
	public WatermarkLogic watermarkLogic() {
		return watermarkLogic;
	}

	@Override
	public ConnectionInfoService connectionInfoService() {
		return connectionInfoService;
	}

	@Override
	public SteganographyLogic steganographyLogic() {
		return steganographyLogic;
	}

	@Override
	public PendoAnalyticsLogic pendoAnalyticsLogic() {
		return pendoAnalyticsLogic;
	}

	@Override
	public MsiPortalLogic msiPortalLogic() {
		return msiPortalLogic;
	}

	@Override
	public FeedsLogic feedsLogic() {
		return feedsLogic;
	}

	@Override
	public TimeZoneLogic timeZoneLogic() {
		return timeZoneLogic;
	}

	@Override
	public ApnLogic apnLogic() {
		return apnLogic;
	}

	@Override
	public CalipsaRedactionLogic calipsaRedactionLogic() {
		return calipsaRedactionLogic;
	}

	@Override
	public UsbTransferLogic usbTransferLogic() {
		return usbTransferLogic;
	}

	@Override
	public DeviceParLogic deviceParLogic() {
		return deviceParLogic;
	}

	@Override
	public AttachmentUploadLogic attachmentUploadLogic() {
		return attachmentUploadLogic;
	}

	@Override
	public VmaLogic vmaLogic() {
		return vmaLogic;
	}

	@Override
	public TempFileAccessLogic tempFileAccessLogic() {
		return tempFileAccessLogic;
	}

	@Override
	public KmsLogic keyManagementServiceLogic() {
		// Returns the kmsLogic field, disabled on any node that is not the database core.
		return kmsLogic;
	}

	@Override
	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	@Override
	public Discovery getDiscovery() {
		// Null until the DEVICE_COMMS stage; resetDeviceDiscovery and
		// getLatestDiscoverySequenceNumberSent allow for that.
		return discovery;
	}

	@Override
	public MediaResourceStore getMediaResourceStore() {
		return mediaResourceStore;
	}

	@Override
	public LiveStatsTracker getLiveStatsTracker() {
		return liveStatsTracker;
	}

	@Override
	public GenetecGateway getGenetecGateway() {
		return genetecGateway;
	}

	@Override
	public WebServerController getWebServerController() {
		// Null until the WEB_SERVER stage; authenticate checks for null before reporting failed
		// logins to it.
		return webServerController;
	}

	@Override
	public VdsAuthenticationManagerLogic getVdsAuthenticationManagerLogic() {
		return vdsAuthenticationManagerLogic;
	}

	@Override
	public AppMonitor getAppMonitor() {
		// Null until SETTINGS_LOAD.
		return appMonitor;
	}

	@Override
	public VdsClient getVdsClient() {
		return vdsClient;
	}

	@Override
	public CodecManager getCodecManager() {
		return codecManager;
	}

	@Override
	public Timer getSystemEventTimer() {
		// Final, but quit cancels it, and java.util.Timer then throws IllegalStateException for
		// any further scheduling.
		return systemEventTimer;
	}


	// ==== database contexts

	private PssHibernateThreadContext pushContext(HibernateThreadContext.ThreadContextMode mode) {
		// Read once into a local so the null check and the use see the same value.
		PssDatabase database = db;
		// With no database, a shutdown in progress raises ShutDownInProgress, which runLongTask
		// and runDeletionStep treat as a normal stop; otherwise it is a programming error raised
		// as IllegalStateException.
		if (database == null) {
			if (shuttingDown)
				throw new ShutDownInProgress();
			throw new IllegalStateException("The database is not connected yet");
		}
		// Pushed on the database's Hibernate context for this thread. Every caller in this class
		// opens it in a try-with-resources block.
		PssHibernateThreadContext ctxt = new PssHibernateThreadContext(database, mode, false);
		database.hibernateContext.pushContext(ctxt);
		return ctxt;
	}

	@Override
	public PssHibernateThreadContext getReadOnlyContext() {
		return pushContext(HibernateThreadContext.ThreadContextMode.READ_ONLY);
	}

	@Override
	public PssHibernateThreadContext getContext() {
		return pushContext(HibernateThreadContext.ThreadContextMode.REGULAR);
	}

	@Override
	public PssHibernateThreadContext getOuterContext(boolean joinable) {
		// Outer contexts come in a joinable and a plain kind; every caller in this class asks for
		// the joinable one.
		return pushContext(joinable ? HibernateThreadContext.ThreadContextMode.OUTER_JOINABLE : HibernateThreadContext.ThreadContextMode.OUTER);
	}

	@Override
	public long getReplicationVersionNumberLessThanAllFutureVersionNumbers() {
		return ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();
	}

	// ==== tasks and listeners

	@Override
	public void addLongTask(Runnable task) {
		// Wrapped so that a failure is logged and reported instead of dying inside the executor.
		longTaskExecutor.execute(() -> runLongTask(task));
	}

	@Override
	public ScheduledFuture<?> scheduleLongTask(Runnable task, long delay, TimeUnit timeUnit) {
		// Returns the future, so the caller can cancel it before it runs.
		return longTaskExecutor.schedule(() -> runLongTask(task), delay, timeUnit);
	}

	/**
	 * ShutDownInProgress is expected once quit has begun and is only logged at info. Any other
	 * Throwable is logged and handed to the listeners as an error; without this, a scheduled
	 * task's failure would stay inside its future.
	 */
	private void runLongTask(Runnable task) {
		try {
			task.run();
		} catch (ShutDownInProgress e) {
			LOG.info("Long task stopped by shutdown");
		} catch (Throwable t) {
			LOG.error(t, "Error in long task");
			listeners.fireError(t);
		}
	}

	@Override
	public void addServerListener(PssServerListener listener) {
		listeners.addServerListener(listener);
	}

	@Override
	public void removeServerListener(PssServerListener listener) {
		listeners.removeServerListener(listener);
	}

	@Override
	public void fireConfigurationChanged(ConfigChangeInfo changeInfo) {
		listeners.fireConfigurationChanged(changeInfo);
	}

	@Override
	public void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report) {
		listeners.firePlatformChangeStatusUpdated(report);
	}

	// ==== warnings

	@Override
	public void addWarning(Warning warning) {
		// The same routing as during startup: queued before the monitor exists, shown once it
		// does.
		addWarningWhenReady(warning);
	}

	@Override
	public void clearWarning(Warning warning) {
		// Before the monitor exists, the warning is taken off the queue instead; both paths match
		// warnings by their equals.
		if (appMonitor != null)
			appMonitor.clearWarning(warning);
		else
			pendingWarnings.remove(warning);
	}

	@Override
	public <T extends Warning> List<T> getWarnings(Class<T> warningType) {
		// Example: getWarnings(RemoteWarning.class) keeps only the RemoteWarning instances from
		// the monitor, or from the queue before it exists, and returns them typed.
		Collection<Warning> warnings = appMonitor == null ? pendingWarnings : appMonitor.getWarnings();
		return warnings.stream().filter(warningType::isInstance).map(warningType::cast).collect(Collectors.toList());
	}

	@Override
	public List<RemoteWarning> getWarnings(VdsSiteAccount siteAccount) {
		// Site accounts are compared null-safely, so a null account selects the remote warnings
		// that have no account.
		return getWarnings(RemoteWarning.class).stream()
				.filter(w -> ObjectUtil.areEqual(w.getVdsSiteAccount(), siteAccount))
				.collect(Collectors.toList());
	}

	@Override
	public void clearWarnings(VdsSiteAccount siteAccount) {
		getWarnings(siteAccount).forEach(this::clearWarning);
	}

	@Override
	public void importWarningMetadata(List<RemoteWarningMetadata> importedWarnings, VdsSiteAccount siteAccount,
			MetadataImportCache importCache) {
		// The site sends all of its current warnings: those it no longer sends are cleared.
		Set<RemoteWarning> current = new HashSet<>();
		for (RemoteWarningMetadata metadata : importedWarnings) {
			current.add(new RemoteWarning(metadata.getTitle(), metadata.getDescription(), siteAccount));
		}
		// Relies on RemoteWarning equality: a current warning equal to one still sent, with the
		// same title, description and site, is kept; every other warning of this site is cleared.
		for (RemoteWarning existing : getWarnings(siteAccount)) {
			if (!current.contains(existing))
				clearWarning(existing);
		}
		// All sent warnings are then added, including ones already shown; whether that duplicates
		// them is up to the monitor.
		current.forEach(this::addWarning);
	}

	// ==== localisation

	@Override
	public UiBundle.Accessor getServerBundle() {
		// Built lazily on first use; with no settings yet, the locale passed is null.
		synchronized (serverBundleLock) {
			if (serverBundle == null)
				serverBundle = UiBundle.getAccessor(settings == null ? null : settings.getServerLocale());
			return serverBundle;
		}
	}

	@Override
	public void refreshServerBundle() {
		synchronized (serverBundleLock) {
			// Replaces the bundle under the same lock, so a reader never sees one half built.
			serverBundle = UiBundle.getAccessor(settings == null ? null : settings.getServerLocale());
		}
	}

	// ==== audit

	@Override
	public void log(AuditEntry entry) {
		// The short forms audit with no translations and trigger metadata replication by default.
		log(entry, Collections.emptyList(), true);
	}

	@Override
	public void log(AuditEntry entry, boolean triggerMetadataReplication) {
		log(entry, Collections.emptyList(), triggerMetadataReplication);
	}

	@Override
	public void log(AuditEntry entry, List<AuditLogTranslation> linkedTranslations) {
		// A null translation list is treated as empty.
		log(entry, linkedTranslations == null ? Collections.emptyList() : linkedTranslations, true);
	}

	private void log(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication) {
		// Each log call gets its own transaction, committed before it returns.
		try (PssHibernateThreadContext ctxt = getContext()) {
			logInContext(ctxt, entry, translations, triggerMetadataReplication);
			ctxt.commit();
		}
	}

	private void logInContext(PssHibernateThreadContext ctxt, AuditEntry entry, List<AuditLogTranslation> translations,
			boolean triggerMetadataReplication) {
		// The delegate writes the entry and its translations through this context's DAOs, then
		// uses the replication logic and listeners it is given.
		loggerDelegate.doLog(entry, translations, triggerMetadataReplication,
				new LogicLoggerDelegate.LoggerDelegateParams(ctxt.db.auditEntries, ctxt.db.auditLogTranslations, replicationLogic, listeners));
	}

	/**
	 * Logs an entry built from a template in the caller's context and commits it at once, so it is
	 * kept whatever the caller does next.
	 */
	private void logTemplate(PssHibernateThreadContext ctxt, AuditSession auditSession, AuditTemplateType type, Object... args) {
		AuditEntry event = auditLogic.buildEventWithTranslations(AuditEntryBuilder.create(auditSession), type, args);
		logInContext(ctxt, event, event.getAuditLogTranslations(), true);
		// The commit is on the caller's context, so anything the caller already did in it is
		// committed at the same moment.
		ctxt.commit();
	}

	@Override
	public void logMultipleFromDeviceIgnoringDuplicates(List<AuditEntry> entries) {
		// Null or empty input writes nothing and fires nothing.
		if (entries == null || entries.isEmpty())
			return;
		// Work is done on a copy of the list; the entries themselves are the caller's objects and
		// get fixed up in place.
		List<AuditEntry> copy = new ArrayList<>(entries);
		try (PssHibernateThreadContext ctxt = getContext()) {
			copy.forEach(loggerDelegate::fixupAuditEntryBeforeSave);
			int saved = ctxt.db.auditEntries.saveMultiIgnoringDuplicates(copy, true);
			ctxt.commit();
			LOG.info("Saved %s of %s audit entries from a device", saved, copy.size());
		}
		// saved can be lower than the list size when entries were already stored; the listeners
		// still get the whole list, duplicates included.
		listeners.fireAuditEntriesLogged(copy);
		// The vault is only told later; the replication logic is null-checked because it may not
		// exist yet.
		if (replicationLogic != null)
			replicationLogic.notifyVaultOfMetadataChangeLater();
	}

	@Override
	public void userLoggingOff(AuditSession auditSession) {
		// Sessions are removed by identity of their audit session, before the null check, so even
		// a session without a user is dropped.
		clientSessions.removeIf(session -> session.getAuditSession() == auditSession);
		if (auditSession == null || auditSession.getUser() == null)
			return;
		try (PssHibernateThreadContext ctxt = getContext()) {
			// The logoff entry is committed by logTemplate, inside this context.
			logTemplate(ctxt, auditSession, AuditTemplateType.LOGOFF, auditSession.getUser().getUserName());
		}
	}

	@Override
	public AuditFilterUser findAuditFilterUserByUsername(String username) {
		// An empty name returns null without a query. Every audit user with that name is merged
		// into one filter user.
		if (StringUtil.isEmpty(username))
			return null;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			List<AuditUser> auditUsers = ctxt.db.auditUsers.findByUsername(username);
			if (auditUsers.isEmpty())
				return null;
			AuditFilterUser filterUser = new AuditFilterUser(username, new ArrayList<>());
			auditUsers.forEach(u -> AuditFilterUser.addAuditUser(u, filterUser));
			return filterUser;
		}
	}

	@Override
	public List<AuditFilterUser> getAllAuditableUsers() {
		// A case-insensitive TreeMap, so "Smith" and "smith" fall into one filter user, keyed by
		// the spelling seen first.
		Map<String, AuditFilterUser> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			ctxt.db.auditUsers.processAll(auditUser -> {
				// The user name is used, falling back to the domain user name when it is empty; a
				// user with neither is skipped.
				String name = StringUtil.defaultIfEmpty(auditUser.getUserName(), auditUser.getDomainUserName());
				if (name != null) {
					AuditFilterUser.addAuditUser(auditUser, byName.computeIfAbsent(name, n -> new AuditFilterUser(n, new ArrayList<>())));
				}
			});
		}
		List<AuditFilterUser> result = new ArrayList<>(byName.values());
		// The map's case-insensitive order is replaced by the full-username order for the result.
		result.sort(AuditFilterUser.fullUsernameComparator);
		return result;
	}

	@Override
	public void findAuditReportEntries(Date fromDate, Date toDate, Device device, AuditEntry.EventType[] types,
			QueryResultProcessor<AuditEntry> resultProcessor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// the report parser reads kept entries after this context closes: load what AuditReportEntry reads
			ctxt.db.auditEntries.findDeviceReportEntries(fromDate, toDate, device, types, entry -> {
				Hibernate.initialize(entry.getUser());
				Hibernate.initialize(entry.getAffectedUser());
				Hibernate.initialize(entry.getAffectedDevice());
				resultProcessor.process(entry);
			});
		}
	}

	@Override
	public List<AuditEntry> findAuditEntries(Basestation basestation, Date startDate, Date endDate, Device device,
			AuditEntry.EventType eventType, String videoFileUrn, String exportJobSignature, IncidentReference incidentReference,
			Digest digest, AuditFilterUser user, String signature, String likeText, boolean ascending,
			Integer firstResult, Integer maxResults) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// A single event type is wrapped in a one-element array, and null means every type;
			// the other flags are passed as they stand.
			return ctxt.db.auditEntries.find(startDate, endDate, basestation, device, false,
					eventType == null ? null : new AuditEntry.EventType[] { eventType }, null,
					videoFileUrn, exportJobSignature, incidentReference, user, digest, signature, likeText,
					firstResult, maxResults, ascending);
		}
	}

	@Override
	public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] eventTypes) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.auditEntries.countDevicesWithReportAuditEntries(startDate, endDate, eventTypes);
		}
	}

	@Override
	public AuditUser getAuditEntryUser(PssUserOrGroup pssUser, DomainUser domainUser) {
		// With neither a PSS user nor a domain user, the system user is returned without touching
		// the database.
		if (pssUser == null && domainUser == null)
			return AuditUser.SYSTEM_USER;
		try (PssHibernateThreadContext ctxt = getContext()) {
			AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(pssUser, domainUser);
			ctxt.commit();
			return auditUser;
		}
	}

	@Override
	public AuditUser getAuditEntryUser(AuditUserMetadata auditUserMetadata) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(auditUserMetadata);
			ctxt.commit();
			return auditUser;
		}
	}

	@Override
	public AuditSession getAuditSession(AuditSessionMetadata auditSessionMetadata, VdsSiteController siteController,
			boolean forceLateSite) {
		// Missing metadata means a system session.
		if (auditSessionMetadata == null)
			return AuditSession.SYSTEM;
		AuditUser auditUser = getAuditEntryUser(auditSessionMetadata);
		String client = auditSessionMetadata.getClient();
		// A session that came through a site is recorded against the site when it names no client.
		if (siteController != null && (forceLateSite || StringUtil.isEmpty(client)))
			client = StringUtil.isEmpty(client) ? siteController.getName() : client + " (" + siteController.getName() + ")";
		// Example with a site controller named SiteA: an empty client becomes "SiteA"; client
		// "desk1" becomes "desk1 (SiteA)" only with forceLateSite and otherwise stays "desk1".
		return new AuditSession(auditUser, client);
	}

	@Override
	public AuditUser importAuditUser(AuditUserMetadata auditUserInfo, MetadataImportCache importCache) {
		if (auditUserInfo == null)
			return null;
		// The import cache maps each metadata value to the user already resolved, so repeated
		// users in one import cost one lookup.
		AuditUser auditUser = importCache.auditUserMap.get(auditUserInfo);
		if (auditUser == null) {
			auditUser = getAuditEntryUser(auditUserInfo);
			importCache.auditUserMap.put(auditUserInfo, auditUser);
		}
		return auditUser;
	}

	@Override
	public AuditLocation importAuditLocation(AuditLocationMetadata locationInfo, Basestation existingDevice,
			MetadataImportCache importCache) {
		if (locationInfo == null)
			return null;
		AuditLocation location = importCache.auditLocationMap.get(locationInfo);
		// A location not yet in the cache is found or created in its own committed transaction
		// before it is cached.
		if (location == null) {
			try (PssHibernateThreadContext ctxt = getContext()) {
				// A given basestation is used as is; otherwise the metadata's basestation is
				// imported through the same cache.
				Basestation basestation = existingDevice != null ? existingDevice
						: importBasestation(ctxt, locationInfo.getBasestation(), importCache);
				location = ctxt.db.auditLocation.findOrCreate(basestation, locationInfo.getType(), locationInfo.getIdentifier(),
						locationInfo.getDisplayName());
				ctxt.commit();
			}
			importCache.auditLocationMap.put(locationInfo, location);
		}
		return location;
	}

	@Override
	public Basestation importBasestationMetadata(BasestationMetadata basestationInfo, MetadataImportCache importCache) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			Basestation basestation = importBasestation(ctxt, basestationInfo, importCache);
			ctxt.commit();
			return basestation;
		}
	}

	private Basestation importBasestation(PssHibernateThreadContext ctxt, BasestationMetadata basestationInfo,
			MetadataImportCache importCache) {
		// Metadata without a basestation stands for this server's own LOCAL basestation.
		if (basestationInfo == null)
			return Basestation.LOCAL;
		// Cached by metadata value, so each basestation is looked up or created once per import.
		Basestation basestation = importCache.basestationMap.get(basestationInfo);
		if (basestation == null) {
			basestation = ctxt.db.basestation.findOrCreate(basestationInfo.getRandomId(), basestationInfo.getUuid(),
					basestationInfo.getDisplayName());
			importCache.basestationMap.put(basestationInfo, basestation);
		}
		return basestation;
	}

	@Override
	public PssUserOrGroup importDeviceOperatorMetadata(DeviceOperatorMetadata operatorInfo, MetadataImportCache importCache) {
		if (operatorInfo == null || StringUtil.isEmpty(operatorInfo.getName()))
			return null;
		// An operator already resolved in this import is returned without a query.
		PssUserOrGroup operator = importCache.deviceOperatorMap.get(operatorInfo);
		if (operator != null)
			return operator;
		try (PssHibernateThreadContext ctxt = getContext()) {
			operator = ctxt.db.pssUsers.findUserByName(operatorInfo.getName(), true);
			if (operator == null) {
				// An operator known to the device or site but not here: added as a user with no
				// password, who can be given one (and roles) later.
				operator = PssUserOrGroup.user(Credentials.forAppUser(operatorInfo.getName()),
						StringUtil.defaultIfEmpty(operatorInfo.getDisplayName(), operatorInfo.getName()));
				ctxt.db.pssUsers.save(operator);
				// Audited through log, which opens a second context while this one is still open.
				log(AuditLog.event(AuditSession.SYSTEM, AuditEntry.EventType.PSS_USER_ADD, "Added device operator " + operator.eventEntityName()));
			}
			ctxt.commit();
		}
		// Cached only after the commit, so a failed save never puts an unsaved user into the
		// cache.
		importCache.deviceOperatorMap.put(operatorInfo, operator);
		return operator;
	}

	// ==== sessions and logins

	@Override
	public Set<PssServerSessionImpl> getClientSessions() {
		// The live set, not a copy; callers see later additions and removals.
		return clientSessions;
	}

	@Override
	public boolean havePermission(PssSubject subject, PssPermission permission) {
		return roleLogic.havePermission(subject, permission);
	}

	@Override
	public boolean validateServerSessionAuthenticationToken(String data) {
		if (StringUtil.isEmpty(data))
			return false;
		// Compared against every session's token; a session that is no longer valid never matches.
		for (PssServerSessionImpl session : clientSessions) {
			if (data.equals(session.getAuthenticationToken()) && session.checkIfStillValid())
				return true;
		}
		return false;
	}

	@Override
	public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo connectInfo) throws PssLoginException {
		AuthenticateCredentials authCreds = new AuthenticateCredentials(credentials, null, true, false);
		// A swing client login runs the full LOGIN flow and needs the LOGIN_SWING_UI permission.
		AuthenticateResult result = authenticate(LoginFlow.LOGIN, authCreds, connectInfo.getClientMachineName(), PssPermission.LOGIN_SWING_UI);
		// One live session per user across addresses: a valid session of the same user from
		// another host address refuses this login. A session from the same address does not, so a
		// reconnect from one machine is not blocked.
		for (PssServerSessionImpl existing : clientSessions) {
			AuditUser existingUser = existing.getAuditSession().getUser();
			if (existing.checkIfStillValid() && existingUser != null
					&& ObjectUtil.areEqual(existingUser.getPssUser(), result.getPssUser())
					&& !ObjectUtil.areEqual(existing.getClientConnectInfo().getClientHostAddress(), connectInfo.getClientHostAddress())) {
				throw new MultipleConnectionsException(existing);
			}
		}
		// The timeout comes from the settings; the caller gets the session's proxy, not the
		// session itself.
		PssServerSessionImpl session = PssServerSessionImpl.createPssServerSession(this, appMonitor, vdsClient,
				result.getAuditUser(), connectInfo.getClientOsUser(), connectInfo, settings.getSessionTimeoutMs());
		clientSessions.add(session);
		return session.getProxy();
	}

	@Override
	public AuthenticateResult loginPssUser(AuthenticateCredentials credentials, String machineName, PssPermission permission,
			String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor accessor) throws PssLoginException {
		AuthenticateResult result = authenticate(LoginFlow.LOGIN, credentials, machineName, permission);
		// The login email goes out only after authentication succeeded, and only when login by
		// email is not DISABLED.
		if (settings.getLoginByEmailSettings().type != TwoFactorAuthenticationType.DISABLED) {
			twoFactorAuthenticationLogic.sendLoginEmail(result, credentials.getRequestedUrl(), credentials.getLoginUrlCode(),
					originUrl, hasCustomUrlPrefix, accessor);
		}
		return result;
	}

	@Override
	public AuthenticateResult loginPssUserForRtsp(AuthenticateCredentials credentials, String rtspIp) throws PssLoginException {
		// No permission is passed, so the RTSP flow checks none even though it has a no-permission
		// template.
		return authenticate(LoginFlow.RTSP, credentials, rtspIp, null);
	}

	@Override
	public boolean validateRoleElevation(AuthenticateCredentials credentials, String clientAddress) throws PssLoginException {
		// Called within the caller's read-only context; the audit entries need one of their own.
		try (SuspendedHibernateContext suspended = HibernateContext.suspendEnclosingContext()) {
			// Reaching the return means every check passed; ROLE_ELEVATION has no success
			// template, so a successful elevation writes no audit entry here.
			authenticate(LoginFlow.ROLE_ELEVATION, credentials, clientAddress, null);
			return true;
		}
	}

	@Override
	public boolean changePssUserPassword(LoginType loginType, Credentials oldCredentials, Credentials newCredentials,
			String clientAddress) throws PssLoginException {
		// Only users of the PSS login type have a password stored here to change.
		if (loginType != LoginType.PSS)
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "Passwords can only be changed for " + Brand.getManagerName() + " users");
		// The CHANGE_PASSWORD flow has no permission, forced-change or success templates, so those
		// checks are skipped. A user whose temporary password must change, or whose password is
		// too old, can still authenticate here to change it.
		AuthenticateResult result = authenticate(LoginFlow.CHANGE_PASSWORD, new AuthenticateCredentials(oldCredentials, null, true, true),
				clientAddress, null);
		PssUserOrGroup user = result.getPssUser();
		PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(userAndGroupLogic.getSubject(user));
		// The new password is checked against the user's own complexity rules before anything is
		// hashed; a failure throws with the report's message.
		PasswordValidationReport report = complexity.validate(user, newCredentials.getUsername(), newCredentials.getPassword(), false, getServerBundle());
		if (!report.isSuccessful())
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, report.getErrorMessage());
		// The new hash is stored, audited against the authenticated user at the client address.
		String newHash = PasswordStorage.createPasswordHash(newCredentials);
		return userAndGroupLogic.changePssUserPassword(user, newHash, false, new AuditSession(result.getAuditUser(), clientAddress));
	}

	@Override
	public PasswordValidationReport validatePasswordForCredentials(Credentials credentials, boolean serverSide, UiBundle.Accessor accessor) {
		PssUserOrGroup user;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			user = ctxt.db.pssUsers.findUserByName(credentials.getUsername(), false);
		}
		// An unknown user name still gets a report, using the complexity chosen for a null
		// subject.
		PssSubject subject = user == null ? null : userAndGroupLogic.getSubject(user);
		PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);
		return complexity.validate(user, credentials.getUsername(), credentials.getPassword(), serverSide,
				accessor == null ? getServerBundle() : accessor);
	}

	@Override
	public AuthenticateResult loginOAuth2User(AuthenticateCredentials credentials, RealmSettings realmModel, String machineName,
			PssPermission permission, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor bundle) throws PssLoginException {
		// A new delegate is made for each login; it holds no state between calls.
		return new OAuth2LoginDelegate(this, listeners).loginUser(new OAuth2LoginDelegate.LoginParams(credentials, realmModel,
				machineName, permission, originUrl, hasCustomUrlPrefix, bundle));
	}

	@Override
	public AuthenticateResult loginSingleSignonUser(AuthProcessResponseDto authProcessResponse, String machineName,
			PssPermission permission, boolean userAgreementConfirmed, boolean createdOrReenabled, RealmSettings realmSettings,
			String requestedUrl, String loginUrlCode, boolean nameMapsToAuthenticationId, String originUrl,
			boolean hasCustomUrlPrefix, UiBundle.Accessor accessor) throws PssLoginException {
		return ssoLoginDelegate.loginSingleSignonUser(new SsoLoginDelegate.SsoLoginParams(authProcessResponse, machineName,
				permission, userAgreementConfirmed, createdOrReenabled, realmSettings, requestedUrl, loginUrlCode,
				nameMapsToAuthenticationId, originUrl, hasCustomUrlPrefix, accessor));
	}

	@Override
	public AuthenticateResult loginClientCertificateUser(String commonName, String role, String ipAddress,
			PssUserOrGroup assignedGroup, PssPermission permissionNeeded, boolean showDetailedEmailPermissionMessage,
			boolean authenticateProduct, String trustAnchorName) throws PssLoginException {
		// No password here: the certificate's common name is taken as the user name.
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(commonName, false);
			// Missing and disabled accounts are audited and refused alike; the detailed message
			// naming the issuer is used only when asked for.
			if (user == null || !user.isEnabled()) {
				logTemplate(ctxt, AuditSession.SYSTEM, AuditTemplateType.LOGIN_FAILED_USERNAME_NO_MATCH, commonName);
				throw new PssLoginException(ServerConnectionException.ConErr.INVALID_USER_ACCOUNT,
						showDetailedEmailPermissionMessage ? "No enabled user " + commonName + " for certificate issued by " + trustAnchorName : "Invalid user account");
			}
			// A user outside the assigned group is added to it and saved before logging in.
			if (assignedGroup != null && !user.getUserGroups().contains(assignedGroup)) {
				user.getUserGroups().add(assignedGroup);
				userAndGroupLogic.updatePssUserOrGroup(user, null, null, true);
			}
			AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, false);
			AuditSession auditSession = new AuditSession(auditUser, ipAddress);
			// Committed before the permission check, so the audit user exists even when the login
			// is then refused.
			ctxt.commit();
			PssSubject subject = userAndGroupLogic.getSubject(user);
			// The permission check follows the commit; a refusal is audited with the user's own
			// session.
			if (!havePermission(subject, permissionNeeded)) {
				logTemplate(ctxt, auditSession, AuditTemplateType.LOGIN_FAILED_USER_NO_PERMISSION, commonName);
				throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS, "User does not have permissions to login : " + commonName);
			}
			licenseAgreementDelegate.checkLicenseAgreementAndUpdateLoginStats(new LicenseAgreementDelegate.LicenseLoggingParams(
					ctxt.db.auditEntries, ctxt.db.auditLogTranslations, ctxt.db.pssUserStats, auditSession), subject, true);
			logTemplate(ctxt, auditSession, AuditTemplateType.LOGIN_CERT_LOGIN, commonName);
			// Returns a result built with false as its third flag, where authenticate passes true.
			return new AuthenticateResult(auditUser, user, false);
		}
	}

	/**
	 * The ways a user's password is checked; each records its own audit entries.
	 */
	private enum LoginFlow {
		/**
		 * Each constant gives ten audit templates in constructor order. A null template means that
		 * step is skipped for the flow; for success, it means nothing is logged.
		 */
		LOGIN(AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH, AuditTemplateType.LOGIN_FAILED_USER_LOCKED,
				AuditTemplateType.LOGIN_FAILED_ACCOUNT_SUSPENDED, AuditTemplateType.LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
				AuditTemplateType.LOGIN_FAILED_BAD_2FA, AuditTemplateType.LOGIN_FAILED_USER_NO_PERMISSION,
				AuditTemplateType.LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED, AuditTemplateType.LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE,
				AuditTemplateType.LOGIN_FOR_USER, AuditTemplateType.LOGIN_FOR_USER_TFA),
		RTSP(AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH, AuditTemplateType.RTSP_LOGIN_FAILED_USER_LOCKED,
				AuditTemplateType.RTSP_LOGIN_FAILED_ACCOUNT_SUSPENDED, AuditTemplateType.RTSP_LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
				AuditTemplateType.RTSP_LOGIN_FAILED_BAD_2FA, AuditTemplateType.RTSP_LOGIN_FAILED_USER_NO_PERMISSION,
				AuditTemplateType.RTSP_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED, AuditTemplateType.RTSP_LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE,
				AuditTemplateType.RTSP_LOGIN_FOR_USER, AuditTemplateType.RTSP_LOGIN_FOR_USER_TFA),
		/**
		 * CHANGE_PASSWORD and ROLE_ELEVATION leave the last five templates null, so they never
		 * check permission, temporary or aged passwords, and log no success entry.
		 */
		CHANGE_PASSWORD(AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER, AuditTemplateType.CHANGE_PASSWORD_FAILED_USER_LOCKED,
				AuditTemplateType.CHANGE_PASSWORD_FAILED_ACCOUNT_SUSPENDED, AuditTemplateType.CHANGE_PASSWORD_FAILED_TEMP_PASSWORD_EXPIRED,
				AuditTemplateType.CHANGE_PASSWORD_FAILED_BAD_2FA, null, null, null, null, null),
		ROLE_ELEVATION(AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH, AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_LOCKED,
				AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_SUSPENDED, AuditTemplateType.ROLE_ELEVATION_FAILED_TEMP_PASSWORD_EXPIRED,
				AuditTemplateType.ROLE_ELEVATION_FAILED_BAD_2FA, null, null, null, null, null);

		/**
		 * Final fields read directly by authenticate and failedPassword.
		 */
		final AuditTemplateType cannotAuth, locked, suspended, tempPasswordExpired, bad2fa, noPermission,
				passwordChangeRequired, tempPasswordMustChange, success, successTfa;

		LoginFlow(AuditTemplateType cannotAuth, AuditTemplateType locked, AuditTemplateType suspended,
				AuditTemplateType tempPasswordExpired, AuditTemplateType bad2fa, AuditTemplateType noPermission,
				AuditTemplateType passwordChangeRequired, AuditTemplateType tempPasswordMustChange, AuditTemplateType success,
				AuditTemplateType successTfa) {
			this.cannotAuth = cannotAuth;
			this.locked = locked;
			this.suspended = suspended;
			this.tempPasswordExpired = tempPasswordExpired;
			this.bad2fa = bad2fa;
			this.noPermission = noPermission;
			this.passwordChangeRequired = passwordChangeRequired;
			this.tempPasswordMustChange = tempPasswordMustChange;
			this.success = success;
			this.successTfa = successTfa;
		}
	}

	/**
	 * Checks a user's name and password, and for a login also the account's state, permission,
	 * password age, second factor and user agreement. Each failure is audited (and committed) before
	 * it is thrown; too many failed passwords in a row lock the account for a while.
	 *
	 * @param permission the permission a login needs, or null when none is checked
	 */
	private AuthenticateResult authenticate(LoginFlow flow, AuthenticateCredentials authCreds, String machineName,
			PssPermission permission) throws PssLoginException {
		// Refused before any database work once quit has started.
		if (shuttingDown)
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "The server is shutting down");
		// Missing credentials fail without an audit entry.
		if (authCreds == null || authCreds.getCredentials() == null)
			throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED, "No credentials");
		Credentials credentials = authCreds.getCredentials();
		String username = credentials.getUsername();
		// A session with no user and the machine name as client, used until the user is known.
		AuditSession anonymous = new AuditSession(null, machineName);
		// One joinable outer context spans all checks; each logTemplate call commits within it.
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// An empty name skips the lookup and is handled as an unknown user.
			PssUserOrGroup user = StringUtil.isEmpty(username) ? null : ctxt.db.pssUsers.findUserByNameLocked(username, false);
			// Unknown names, groups and deleted accounts get the same message as a wrong password,
			// so the caller's response is the same in both cases; only the audit entry differs.
			if (user == null || user.isGroup() || user.isDeleted()) {
				logTemplate(ctxt, anonymous, flow.cannotAuth, username);
				throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED, "Invalid username or password");
			}
			// Found or created with full audit, then committed so it stays even when a later check
			// throws.
			AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, true);
			AuditSession auditSession = new AuditSession(auditUser, machineName);
			ctxt.commit();

			PssSubject subject = userAndGroupLogic.getSubject(user);
			PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);
			// The per-user stats carry the failure count and the lock.
			PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(user);
			// A locked account is refused before its password is checked, so the lock holds even
			// for the right password, and these attempts do not add to the failure count.
			if (stats.isLocked()) {
				logTemplate(ctxt, auditSession, flow.locked, username);
				throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_LOCKED, "The account is locked: " + username);
			}
			// Suspension is also checked before the password.
			if (!user.isEnabled()) {
				logTemplate(ctxt, auditSession, flow.suspended, username);
				throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_SUSPENDED, "The account is suspended: " + username);
			}
			// A wrong password counts towards the lock and is reported to the web server
			// controller when it exists; the message is the same as for an unknown user.
			if (!userAndGroupLogic.getPasswordChecker().isPasswordCorrect(user, credentials)) {
				failedPassword(ctxt, user, stats, complexity, auditSession, flow);
				if (webServerController != null)
					webServerController.failedLogin(username);
				throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED, "Invalid username or password");
			}
			// Checked only after the password was right. lockUntil is called with null and saved,
			// then two entries are written: the flow's own and a system entry for the account
			// lock.
			if (user.isTemporaryPassword() && isTemporaryPasswordExpired(user, complexity)) {
				stats.lockUntil(null);
				ctxt.db.pssUserStats.saveStats(stats);
				logTemplate(ctxt, auditSession, flow.tempPasswordExpired, username);
				logTemplate(ctxt, AuditSession.SYSTEM, AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, username);
				throw new PssLoginException(ServerConnectionException.ConErr.TEMPORARY_PASSWORD_EXPIRED, "The temporary password has expired: " + username);
			}

			// Built before the second-factor check, which fills in details such as whether it was
			// passed.
			AuthenticateResult result = new AuthenticateResult(auditUser, user, true);
			try {
				// A failed second factor counts as a failed password and may lock the account. It
				// is audited twice: the cannot-auth entry from failedPassword and the flow's
				// bad-2FA entry.
				twoFactorAuthenticationLogic.loginValidate(authCreds, result);
			} catch (PssLoginException e) {
				if (e.getConnectionError() == ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED) {
					failedPassword(ctxt, user, stats, complexity, auditSession, flow);
					logTemplate(ctxt, auditSession, flow.bad2fa, username);
				}
				// Every second-factor error, counted or not, leaves as a
				// TwoFactorAuthenticationException that carries the user.
				throw new TwoFactorAuthenticationException(e.getConnectionError(), e.getMessage(), user);
			}
			// The failure count is reset only after the password and second factor both passed,
			// and committed at once so a later refusal does not undo it.
			ctxt.db.pssUserStats.resetSequentialFailedLogin(user, false);
			ctxt.commit();

			// Checked only when the flow has a template and the caller named a permission.
			if (flow.noPermission != null && permission != null && !havePermission(subject, permission)) {
				logTemplate(ctxt, auditSession, flow.noPermission, username);
				throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
						"User does not have permissions to login : " + username);
			}
			// A temporary password that must be changed is reported before the age check.
			if (flow.tempPasswordMustChange != null && user.isTemporaryPassword()) {
				logTemplate(ctxt, auditSession, flow.tempPasswordMustChange, username);
				throw new PasswordChangeRequiredException(ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED,
						"The temporary password must be changed", credentials, user, complexity);
			}
			// The age check follows; its rules are in isPasswordTooOld.
			if (flow.passwordChangeRequired != null && isPasswordTooOld(user, subject, complexity)) {
				logTemplate(ctxt, auditSession, flow.passwordChangeRequired, username);
				throw new PasswordChangeRequiredException(ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED,
						"The password is too old and must be changed", credentials, user, complexity);
			}
			// Only the LOGIN flow checks the user agreement and updates the login stats.
			if (flow == LoginFlow.LOGIN) {
				licenseAgreementDelegate.checkLicenseAgreementAndUpdateLoginStats(new LicenseAgreementDelegate.LicenseLoggingParams(
						ctxt.db.auditEntries, ctxt.db.auditLogTranslations, ctxt.db.pssUserStats, auditSession),
						subject, authCreds.isUserAgreementConfirmed());
			}
			// The TFA variant is logged when the second factor was used.
			if (flow.success != null) {
				logTemplate(ctxt, auditSession, result.isLoggedInWithTfa() ? flow.successTfa : flow.success, username);
			}
			// Commits whatever the licence check and success log added.
			ctxt.commit();
			return result;
		}
	}

	/**
	 * Counts a failed password; the one that reaches the maximum locks the account for the
	 * configured time.
	 */
	private void failedPassword(PssHibernateThreadContext ctxt, PssUserOrGroup user, PssUserStats stats,
			PasswordComplexity complexity, AuditSession auditSession, LoginFlow flow) {
		// The failure is counted first. Example: with a maximum of 5, the fifth consecutive
		// failure makes the count 5, which is at least 5, so the account locks and the count
		// returns to 0, and five more failures are needed for the next lock.
		stats.failedLogin();
		int maxFailures = complexity.getMaxSequentialFailedLogins();
		// A maximum of 0 or less never locks.
		boolean lock = maxFailures > 0 && stats.getSequentialFailedLogins() >= maxFailures;
		if (lock) {
			// Locked until now plus the autolock timeout in minutes, at least 1: a timeout of 0
			// still locks for one minute.
			stats.lockUntil(DateUtil.plusMillis(DateUtil.getNow(), TimeUnit.MINUTES.toMillis(Math.max(1, complexity.getLoginAutolockTimeout()))));
			stats.resetSequentialFailedLogin();
		}
		ctxt.db.pssUserStats.saveStats(stats);
		// Every failure is audited with the flow's cannot-auth template; a lock adds a system
		// entry.
		logTemplate(ctxt, auditSession, flow.cannotAuth, user.getUsername());
		if (lock) {
			logTemplate(ctxt, AuditSession.SYSTEM, AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, user.getUsername());
		}
	}

	/** A temporary password lives for the complexity's temporary password life, in hours; 0 is for ever. */
	private static boolean isTemporaryPasswordExpired(PssUserOrGroup user, PasswordComplexity complexity) {
		// Example: life 24 hours and a change 25 hours ago is expired; exactly 24 hours is not,
		// since the comparison is strict. A life of 0 or no change date never expires.
		Date changed = user.getLastPasswordChangeDate();
		long lifeHours = complexity.getTemporaryPasswordLife();
		return lifeHours > 0 && changed != null
				&& DateUtil.getNow().getTime() - changed.getTime() > TimeUnit.HOURS.toMillis(lifeHours);
	}

	/** A password is too old after the complexity's maximum change interval, in days; 0 is never. */
	private static boolean isPasswordTooOld(PssUserOrGroup user, PssSubject subject, PasswordComplexity complexity) {
		// A disabled complexity or an interval of 0 or less never ages a password.
		if (!complexity.isEnabled() || complexity.getMaxPasswordChangeInterval() <= 0)
			return false;
		// Admins are exempt only when the complexity turns admin expiry off.
		if (complexity.getDisableAdminPasswordExpiry() && subject.isAdmin())
			return false;
		Date changed = user.getLastPasswordChangeDate();
		// Example: an interval of 90 days and a change 91 days ago is too old; no change date is
		// never too old.
		return changed != null
				&& DateUtil.getNow().getTime() - changed.getTime() > TimeUnit.DAYS.toMillis(complexity.getMaxPasswordChangeInterval());
	}

	@Override
	public void updateSilo(Silo silo, AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// A new silo is saved and audited as created; an existing one is compared with its
			// stored copy.
			if (silo.isTransient()) {
				ctxt.db.silos.save(silo);
				auditLogic.logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.SILO_CREATE, silo.getName());
			} else {
				// The stored copy is read only to learn the old name and deleted state.
				Silo old = ctxt.db.silos.get(silo.getId(), false);
				String oldName = old == null ? null : old.getName();
				boolean wasDeleted = old != null && old.isDeleted();
				// Evicted so that updating the detached silo does not clash with the copy already
				// loaded in this Hibernate session.
				if (old != null)
					ctxt.db.silos.evict(old);
				ctxt.db.silos.update(silo);
				// Deletion is audited only on the change to deleted; a silo already deleted is
				// audited as an update.
				if (silo.isDeleted() && !wasDeleted) {
					auditLogic.logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.SILO_DELETE, silo.getName());
				} else {
					// Example detail: renaming "Old" to "New" adds "{name: Old -> New}"; an
					// unchanged name adds an empty string.
					auditLogic.logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.SILO_UPDATE, silo.getName(),
							StringUtil.areEqual(oldName, silo.getName()) ? "" : "{name: " + oldName + " -> " + silo.getName() + "}");
				}
			}
			ctxt.commit();
		}
		// Listeners hear about the change only after the commit.
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.silosUpdated = true;
		fireConfigurationChanged(changes);
	}

	@Override
	public PssUserOrGroup findOrCreateUnknownUser() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Created once, with no password, the first time an unknown operator needs a user.
			PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(UNKNOWN_USER_NAME, true);
			if (user == null) {
				user = PssUserOrGroup.user(Credentials.forAppUser(UNKNOWN_USER_NAME), UNKNOWN_USER_NAME);
				ctxt.db.pssUsers.save(user);
			}
			ctxt.commit();
			return user;
		}
	}

	// ==== file spaces

	@Override
	public SettingsValidator.SettingsUpdateReport updateFileSpace(SettingsController.FileSpaceUpdateLock updateLock,
			FileSpace fileSpace, AuditSession auditSession) {
		// The update is validated against the old collection first; a failing report is returned
		// with nothing saved.
		SettingsValidator.SettingsUpdateReport report = new SettingsValidator().validateFilespaceUpdate(
				new SettingsValidator.SettingsUpdateReport(), this, updateLock.getOldFileSpaceCollection().getFileSpaces(), fileSpace);
		if (!report.isOk())
			return report;
		// The new collection is merged into a copy of the current one, which audits each change
		// and marks removed spaces deleted; the result is saved and published together.
		FileSpaceCollection saved = updateLock.getOldFileSpaceCollection();
		try (PssHibernateThreadContext ctxt = getContext()) {
			saved.updateFileSpaces(this, updateLock.getNewFileSpaceCollection(), true, auditSession);
			List<FileSpace> persisted = new ArrayList<>();
			// New spaces are saved; existing ones are merged, and the merged copy is kept.
			for (FileSpace fs : saved.getFileSpaces()) {
				if (fs.isTransient()) {
					ctxt.db.fileSpaces.save(fs);
					persisted.add(fs);
				} else {
					FileSpace merged = ctxt.getSession(true).merge(fs);
					// Initialised while the session is open, so the file container can still be
					// read after this context closes.
					Hibernate.initialize(merged.getFileContainer());
					persisted.add(merged);
				}
			}
			ctxt.commit();
			// From here on the collection holds the persisted instances rather than the caller's
			// copies.
			saved = new FileSpaceCollection(persisted);
		}
		// The lock is told of the saved collection before file storage and the grid hear of it.
		updateLock.newFileSpaceCollectionSaved(saved);
		// File storage gets only spaces that are not deleted.
		fileStorageLogic.updateSettings(saved.getFileSpaces().stream().filter(fs -> !fs.isDeleted()).collect(Collectors.toList()));
		gridLogic.broadcastFileSpaceConfigChange();
		return report;
	}

	@Override
	public boolean hasDefaultFileSpaceEncryption() {
		// Once the footage of this installation is encrypted, new spaces are encrypted too.
		FileSpace footage = settings.findFirstFileSpace(Filesystem.FileSpaceCategory.FOOTAGE);
		// Only the first footage space is consulted; its key decides.
		return footage != null && footage.getEncryptionKey() != null;
	}

	@Override
	public boolean isFileSpaceAccessibleToThisServer(FileSpace fileSpace) {
		// Null and unsaved spaces are never accessible.
		if (fileSpace == null || fileSpace.isTransient())
			return false;
		// Based on the last validation result; no new check is made, and no result yet means
		// false.
		FileSpaceValidationResult result = fileStorageLogic.getLastValidationResult(fileSpace.getId());
		return result != null && result.getValidationResult().isSuccess();
	}

	@Override
	public void fileSpaceUpgraded(FileSpace fileSpace) {
		// Held under the file space update lock so no other update interleaves.
		try (SettingsController.FileSpaceUpdateLock lock = settings.lockForFileSpaceUpdate()) {
			FileSpaceCollection collection = lock.getNewFileSpaceCollection();
			try (PssHibernateThreadContext ctxt = getContext()) {
				// The stored record is updated, if present, in its own committed transaction.
				FileSpace stored = ctxt.db.fileSpaces.get(fileSpace);
				if (stored != null)
					stored.setUpgradeRequired(false);
				ctxt.commit();
			}
			// The in-memory copy is cleared too, matching by id null-safely, and then published
			// through the lock.
			for (FileSpace fs : collection.getFileSpaces()) {
				if (ObjectUtil.areEqual(fs.getId(), fileSpace.getId()))
					fs.setUpgradeRequired(false);
			}
			lock.newFileSpaceCollectionSaved(collection);
		}
	}

	@Override
	public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNewPath, boolean isNewKey) {
		// A new space or a new path gets the new-path check (second argument true). A new key
		// alone on an existing path is checked as updated (false). Anything else is checked as
		// existing.
		if (fileSpace.isTransient() || isNewPath || isNewKey)
			return fileStorageLogic.checkNewOrUpdatedFileSpace(fileSpace, fileSpace.isTransient() || isNewPath);
		return fileStorageLogic.checkExistingFileSpace(fileSpace);
	}

	@Override
	public boolean isServerFrozen() {
		return serverFilespaceState == ServerFilespaceState.FROZEN;
	}

	@Override
	public void checkNotFrozen() throws FileStoreUnavailableException {
		if (isServerFrozen())
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "The file spaces are not available: the server is frozen");
	}

	@Override
	public void setServerFilespaceState(ServerFilespaceState state) {
		// Listeners hear only about entering or leaving FROZEN: GOOD to FROZEN fires true, FROZEN
		// to GOOD fires false, and a change between two other states is only logged.
		ServerFilespaceState old = serverFilespaceState;
		serverFilespaceState = state;
		if (old != state) {
			LOG.info("Server file space state %s -> %s", old, state);
			if (state == ServerFilespaceState.FROZEN || old == ServerFilespaceState.FROZEN)
				listeners.fireServiceStatusUpdated(state == ServerFilespaceState.FROZEN);
		}
	}

	@Override
	public void checkBrokenFileSpaces() {
		// Recomputed from all spaces by file storage, then applied through
		// setServerFilespaceState.
		setServerFilespaceState(fileStorageLogic.computeServerFilespaceState());
	}

	@Override
	public long getUsedOrReservedBytes(FileSpace fileSpace) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.fileSpaces.getAllocatedBytes(fileSpace);
		}
	}

	@Override
	public long[] getStorageUse() {
		// The array follows the order of settings.getFileSpaces(); one read-only context serves
		// every space.
		List<FileSpace> fileSpaces = settings.getFileSpaces();
		long[] use = new long[fileSpaces.size()];
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			for (int i = 0; i < use.length; i++)
				use[i] = ctxt.db.fileSpaces.getAllocatedBytes(fileSpaces.get(i));
		}
		return use;
	}

	@Override
	public File getDefaultFileSpaceParentDir() {
		return filesystem.getDefaultFileSpaceParentDir();
	}

	@Override
	public File getMarkerFile(long fileSpaceId) throws FileStoreUnavailableException {
		// Throws when the space's marker file is not available.
		return fileStorageLogic.getMarkerFile(fileSpaceId).getDirectAccessFile();
	}

	// ==== file store access

	@Override
	public LockedFileStoreFile getLockedExportOutputFile(ExportJob exportJob) throws FileStoreLockException {
		return fileStorageLogic.getLockedExportOutputFile(exportJob);
	}

	@Override
	public FileStoreDir getFileStoreDirUnsafe(FileSpaceObject fileSpaceObject) {
		return fileStorageLogic.getStoreDir(fileSpaceObject);
	}

	@Override
	public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject fileSpaceObject) throws FileStoreLockException {
		// The plain form makes a single attempt.
		return fileStorageLogic.getLockedStoreDir(fileSpaceObject, false);
	}

	/**
	 * @param waitForLock keep trying for a while when another user holds the lock
	 */
	@Override
	public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject fileSpaceObject, boolean waitForLock) throws FileStoreLockException {
		// With waitForLock, a held lock is retried as withLockRetry describes.
		return withLockRetry(waitForLock, () -> fileStorageLogic.getLockedStoreDir(fileSpaceObject, false));
	}

	@Override
	public ExclusiveFileStoreDir getExclusiveFileStoreDir(FileSpaceObject fso) throws FileStoreLockException {
		return fileStorageLogic.getExclusiveStoreDir(fso);
	}

	@Override
	public FileStoreFile getFileStoreFileUnsafe(FileSpaceObject fileSpaceObject) {
		return fileStorageLogic.getStoreFile(fileSpaceObject);
	}

	@Override
	public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject fileSpaceObject) throws FileStoreLockException {
		return fileStorageLogic.getLockedStoreFile(fileSpaceObject, false);
	}

	/**
	 * @param waitForLock keep trying for a while when another user holds the lock
	 */
	@Override
	public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject fileSpaceObject, boolean waitForLock) throws FileStoreLockException {
		return withLockRetry(waitForLock, () -> fileStorageLogic.getLockedStoreFile(fileSpaceObject, false));
	}

	@Override
	public ExclusiveFileStoreFile getExclusiveFileStoreFile(FileSpaceObject fso) throws FileStoreLockException {
		return fileStorageLogic.getExclusiveStoreFile(fso);
	}

	@Override
	public FileStoreFileRefResolver getFileStoreFileRefResolver() {
		// File storage itself is the resolver.
		return fileStorageLogic;
	}

	/**
	 * Like a Supplier, but allowed to throw the checked lock exception.
	 */
	private interface LockAttempt<T> {
		T get() throws FileStoreLockException;
	}

	/**
	 * A lock held by someone else is retried until FILE_LOCK_WAIT_MS has passed; an object that is
	 * held on a remote site is reported at once.
	 */
	private <T> T withLockRetry(boolean waitForLock, LockAttempt<T> attempt) throws FileStoreLockException {
		// Example: when the holder lets go after 250 ms, attempts at about 0, 100 and 200 ms fail
		// and the one at about 300 ms succeeds. With waitForLock false the first failure is
		// thrown.
		long giveUpAt = System.currentTimeMillis() + FILE_LOCK_WAIT_MS;
		while (true) {
			try {
				// RemoteVideoException is caught first so it leaves the loop at once.
				return attempt.get();
			} catch (RemoteVideoException e) {
				throw e;
			} catch (FileStoreLockException e) {
				// Gives up when not waiting, when the deadline has passed or when shutdown has
				// begun.
				if (!waitForLock || System.currentTimeMillis() >= giveUpAt || shuttingDown)
					throw e;
				try {
					Thread.sleep(FILE_LOCK_RETRY_MS);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored and the last lock failure thrown.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	// ==== temporary folders and service resources

	@Override
	public File getAppTempDir() {
		return filesystem.getAppTempDir();
	}

	@Override
	public File getTempExportDir() {
		return filesystem.getTempExportDir();
	}

	@Override
	public File getDownloadTempDir() throws IOException {
		return filesystem.getDownloadTempDir();
	}

	@Override
	public File getVdsExportTempDir() {
		return filesystem.getVdsExportTempDir();
	}

	@Override
	public File getWifiTempDir() {
		return filesystem.getWifiTempDir();
	}

	@Override
	public void purgeAppTempDir() {
		// The folders of downloads and imports still running are kept.
		Set<String> keep = new HashSet<>();
		// The kept set holds folder names as returned by getName.
		keep.add(getDownloadTempDirName());
		filesystem.purgeAppTempDir(keep);
	}

	/**
	 * When the download folder cannot be obtained, the literal name "downloadTmp" is kept instead.
	 */
	private String getDownloadTempDirName() {
		try {
			return filesystem.getDownloadTempDir().getName();
		} catch (IOException e) {
			return "downloadTmp";
		}
	}

	@Override
	public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType) {
		return PssLog.createServiceResource(name, logType);
	}

	@Override
	public ServiceResource createServiceResource(String label, File file) throws IOException {
		return filesystem.createServiceFileResource(label, file);
	}

	private ServiceResource.ServiceFileResource findFileResource(ServiceResource serviceResource, boolean mustExist)
			throws ServiceResource.UnknownServiceResource {
		ServiceResource.ServiceFileResource found;
		try {
			found = filesystem.findServiceFileResource(serviceResource.getSignature(), serviceResource.getName(), mustExist);
		} catch (NullPointerException e) {
			// A NullPointerException from the lookup counts as not found.
			found = null;
		}
		if (found == null)
			throw new ServiceResource.UnknownServiceResource(serviceResource);
		return found;
	}

	@Override
	public File getServiceResourceFile(ServiceResource serviceResource)
			throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource {
		// Only FILE resources have a file.
		if (serviceResource.getType() != ServiceResource.ServiceResourceType.FILE)
			throw new ServiceResource.UnsupportedServiceResource(serviceResource);
		return findFileResource(serviceResource, true).getFile();
	}

	@Override
	public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource serviceResource, int offset, int numBytes) {
		// Failures come back as fail chunks rather than exceptions.
		switch (serviceResource.getType()) {
		case FILE:
			try {
				return filesystem.getServiceResourceChunk(findFileResource(serviceResource, true), offset, numBytes);
			} catch (ServiceResource.UnknownServiceResource e) {
				return ServiceResource.ServiceResourceChunk.makeFail("No such service resource: %s", serviceResource.getSignature());
			}
		case LOG:
			ServiceResource log = PssLog.findServiceLogResource(serviceResource.getSignature());
			if (!(log instanceof ServiceResource.ServiceLogResource))
				return ServiceResource.ServiceResourceChunk.makeFail("No such service resource: %s", serviceResource.getSignature());
			// A log chunk is read by size only; the offset is not passed on.
			return PssLog.getServiceLogChunk((ServiceResource.ServiceLogResource) log, numBytes);
		default:
			return ServiceResource.ServiceResourceChunk.makeFail("Unsupported service resource: %s", serviceResource.getSignature());
		}
	}

	@Override
	public void appendServiceResourceChunk(ServiceResource sr, ServiceResource.ServiceResourceChunk data)
			throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException {
		if (sr.getType() != ServiceResource.ServiceResourceType.FILE)
			throw new ServiceResource.UnsupportedServiceResource(sr);
		// Unlike reads, the lookup is made with mustExist false.
		filesystem.appendServiceResourceChunk(findFileResource(sr, false), data);
	}

	@Override
	public void deleteServiceResource(ServiceResource serviceResource, boolean deleteFile) throws ServiceResource.UnsupportedServiceResource {
		// An unknown FILE resource is only warned about, an unknown LOG one is ignored, and any
		// other type throws.
		switch (serviceResource.getType()) {
		case FILE:
			try {
				filesystem.deleteServiceResource(findFileResource(serviceResource, false), deleteFile);
			} catch (ServiceResource.UnknownServiceResource e) {
				LOG.warn("No service resource %s to delete", serviceResource);
			}
			break;
		case LOG:
			ServiceResource log = PssLog.findServiceLogResource(serviceResource.getSignature());
			if (log instanceof ServiceResource.ServiceLogResource)
				PssLog.deleteServiceResource((ServiceResource.ServiceLogResource) log);
			break;
		default:
			throw new ServiceResource.UnsupportedServiceResource(serviceResource);
		}
	}

	/**
	 * Dumps the database (PostgreSQL's custom format, with pg_dump of the server's PostgreSQL) to
	 * the file.
	 */
	@Override
	public boolean exportDatabase(File outFile) {
		// Only PostgreSQL can be dumped this way; any other type returns false.
		if (initSettings.getDbType() != DatabaseType.POSTGRES) {
			LOG.error("Database export is only available for PostgreSQL");
			return false;
		}
		try {
			// The bin directory from settings wins; otherwise that of the bundled current
			// PostgreSQL is used.
			String binDir = StringUtil.isEmpty(initSettings.getDbPgBinDir())
					? OsUtil.getPgBinDir(PssPostgresDatabaseServer.PgVersion.CURRENT) : initSettings.getDbPgBinDir();
			// pg_dump's -Fc gives the custom archive format; host, port, user, output file and
			// database name follow.
			ProcessBuilder pb = new ProcessBuilder(new File(binDir, "pg_dump").getPath(), "-Fc", "-h", initSettings.getDbHost(),
					"-p", initSettings.getDbPort(), "-U", PssPostgresDatabaseServer.DB_USER, "-f", outFile.getAbsolutePath(),
					PssPostgresDatabaseServer.DB_NAME);
			// The password goes in PGPASSWORD, which pg_dump reads from the environment, rather
			// than on the command line.
			pb.environment().put("PGPASSWORD", PasswordFileHelper.getPassword(initSettings));
			// Merging stderr into stdout means one read drains both, so the process cannot stall
			// on a full error pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			// Read to the end before waitFor, so the output is all in hand when the status is
			// checked.
			String output = IoUtil.readUtf8InputStream(process.getInputStream());
			int status = process.waitFor();
			if (status != 0) {
				LOG.error("pg_dump failed with status %s: %s", status, output);
				return false;
			}
			// Success needs exit status 0 and an output file that exists.
			return outFile.isFile();
		} catch (IOException e) {
			LOG.error(e, "Error exporting the database to %s", outFile);
			return false;
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the export reported as failed.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public ServiceResource exportDatabase(boolean didUpgrade) throws IOException {
		ServiceResource.ServiceFileResource resource = filesystem.createServiceFileResource("database-export.dump", null);
		// A failed export deletes its resource and the file, then throws.
		if (!exportDatabase(resource.getFile())) {
			filesystem.deleteServiceResource(resource, true);
			throw new IOException("The database could not be exported");
		}
		return resource;
	}

	// ==== reserving file space

	/**
	 * The reservation methods below keep file_space_allocation in step with the objects stored in
	 * the file spaces: space is reserved when an object is placed, adjusted when its size is known
	 * and released when it goes, all in one transaction with the object's own update.
	 */
	@Override
	public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long fileSize, Date dateFromDevice)
			throws FilesystemFull, FileStoreUnavailableException, FileDeletedException {
		// No target space is passed to the shared reservation routine.
		return reserveDeviceFileSpace(deviceFile, fileSize, null);
	}

	@Override
	public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long size, Date captureDate, FileSpace newTargetSpace)
			throws FileStoreUnavailableException, FilesystemFull {
		// A deleted file is reported to this caller as a NOT_FOUND file store error.
		try {
			return reserveDeviceFileSpace(deviceFile, size, newTargetSpace);
		} catch (FileDeletedException e) {
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.NOT_FOUND, "File " + deviceFile.getName() + " has been deleted");
		}
	}

	private DeviceFile reserveDeviceFileSpace(DeviceFile deviceFile, long size, FileSpace targetSpace)
			throws FilesystemFull, FileStoreUnavailableException, FileDeletedException {
		// Fails fast while frozen, before opening a context.
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getContext()) {
			// A record not yet in the database is persisted here and reserved in the same
			// transaction.
			DeviceFile stored = deviceFile.getId() == null ? null : ctxt.db.fileSpaces.getEntity(deviceFile);
			if (stored == null) {
				ctxt.getSession(true).persist(deviceFile);
				stored = deviceFile;
			}
			// Throwing inside the context leaves the transaction uncommitted.
			if (stored.getDeletionTimeStamp() != null)
				throw new FileDeletedException();
			if (stored.getFileSpace() != null && stored.getSize() != null) {
				// A reservation not finalized or released is replaced by the new one.
				reservationHelper.doUnreserveSpace(ctxt, stored, true);
			}
			try {
				// Whether the real free space is also checked comes from the advanced settings.
				reservationHelper.doReserveSpace(ctxt, stored, size, initSettings.shouldCheckFilesystemSpaceAvailable(), targetSpace);
			} catch (FilesystemFull e) {
				// A full file space asks for an early purge before rethrowing, so space can be
				// freed for a later retry.
				requestEarlyPurge();
				throw e;
			}
			ctxt.commit();
			// The caller's copy is updated only after the commit, so it matches what is stored.
			deviceFile.setFileSpaceAllocation(stored.getFileSpace(), stored.getSize());
			return stored;
		}
	}

	@Override
	public void increaseSpaceForDeviceFile(DeviceFile deviceFile, long sizeBytes) throws FilesystemFull, FileDeletedException {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Missing, deleted and already-downloaded files are all reported as deleted.
			DeviceFile stored = ctxt.db.fileSpaces.getEntity(deviceFile);
			if (stored == null || stored.getDeletionTimeStamp() != null || stored.hasCompletedDownload())
				throw new FileDeletedException();
			FileSpace fs = stored.getFileSpace();
			long current = stored.safeGetSize();
			// sizeBytes is the new total, not an increment. A refused increase, or a file with no
			// space, counts as full and asks for an early purge.
			if (fs == null || !ctxt.db.fileSpaces.increaseFilespaceReservation(fs, current, sizeBytes)) {
				requestEarlyPurge();
				throw new FilesystemFull(stored.getFileSpaceCategory(), sizeBytes);
			}
			// Example: reserved 10 MB, asked 15 MB; once the increase succeeds, the record and the
			// caller's copy both show 15 MB.
			stored.setFileSpaceAllocation(fs, sizeBytes);
			ctxt.commit();
			deviceFile.setFileSpaceAllocation(fs, sizeBytes);
		}
	}

	@Override
	public DeviceFile unreserveDeviceFileSpace(DeviceFile deviceFile) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// A file not stored is returned unchanged.
			DeviceFile stored = ctxt.db.fileSpaces.getEntity(deviceFile);
			if (stored == null)
				return deviceFile;
			reservationHelper.doUnreserveSpace(ctxt, stored, true);
			ctxt.commit();
			deviceFile.setFileSpaceAllocation(null, null);
			return stored;
		}
	}

	@Override
	public ExportJob reserveSpaceForExportJob(ExportJob exportJob, long sizeBytes) throws FilesystemFull, FileStoreUnavailableException {
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getContext()) {
			// An earlier reservation is released before the new one, so the size is replaced
			// rather than added.
			ExportJob stored = ctxt.db.exportJobs.get(exportJob);
			if (stored.getFileSpace() != null && stored.getSize() != null)
				reservationHelper.doUnreserveSpace(ctxt, stored, true);
			reservationHelper.doReserveSpace(ctxt, stored, sizeBytes, true, null);
			ctxt.commit();
			exportJob.setFileSpaceAllocation(stored.getFileSpace(), stored.getSize());
			return stored;
		}
	}

	@Override
	public void finalizeExportJobSpace(ExportJob exportJob, long newSpace) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ExportJob stored = ctxt.db.exportJobs.get(exportJob);
			// Only a job that already has a space is resized; the commit runs either way.
			if (stored != null && stored.getFileSpace() != null) {
				reservationHelper.doUpdateFileSpaceObjectSize(ctxt, stored, newSpace);
				exportJob.setFileSpaceAllocation(stored.getFileSpace(), newSpace);
			}
			ctxt.commit();
		}
	}

	@Override
	public void unreserveExportJobFileSpace(ExportJob job) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ExportJob stored = ctxt.db.exportJobs.get(job);
			if (stored != null)
				reservationHelper.doUnreserveSpace(ctxt, stored, true);
			ctxt.commit();
			job.setFileSpaceAllocation(null, null);
		}
	}

	@Override
	public boolean isSpaceAvailableForAttachment(AttachedFile attachedFile, long sizeBytes) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// Only asks; no reservation is made.
			return ctxt.db.fileSpaces.isSpaceAvailable(attachedFile.getFileSpaceCategory(), sizeBytes);
		}
	}

	@Override
	public AttachedFile reserveSpaceForAttachment(AttachedFile attachedFile, long sizeBytes) throws FilesystemFull, FileStoreUnavailableException {
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getContext()) {
			// An unsaved attachment is saved first, so the reservation has a record to belong to.
			AttachedFile stored = attachedFile.isTransient() ? null : ctxt.db.attachedFiles.get(attachedFile);
			if (stored == null) {
				ctxt.db.attachedFiles.save(attachedFile);
				stored = attachedFile;
			}
			reservationHelper.doReserveSpace(ctxt, stored, sizeBytes, true, null);
			ctxt.commit();
			attachedFile.setFileSpaceAllocation(stored.getFileSpace(), stored.getSize());
			return stored;
		}
	}

	@Override
	public void unreserveSpaceForAttachment(AttachedFile attachedFile) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// The uploaded flag is cleared along with the reservation.
			AttachedFile stored = attachedFile.isTransient() ? null : ctxt.db.attachedFiles.get(attachedFile);
			if (stored != null) {
				reservationHelper.doUnreserveSpace(ctxt, stored, true);
				stored.setUploaded(false);
			}
			ctxt.commit();
			attachedFile.setFileSpaceAllocation(null, null);
		}
	}

	@Override
	public void attachmentUploaded(AttachedFile attachedFile) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// The caller's flag is set even when the attachment is not stored.
			AttachedFile stored = ctxt.db.attachedFiles.get(attachedFile);
			if (stored != null)
				stored.setUploaded(true);
			ctxt.commit();
		}
		attachedFile.setUploaded(true);
	}

	@Override
	public MovingFileSpaceObject reserveSpaceForMovingFile(MovingFileSpaceObject movingObject, long fileSize,
			FileSpace oldFileSpace, FileSpace newFileSpace)
			throws FilesystemFull, FileStoreUnavailableException, MovingObjectAllocatedInOwnFilespaceException {
		checkNotFrozen();
		// Moving into the same space is refused before any database work.
		if (newFileSpace != null && oldFileSpace != null && ObjectUtil.areEqual(newFileSpace.getId(), oldFileSpace.getId()))
			throw new MovingObjectAllocatedInOwnFilespaceException("Cannot move an object into the file space it is in: " + newFileSpace.getName());
		try (PssHibernateThreadContext ctxt = getContext()) {
			// As for attachments, an unsaved moving record is saved first.
			MovingFileSpaceObject stored = movingObject.isTransient() ? null : ctxt.db.movingFileSpaceObjects.get(movingObject);
			if (stored == null) {
				ctxt.db.movingFileSpaceObjects.save(movingObject);
				stored = movingObject;
			}
			// Reserved in the given new space, or in one chosen by the helper when none is given.
			reservationHelper.doReserveSpace(ctxt, stored, fileSize, true, newFileSpace);
			if (oldFileSpace != null && ObjectUtil.areEqual(stored.getFileSpace().getId(), oldFileSpace.getId())) {
				// Only the space being left had room; the move cannot go ahead.
				reservationHelper.doUnreserveSpace(ctxt, stored, true);
				// The commit keeps the saved moving record, now without a reservation, before the
				// throw.
				ctxt.commit();
				throw new MovingObjectAllocatedInOwnFilespaceException("No other " + stored.getFileSpaceCategory() + " file space has room");
			}
			ctxt.commit();
			return stored;
		}
	}

	@Override
	public void swapAllocations(FileSpaceObject fileSpaceObject, MovingFileSpaceObject target, Long revisedSize) {
		FileSpace newSpace;
		Long newSize;
		try (PssHibernateThreadContext ctxt = getContext()) {
			FileSpaceObject source = ctxt.db.fileSpaces.getEntity(fileSpaceObject);
			MovingFileSpaceObject moving = ctxt.db.movingFileSpaceObjects.get(target);
			FileSpace oldSpace = source.getFileSpace();
			Long oldSize = source.getSize();
			newSpace = moving.getFileSpace();
			newSize = moving.getSize();
			// Example: the destination holds 100 MB and revisedSize is 80 MB, so the reservation
			// moves from the space consumed by 100 MB to that of 80 MB, and 80 MB becomes the
			// object's size.
			if (revisedSize != null && newSpace != null && !revisedSize.equals(newSize)) {
				ctxt.db.fileSpaces.updateReservationUnchecked(newSpace.getId(),
						newSpace.getSpaceConsumedByFile(newSize == null ? 0 : newSize), newSpace.getSpaceConsumedByFile(revisedSize));
				newSize = revisedSize;
			}
			// The object now lives in the destination; the moving record takes over the source's
			// old reservation, which is released when it is deleted.
			source.setFileSpaceAllocation(newSpace, newSize);
			// The moving record keeps the source's old space and size.
			moving.setFileSpaceAllocation(oldSpace, oldSize);
			ctxt.commit();
		}
		// The caller's copy gets the destination allocation after the commit.
		fileSpaceObject.setFileSpaceAllocation(newSpace, newSize);
	}

	@Override
	public void unreserveAndDeleteMovingFileSpaceObject(MovingFileSpaceObject movingObject) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Released and deleted in one transaction; a missing record changes nothing.
			MovingFileSpaceObject stored = ctxt.db.movingFileSpaceObjects.get(movingObject);
			if (stored != null) {
				reservationHelper.doUnreserveSpace(ctxt, stored, true);
				ctxt.db.movingFileSpaceObjects.delete(stored);
			}
			ctxt.commit();
		}
	}

	@Override
	public ImportTemp reserveSpaceForImportTemp(ImportTemp importTemp, long totalSize) throws FilesystemFull, FileStoreUnavailableException {
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getContext()) {
			// The space is chosen from the category and reserved in one call; the last flag is
			// false when the licence reports an object storage breach.
			FileSpaceDao.FilespaceReservationResult result = ctxt.db.fileSpaces.selectFileSpaceAndReserveSpace(
					importTemp.getFileSpaceCategory(), totalSize, true, !licenceLogic.getObjectStorageSpaceBreach());
			if (!result.successful())
				throw new FilesystemFull(importTemp.getFileSpaceCategory(), totalSize);
			importTemp.setFileSpaceAllocation(fileStorageLogic.getFileSpaceFromId(result.getFilespaceId()), totalSize);
			// The folder is made inside the transaction, so an I/O failure leaves the reservation
			// uncommitted.
			Files.createDirectories(importTemp.getTempPath());
			ctxt.commit();
			return importTemp;
		} catch (IOException e) {
			// Surfaces as a BROKEN file store error.
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "Cannot create the import folder: " + e.getMessage(), e);
		}
	}

	@Override
	public ImportTemp unreserveImportTempFileSpace(ImportTemp importTemp) {
		FileSpace fs = importTemp.getFileSpace();
		Long size = importTemp.getSize();
		// Nothing allocated means nothing to release.
		if (fs == null)
			return importTemp;
		try {
			// The folder is deleted first; a runtime failure is logged and the release still goes
			// ahead.
			Path dir = importTemp.getTempPath();
			if (Files.isDirectory(dir))
				IoUtil.deleteDir(dir.toFile());
		} catch (RuntimeException e) {
			LOG.error(e, "Cannot delete the import folder of %s", importTemp.getSignature());
		}
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Released from the space consumed by the recorded size down to 0; a null size skips
			// the update.
			if (size != null)
				ctxt.db.fileSpaces.updateReservationUnchecked(fs.getId(), fs.getSpaceConsumedByFile(size), 0);
			ctxt.commit();
		}
		// The caller's object ends with no allocation.
		importTemp.setFileSpaceAllocation(null, null);
		return importTemp;
	}

	// ==== device files

	@Override
	public DeviceAuxFile saveOrGetDeviceAuxFileForFileName(Device device, String filename, Date captureDate) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			DeviceAuxFile auxFile = ctxt.db.deviceAuxFiles.find(device, filename);
			// A record marked deleted is replaced by a new one rather than reused.
			if (auxFile == null || auxFile.getDeletionTimeStamp() != null) {
				auxFile = new DeviceAuxFile(device, filename, captureDate);
				ctxt.db.deviceAuxFiles.save(auxFile);
			}
			ctxt.commit();
			return auxFile;
		}
	}

	@Override
	public DeviceAuxFile updateDeviceAuxFileAfterDownload(DeviceAuxFile auxFile, long size) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			DeviceAuxFile stored = ctxt.db.deviceAuxFiles.get(auxFile);
			// The final size, download time and completeness are set in one transaction.
			reservationHelper.doUpdateFileSpaceObjectSize(ctxt, stored, size);
			stored.setDownloadTimeStamp(DateUtil.getNow());
			stored.setFileSpaceObjectComplete();
			ctxt.commit();
			return stored;
		}
	}

	@Override
	public VideoFile downloadCompleted(DownloadImpl download) {
		VideoFile videoFile = download.getMediaFile();
		// A file without an id cannot be looked up.
		if (videoFile == null || videoFile.getId() == null)
			return null;
		VideoFile stored;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			stored = ctxt.db.videoFiles.get(videoFile);
		}
		// Only a stored, undeleted and fully downloaded file fires the event; otherwise null is
		// returned.
		if (stored == null || stored.getDeletionTimeStamp() != null || !stored.hasCompletedDownload())
			return null;
		listeners.fireVideoDownloadCompleted(stored);
		return stored;
	}

	@Override
	public boolean hasLiveDownloads() {
		// False before the download manager exists.
		return downloadManager != null && downloadManager.hasLiveDownloads();
	}

	@Override
	public void updateAssetAfterImport(DeviceFile assetFile, long assetSize) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			DeviceFile stored = ctxt.db.fileSpaces.getEntity(assetFile);
			// Only a stored file with a space is resized; the caller's copy is updated after the
			// commit.
			if (stored != null && stored.getFileSpace() != null)
				reservationHelper.doUpdateFileSpaceObjectSize(ctxt, stored, assetSize);
			ctxt.commit();
			if (stored != null)
				assetFile.setFileSpaceAllocation(stored.getFileSpace(), stored.getSize());
		}
	}

	/**
	 * Deletes each file: its content is removed from its file space (unless it is only to be
	 * forgotten, e.g. a referenced import whose data lives elsewhere), its space is released and
	 * its record is marked deleted.
	 *
	 * @param forgetOnly keep the file's data where it is and only drop it from the database
	 */
	@Override
	public List<FileDeletionFailure> deleteDeviceFiles(Collection<? extends DeviceFile> files, AuditSession auditSession,
			boolean forgetOnly) {
		// Each file is deleted on its own, and its failure is collected without stopping the rest.
		List<FileDeletionFailure> failures = new ArrayList<>();
		// With no session, the deletion is audited as the system.
		AuditSession session = auditSession == null ? AuditSession.SYSTEM : auditSession;
		for (DeviceFile file : files) {
			try {
				deleteDeviceFile(file, session, forgetOnly);
			} catch (FileStoreLockException e) {
				// A lock failure means the file is in use.
				failures.add(new FileDeletionFailure(file, "The file is in use: " + e.getMessage()));
			} catch (Throwable t) {
				// Anything else is logged in full and recorded with its message, which may be
				// null.
				LOG.error(t, "Error deleting %s", file);
				failures.add(new FileDeletionFailure(file, String.valueOf(t.getMessage())));
			}
		}
		return failures;
	}

	private void deleteDeviceFile(DeviceFile file, AuditSession auditSession, boolean forgetOnly) throws FileStoreLockException {
		DeviceFile stored;
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Files with no id, not stored or already deleted are skipped, so deleting twice is
			// harmless.
			stored = file.getId() == null ? null : ctxt.db.fileSpaces.getEntity(file);
			if (stored == null || stored.getDeletionTimeStamp() != null) {
				ctxt.commit();
				return;
			}
			// Content is deleted only when not forgetting and the file has a space; the node is
			// locked (flag true) while its deletion is queued.
			if (!forgetOnly && stored.getFileSpace() != null) {
				try (LockedFileStoreNode node = stored.isStoredAsDirectory()
						? fileStorageLogic.getLockedStoreDir(stored, true) : fileStorageLogic.getLockedStoreFile(stored, true)) {
					node.deleteEventually();
				} catch (FileStoreLockException e) {
					throw e;
				} catch (Exception e) {
					// Other failures are wrapped, so callers deal with a single failure kind.
					throw new FileStoreLockException(e.getMessage());
				}
			}
			// The reason name, when recorded, is used to choose the audit template below.
			DeviceFileDeletionInfo deletionInfo = stored.getDeletionInfo();
			String reason = deletionInfo == null || deletionInfo.getReason() == null ? null : deletionInfo.getReason().name();
			// Space is released before the deletion time is set, in the same transaction.
			reservationHelper.doUnreserveSpace(ctxt, stored, true);
			stored.setDeletionTimeStamp(DateUtil.getNow());
			// Example: a video deleted with reason R logs the reason template with R and its path;
			// without a reason, the plain template gets only the path.
			if (stored instanceof VideoFile) {
				auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedVideo((VideoFile) stored),
						reason == null ? AuditTemplateType.FOOTAGE_DELETE_VIDEO_FILE : AuditTemplateType.FOOTAGE_DELETE_VIDEO_FILE_REASON,
						reason == null ? new Object[] { stored.getPath() } : new Object[] { reason, stored.getPath() });
			} else {
				auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withSafeAffectedDevice(stored.getDevice()),
						reason == null ? AuditTemplateType.FOOTAGE_DELETE_DEVICE : AuditTemplateType.FOOTAGE_DELETE_DEVICE_REASON,
						reason == null ? new Object[] { stored.getPath() } : new Object[] { reason, stored.getPath() });
			}
			ctxt.commit();
		}
		// The caller's copy gets the deletion time after the commit; listeners hear of videos
		// only.
		file.setDeletionTimeStamp(stored.getDeletionTimeStamp());
		if (stored instanceof VideoFile) {
			listeners.fireVideoFileDeleted((VideoFile) stored);
		}
	}

	// ==== purges and the deletion policy

	@Override
	public void requestEarlyPurge() {
		// Ignored before the deletion thread exists and while early purges are suspended.
		if (deletionThread != null && !earlyPurgeSuspended)
			deletionThread.requestEarlyPurge();
	}

	@Override
	public void suspendEarlyPurge() {
		// Only stops new requests; a purge already asked for is not affected.
		earlyPurgeSuspended = true;
	}

	@Override
	public void unsuspendEarlyPurge() {
		earlyPurgeSuspended = false;
	}

	@Override
	public void purgeDeletionThread() throws InterruptedException {
		deletionThread.purgeAndWait();
	}

	@Override
	public void addAttachedFilePurgeTask() {
		// Ignored before the deletion thread exists.
		if (deletionThread != null)
			deletionThread.addBackgroundTask(new BackgroundAttachedFilesPurger(this));
	}

	/**
	 * Applies the deletion policy: media whose scheduled deletion time has passed, aux files and
	 * originals of deleted videos, incidents past their retention, expired exports and reports,
	 * old audit and charge log entries, and expired site exports. Each kind goes in batches, each
	 * batch in its own transaction; a failure is reported as a warning and the rest still runs.
	 */
	@Override
	public void applyDeletionPolicy(AuditSession auditSession) {
		// Only the database core applies the policy; before the grid exists, it is applied.
		if (gridLogic != null && !gridLogic.isDbCore())
			return;
		DeletionPolicy policy = settings.getDeletionPolicy();
		// One "now" is used for every step of this run.
		Date now = DateUtil.getNow();
		// Ids that failed are collected so the loops below do not fetch them again.
		Set<Long> failedIds = new HashSet<>();
		// Old failure warnings are cleared first, so only this run's failures show.
		clearWarnings(DeletionThreadFailWarning.class);

		// Media past its scheduled deletion time.
		runDeletionStep("video files", () -> {
			// Each batch is queried again after the previous one has been deleted. Failed ids are
			// passed to the query to leave out, and the loop ends when a query returns nothing or
			// shutdown begins.
			while (!shuttingDown) {
				List<VideoFile> videos;
				try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
					videos = ctxt.db.videoFiles.findVideoFilesWithDeletionInfo(null, DELETION_BATCH_SIZE, policy, now, failedIds);
				}
				if (videos.isEmpty())
					break;
				// Deleted files leave the query by their deletion time; failed ones are added to
				// the exclusions.
				for (FileDeletionFailure failure : deleteDeviceFiles(videos, auditSession, false))
					failedIds.add(failure.file.getId());
			}
		});
		runDeletionStep("device aux files", () -> {
			// Each kind keeps its own set of failures.
			Set<Long> failedAux = new HashSet<>();
			while (!shuttingDown) {
				List<DeviceAuxFile> auxFiles;
				try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
					auxFiles = ctxt.db.deviceAuxFiles.findFilesWithDeletionInfo(DELETION_BATCH_SIZE, policy, null, null, now, failedAux);
				}
				if (auxFiles.isEmpty())
					break;
				for (FileDeletionFailure failure : deleteDeviceFiles(auxFiles, auditSession, false))
					failedAux.add(failure.file.getId());
			}
		});
		runDeletionStep("original files", () -> {
			Set<Long> failedOriginals = new HashSet<>();
			while (!shuttingDown) {
				List<OriginalFile> originals;
				try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
					originals = ctxt.db.originalFiles.findOriginalFilesWithDeletedVideoFile(DELETION_BATCH_SIZE, failedOriginals);
				}
				if (originals.isEmpty())
					break;
				for (FileDeletionFailure failure : deleteDeviceFiles(originals, auditSession, false))
					failedOriginals.add(failure.file.getId());
			}
		});
		runDeletionStep("incidents", () -> {
			// Incidents apply their own policy; a returned warning is shown.
			DeletionThreadFailWarning warning = incidentLogic.applyIncidentDeletionPolicy(policy, auditSession);
			if (warning != null)
				addWarning(warning);
		});
		runDeletionStep("attachments", () -> {
			DeletionThreadFailWarning warning = cleanupUnusedAttachments(policy, auditSession);
			if (warning != null)
				addWarning(warning);
		});
		// Exports are deleted only when auto-delete is on.
		if (policy.getAutoDeleteExports()) {
			runDeletionStep("exports", () -> {
				// Example: keeping exports 7 days deletes those completed more than 604 800 s
				// before now.
				Instant completedBefore = now.toInstant().minusSeconds(policy.getKeepExportsForSecs());
				while (!shuttingDown) {
					List<ExportJob> jobs;
					try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
						jobs = ctxt.db.exportJobs.findReadyForDeletion(completedBefore, DELETION_BATCH_SIZE);
					}
					// Failed jobs are also filtered out in memory, since the query is not given
					// them.
					jobs.removeIf(job -> failedIds.contains(job.getId()));
					if (jobs.isEmpty())
						break;
					for (ExportJob job : jobs) {
						try {
							exportLogic.deleteExportJob(job, auditSession);
						} catch (Exception e) {
							LOG.error(e, "Error deleting export %s", job);
							failedIds.add(job.getId());
						}
					}
				}
			});
		}
		runDeletionStep("reports", () -> {
			// A minimum age of 0 or less turns report purging off.
			int minAgeDays = settings.getReportsAutoDeleteMinAge();
			if (minAgeDays <= 0)
				return;
			while (!shuttingDown) {
				ReportJob job;
				try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
					job = ctxt.db.reportJobs.getAutopurgeCandidate(minAgeDays);
				}
				// One candidate at a time; the loop stops when none is left or a delete removes
				// nothing, so a failing job cannot loop.
				if (job == null || reportLogic.deleteReportJobs(Collections.singletonList(job), auditSession) == 0)
					break;
			}
		});
		if (policy.getAutoDeleteAuditLogs()) {
			runDeletionStep("audit log", () -> {
				long keepSecs = policy.getKeepAuditLogsForSecs();
				if (policy.getAutoAnnualDeleteAuditLogs())
					keepSecs = Math.max(keepSecs, TimeUnit.DAYS.toSeconds(366L * policy.getKeepAuditLogsForAtLeastYears()));
				// Example: keep 30 days with annual deletion and 2 years gives max(2 592 000, 63
				// 244 800) s, that is 732 days of 366 × 2.
				Date expired = new Date(now.getTime() - TimeUnit.SECONDS.toMillis(keepSecs));
				try (PssHibernateThreadContext ctxt = getContext()) {
					int deleted = ctxt.db.auditEntries.cleanupExpiredEntries(expired);
					ctxt.commit();
					LOG.info("Deleted %s audit log entries older than %s", deleted, expired);
				}
			});
		}
		runDeletionStep("site exports", () -> {
			// Expired site exports, NVR file rows of deleted videos and old aux records go in one
			// transaction.
			try (PssHibernateThreadContext ctxt = getContext()) {
				ctxt.db.vdsSiteExports.cleanupExpiredExports();
				ctxt.db.videoEdgeNvrFiles.deleteWhereVideoIsDeleted();
				ctxt.db.deviceAuxFiles.purgeOldRecords();
				ctxt.commit();
			}
		});
		// The temporary folder purge runs last.
		runDeletionStep("temporary folders", this::purgeAppTempDir);
	}

	private void clearWarnings(Class<? extends Warning> type) {
		// Clears every current warning of the type.
		getWarnings(type).forEach(this::clearWarning);
	}

	private void runDeletionStep(String what, Runnable step) {
		// Skipped once shutdown has begun.
		if (shuttingDown)
			return;
		try {
			step.run();
		} catch (ShutDownInProgress e) {
			// Shutdown stops the whole policy; any other failure becomes a warning and the next
			// step still runs.
			throw e;
		} catch (Throwable t) {
			LOG.error(t, "Error applying the deletion policy to %s", what);
			addWarning(new DeletionThreadFailWarning(t, this, null));
		}
	}

	/**
	 * Deletes the attachments that belong to incidents deleted (or removed from them) longer ago
	 * than the policy keeps them, and those of deleted device images.
	 */
	@Override
	public DeletionThreadFailWarning cleanupUnusedAttachments(DeletionPolicy deletionPolicy, AuditSession auditSession) {
		// Failed ids are passed to the queries to leave out and also filtered below.
		List<Long> failed = new ArrayList<>();
		try {
			while (!shuttingDown) {
				List<AttachedFile> files;
				try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
					// Each batch merges the two queries.
					files = new ArrayList<>(ctxt.db.attachedFiles.findFilesAttachedToOldDeletedIncidents(DELETION_BATCH_SIZE, deletionPolicy, DateUtil.getNow(), failed));
					files.addAll(ctxt.db.attachedFiles.findFilesAttachedToDeletedDeviceImages(DELETION_BATCH_SIZE, deletionPolicy, DateUtil.getNow(), failed));
				}
				// Failed files are dropped again in memory before the empty check.
				files.removeIf(f -> failed.contains(f.getId()));
				if (files.isEmpty())
					return null;
				for (AttachedFile file : files) {
					try (LockedFileStoreFile stored = fileStorageLogic.getLockedStoreFile(file, true)) {
						stored.deleteEventually();
						// Space is released in its own transaction after the deletion has been
						// queued.
						unreserveSpaceForAttachment(file);
					} catch (Exception e) {
						LOG.error(e, "Cannot delete attachment %s", file);
						// A failing attachment is noted and skipped on later batches.
						failed.add(file.getId());
					}
				}
			}
			return null;
		} catch (Throwable t) {
			LOG.error(t, "Error cleaning up attachments");
			return new DeletionThreadFailWarning(t, this, UiBundle.Key.DeletionThreadFailWarningAttachmentUnexpectedDescription.noArgs());
		}
	}

	// ==== recovery of an old file space layout (FileSystemUpgrader)

	@Override
	public DeviceFile recoverDeviceFile(FileSpace fileSpace, Device device, String fileName, Date fsDate, long fsSize) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// A video file is looked for first, then an aux file of that name.
			DeviceFile file = ctxt.db.videoFiles.find(device, fileName, true, false);
			if (file == null)
				file = ctxt.db.deviceAuxFiles.find(device, fileName);
			// Unknown or deleted files are not recovered.
			if (file == null || file.getDeletionTimeStamp() != null) {
				ctxt.commit();
				return null;
			}
			recoverAllocation(ctxt, file, fileSpace, fsSize);
			ctxt.commit();
			return file;
		}
	}

	@Override
	public BackupFile recoverBackupFile(FileSpace fileSpace, String name, Date captureDate, long fileSize) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Completed backups are scanned by name, and the first match is used.
			for (BackupFile backup : ctxt.db.backupFiles.getCompletedBackups()) {
				if (StringUtil.areEqual(backup.getName(), name)) {
					recoverAllocation(ctxt, backup, fileSpace, fileSize);
					ctxt.commit();
					return backup;
				}
			}
			ctxt.commit();
			return null;
		}
	}

	@Override
	public void recoverExportDir(FileSpace fileSpace, ExportJob exportJob, Long size) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ExportJob stored = ctxt.db.exportJobs.get(exportJob);
			// A null size records that the job has no space.
			if (stored != null)
				recoverAllocation(ctxt, stored, size == null ? null : fileSpace, size == null ? 0 : size);
			ctxt.commit();
		}
	}

	@Override
	public void recoverReportDir(FileSpace fileSpace, ReportJob reportJob, Long size) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ReportJob stored = ctxt.db.reportJobs.get(reportJob);
			if (stored != null)
				recoverAllocation(ctxt, stored, size == null ? null : fileSpace, size == null ? 0 : size);
			ctxt.commit();
		}
	}

	/**
	 * Points the object at the file found for it; a null file space records that it has none.
	 * The allocation table is rebuilt from these records when the file spaces start.
	 */
	private void recoverAllocation(PssHibernateThreadContext ctxt, FileSpaceObject object, FileSpace fileSpace, long size) {
		// The space is reattached as this context's entity; a null space also clears the size.
		object.setFileSpaceAllocation(fileSpace == null ? null : ctxt.db.fileSpaces.getEntity(fileSpace), fileSpace == null ? null : size);
	}

	// ==== first-run setup

	@Override
	public InitialSetupMode getInitialSetupRequired() {
		// A standby node of a grid core waits for the active node and is set up by it
		if (gridLogic != null && gridLogic.isStandbyMode() && !gridLogic.isActiveNode())
			return InitialSetupMode.NOT_PRIMARY_SERVER;
		// Otherwise the value set at startup.
		return initialSetupRequired;
	}

	/**
	 * First-run setup: the file spaces of every category (under storageLocation when given, sized
	 * and encrypted as asked), the administrator, the web server's secure protocol, then the
	 * installation is marked as set up.
	 */
	@Override
	public synchronized void completeInitialSetup(String adminUsername, String adminPassword, boolean encryptFileSpaces,
			String storageLocation, Map<Filesystem.FileSpaceCategory, Long> sizes, boolean useSsl, VdsCertificate vdsCertificate,
			SecureProtocolPolicy secureProtocolPolicy) throws InitFileSpaceError {
		// Allowed once. The method is synchronized, so two setup requests cannot both pass this
		// check.
		if (initialSetupRequired == null)
			throw new IllegalStateException("Initial setup has already been completed");
		LOG.info("Completing initial setup for administrator %s, storage %s", adminUsername, storageLocation);
		// Every category is created now, under storageLocation when given, and sized and encrypted
		// as asked.
		fileStorageLogic.initialiseFileSpaceSettings(Filesystem.FileSpaceCategory.ALL, encryptFileSpaces, storageLocation, sizes);
		fileStorageLogic.initialiseFileSpaces(settings.getFileSpaces());
		// The same check as at startup, with false.
		fileStorageLogic.checkAllFileSpaces(false);
		try {
			userAndGroupLogic.createAdminUser(AuditSession.SYSTEM, adminUsername, adminPassword);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked failures from creating the admin become IllegalArgumentException.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// With SSL, every listen address serving the web function is switched over.
		if (useSsl) {
			try (SettingsController.SettingsUpdateLock lock = settings.lockForUpdate()) {
				Settings newSettings = lock.getNew();
				// The config is cloned and applied through updateVdsServerSettings, not edited in
				// place.
				WebServerConfig config = newSettings.getWebServerConfig().clone();
				for (ListenAddressConfig listen : config.listenAddresses) {
					if (listen.functions.contains(WebServerConfig.AddressFunction.WEB)) {
						listen.useSsl = true;
						// With no policy given, the preferred one is used.
						listen.secureProtocolPolicy = secureProtocolPolicy == null ? SecureProtocolPolicy.getPreferredPolicy() : secureProtocolPolicy;
						if (vdsCertificate != null && !vdsCertificate.isEmpty())
							listen.certificate = vdsCertificate;
					}
				}
				newSettings.updateVdsServerSettings(config, null);
				settingsLogic.updateSettings(lock, AuditSession.SYSTEM);
			}
		}
		// Marked complete only after every step above succeeded; an exception leaves setup still
		// required.
		markInitialSetupComplete();
	}

	private void markInitialSetupComplete() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// The database flag is cleared first, then the field after the commit.
			ctxt.db.installationFlags.get().setRequiresInitialSetup(false);
			ctxt.commit();
		}
		initialSetupRequired = null;
		LOG.info("Initial setup complete");
	}

	@Override
	public void initialSetupCompleteForCCVault() {
		// This path marks setup complete without the steps above.
		markInitialSetupComplete();
	}

	/**
	 * Points this server at another database (an external PostgreSQL or SQL Server, or a local SQL
	 * Server it manages) and restarts, so that the next start uses it.
	 */
	@Override
	public void setupInitialSystemForDatabaseServer(String connectionString, boolean managedDb, DatabaseType dbType) throws IOException {
		Map<String, String> updates = new HashMap<>();
		updates.put("database.type", dbType.name());
		updates.put("database.manageServer", String.valueOf(managedDb));
		List<String> clears = new ArrayList<>();
		// An empty connection string removes the key rather than storing it empty.
		if (StringUtil.isEmpty(connectionString))
			clears.add("database.jdbcConnectionString");
		else
			updates.put("database.jdbcConnectionString", connectionString);
		initSettings.updateSettings(updates, clears);
		LOG.info("Database set to %s (%s); restarting", dbType, managedDb ? "managed" : "external");
		// Takes effect on the next start.
		restart();
	}

	@Override
	public boolean isFetchSiteSecretUseful() {
		// Needs an external database, a connection to a server and the fetch not already on.
		return isUsingExternalDatabase() && settings.getVdsConnectToServer() && !settings.get().getVdsFetchSiteSecret();
	}

	// ==== devices and discovery

	@Override
	public Device configureDevice(DeviceMetadata deviceMetadata) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// Devices are matched by long id; a known device is returned unchanged.
			Device device = ctxt.db.devices.find(deviceMetadata.getLongId());
			if (device == null) {
				// The metadata's random id is kept unless it is 0, in which case a new one is
				// made.
				int randomId = deviceMetadata.getRandomId() != 0 ? deviceMetadata.getRandomId() : ctxt.db.devices.newRandomId();
				device = new Device(deviceMetadata.getLongId(), randomId);
				// The short id is based on the metadata's short id, or on the long id when that is
				// empty.
				device.setShortId(ctxt.db.devices.newShortId(StringUtil.defaultIfEmpty(deviceMetadata.getShortId(), deviceMetadata.getLongId())));
				device.setPreAssignAssignmentMode(DeviceAssignmentMode.SINGLE);
				ctxt.db.devices.save(device);
				LOG.info("Configured device %s", device.getLongId());
			}
			ctxt.commit();
			return device;
		}
	}

	@Override
	public List<Device> getConfiguredDevices() {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.devices.findAll();
		}
	}

	/**
	 * Device discovery follows its setting: it is started when enabled and stopped when not.
	 */
	@Override
	public void resetDeviceDiscovery(boolean discoveryEnabled) {
		// Nothing happens before comms exist, and only a change of state starts or stops
		// discovery.
		if (discovery == null)
			return;
		if (discoveryEnabled && !discovery.isRunning())
			discovery.start();
		else if (!discoveryEnabled && discovery.isRunning())
			discovery.shutDown(false);
	}

	@Override
	public long getLatestDiscoverySequenceNumberSent() {
		// 0 before discovery exists.
		return discovery == null ? 0 : discovery.getLatestSequenceNumberSent();
	}

	// ==== settings held here

	@Override
	public PlayQuality getDefaultPlayQuality(String clientAddress) {
		// Every client address gets the same setting.
		return settings.getPlayerQuality();
	}

	@Override
	public void setDefaultWifiProfile(WifiProfile profile, AuditSession auditSession) {
		try (SettingsController.SettingsUpdateLock lock = settings.lockForUpdate()) {
			Settings newSettings = lock.getNew();
			// An unchanged profile returns early; the lock still closes through
			// try-with-resources.
			if (ObjectUtil.areEqual(newSettings.getDefaultWifiProfile(), profile))
				return;
			newSettings.setDefaultWifiProfile(profile);
			settingsLogic.updateSettings(lock, auditSession);
		}
	}

	@Override
	public WifiProfile getDefaultWifiProfile() {
		return settings.get().getDefaultWifiProfile();
	}

	@Override
	public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile profile, AuditSession auditSession) {
		try (SettingsController.SettingsUpdateLock lock = settings.lockForUpdate()) {
			Settings newSettings = lock.getNew();
			// The same early return as for the Wi-Fi profile.
			if (ObjectUtil.areEqual(newSettings.getDefaultVehicleNetworkProfile(), profile))
				return;
			newSettings.setDefaultVehicleNetworkProfile(profile);
			settingsLogic.updateSettings(lock, auditSession);
		}
	}

	@Override
	public VehicleNetworkProfile getDefaultVehicleNetworkProfile() {
		return settings.get().getDefaultVehicleNetworkProfile();
	}

	// ==== keys and certificates

	@Override
	public KeyEncryptor getKeyEncryptor() {
		// The encryptor comes from the certificate logic.
		return certificateLogic.getEncryptor();
	}

	@Override
	public synchronized TrustAnchorsManager getTrustAnchorManager(StoredCertificateType certificateType) {
		// Synchronized because EnumMap is not thread-safe; each manager reports changes through
		// trustAnchorsChanged.
		return trustAnchorManagers.computeIfAbsent(certificateType, type -> new TrustAnchorsManagerImpl(this, listeners,
				new CaMetadataImporterFactory(this), type, () -> trustAnchorsChanged(type)));
	}

	/**
	 * Client trust roots decide which client certificates the web server accepts, so its
	 * connectors are rebuilt; other roots are used for outgoing connections to sites.
	 */
	private void trustAnchorsChanged(StoredCertificateType type) {
		ConfigChangeInfo changes = new ConfigChangeInfo();
		// Client trust roots mark the web server settings changed; any other type marks the site
		// settings changed.
		if (type == StoredCertificateType.CLIENT_TRUST_ROOT)
			changes.vdsServerSettingsUpdated = true;
		else
			changes.vdsSiteSettingsUpdated = true;
		fireConfigurationChanged(changes);
	}

	@Override
	public void exportKey(Key key, File file, AuditSession session) throws IOException {
		// Writes the private key text as UTF-8, then audits the path.
		IoUtil.writeUtf8File(file, key.getKeyText());
		auditLogic.logAudit(AuditEntryBuilder.create(session), AuditTemplateType.DEVICE_KEY_EXPORT, file.getPath());
	}

	// ==== locks on objects

	@Override
	public void renewLock(Set<Lockable> lockables, LockOwner lockOwner, Long listTimeoutMs, boolean allOrNothing,
			Boolean relockOnRecovery) throws UnableToLockException {
		lockManager.renewLock(lockables, lockOwner, listTimeoutMs, allOrNothing, relockOnRecovery);
	}

	@Override
	public void tryLock(Set<Lockable> lockables, LockOwner lockOwner, Long listTimeoutMs, boolean allOrNothing, Boolean force)
			throws UnableToLockException {
		lockManager.tryLock(lockables, lockOwner, listTimeoutMs, allOrNothing, force);
	}

	@Override
	public void tryUnlock(Set<Lockable> lockables, LockOwner lockOwner, boolean force) throws UnableToUnlockException {
		lockManager.tryUnlock(lockables, lockOwner, force);
	}

	@Override
	public void removeLocks(LockOwner lockOwner) {
		// Ignored before the lock manager exists.
		if (lockManager != null)
			lockManager.removeLocks(lockOwner);
	}

	// ==== incidents

	@Override
	public Incident getIncident(long incidentId) {
		// Loaded with its joins.
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.incidents.getWithJoins(incidentId);
		}
	}

	@Override
	public Incident updateIncident(Incident incident, Incident updatedIncident, AuditSession auditSession,
			IncidentPermissionChecker checker, Device ignoreDevice, Set<PssUserOrGroup> assignedUserOrGroups) {
		// No clone, clip map or renders.
		return updateIncident(incident, updatedIncident, null, auditSession, checker, ignoreDevice, assignedUserOrGroups, null);
	}

	/**
	 * Stores an incident that was created or edited outside the database: a new one is added
	 * (cloned from clonedFrom when given), an existing one takes the edited content through
	 * Incident.update. The permission checker is asked about each changed clip, the given users
	 * and groups get a share, and the change is audited and announced.
	 *
	 * @param clonedFromClipMap for each clip of a clone, the id of the clip it was cloned from
	 * @param affectedUsers users and groups to share the incident with
	 * @param clipsToRender redaction renders that follow their clips into the stored incident
	 */
	@Override
	public Incident updateIncident(Incident incident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap,
			AuditSession auditSession, IncidentPermissionChecker checker, Device ignoreDevice, Set<PssUserOrGroup> affectedUsers,
			List<CalipsaRedactionLogic.ClipToRenderMapping> clipsToRender) {
		// With no session, changes are audited as the system.
		AuditSession session = auditSession == null ? AuditSession.SYSTEM : auditSession;
		Incident stored;
		IncidentChanges changes;
		boolean isNew;
		PssUserOrGroup previousOwner = null;
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			isNew = incident.isTransient();
			if (isNew) {
				stored = incident;
				// New incidents always belong to this server.
				stored.setBasestation(Basestation.LOCAL);
				// could take many attempts to find a unique signature
				while (stored.getSignature() == null) {
					String signature = Incident.generateSignature();
					if (ctxt.db.incidents.findBySignature(Basestation.LOCAL, signature) == null)
						stored.setSignature(signature);
				}
				changes = new IncidentChanges();
				for (IncidentVideoClip clip : stored.getClips()) {
					// A clip listed in the clone map is recorded as cloned rather than added.
					boolean cloned = clonedFromClipMap != null && clonedFromClipMap.containsKey(clip);
					// a clip of a clone still has the id of the clip it was copied from: it is stored as a new clip
					clip.copyIdFrom(null);
					changes.addClip(clip, cloned ? IncidentChanges.CLIP_CLONED : IncidentChanges.CLIP_ADDED);
				}
				// A new incident always counts as updated.
				changes.setUpdated();
			} else {
				stored = ctxt.db.incidents.getWithJoins(incident.getId());
				previousOwner = stored.getOwner();
				// An existing incident takes the edit through update, which returns the changes.
				changes = stored.update(incident, clonedFromClipMap, null);
				// An owner change is added to the changes and marks the incident updated.
				if (!ObjectUtil.areEqual(previousOwner, incident.getOwner())) {
					stored.setOwner(incident.getOwner());
					changes.add(IncidentChanges.formatChange("owner", previousOwner, incident.getOwner()));
					changes.setUpdated();
				}
			}
			// The checker throws when a change is not allowed, which leaves the transaction
			// uncommitted.
			if (checker != null)
				checkIncidentChanges(checker, changes);
			if (affectedUsers != null && !affectedUsers.isEmpty()) {
				// Existing shares keep their dates, and new ones get now; the owner is never
				// shared with itself.
				Map<PssUserOrGroup, ShareDetails> shares = new HashMap<>(stored.getShares());
				Date now = DateUtil.getNow();
				for (PssUserOrGroup user : affectedUsers) {
					if (!ObjectUtil.areEqual(user, stored.getOwner()))
						shares.putIfAbsent(user, new ShareDetails(now));
				}
				stored.updateSharing(changes, shares, stored.isRestricted());
			}
			// A new incident is audited as a clone or a plain create.
			if (isNew) {
				ctxt.db.incidents.add(stored);
				if (clonedFrom != null) {
					auditLogic.logAudit(AuditEntryBuilder.create(session).withAffectedIncident(stored), AuditTemplateType.INCIDENT_CREATE_CLONE,
							stored.getSignature(), clonedFrom.getSignature(), changes.toString());
				} else {
					auditLogic.logAudit(AuditEntryBuilder.create(session).withAffectedIncident(stored), AuditTemplateType.INCIDENT_CREATE,
							stored.getSignature(), changes.toString());
				}
			} else if (changes.isUpdated() || changes.hasChangesOtherThanCommit()) {
				// An existing incident is written and audited only when something changed.
				ctxt.db.incidents.update(stored);
				auditLogic.logAudit(AuditEntryBuilder.create(session).withAffectedIncident(stored), AuditTemplateType.INCIDENT_EDIT,
						stored.getSignature(), changes.toString());
			}
			ctxt.commit();
		}
		// Renders follow their clips only after the commit.
		if (clipsToRender != null && !clipsToRender.isEmpty())
			for (CalipsaRedactionLogic.ClipToRenderMapping mapping : clipsToRender)
				calipsaRedactionLogic.copyForNewClip(stored, mapping);
		// Notification counts are updated for the new and previous owner and the shared users.
		listeners.fireUpdateIncidentNotificationCount(stored, stored.getOwner(), previousOwner, affectedUsers, null, false);
		if (replicationLogic != null)
			replicationLogic.recordNotifyableChangeAndNotifyVault();
		// The caller's object takes the stored id.
		incident.copyIdFrom(stored);
		return stored;
	}

	/**
	 * Asks the checker about each change; it throws when the user may not make it.
	 */
	private static void checkIncidentChanges(IncidentPermissionChecker checker, IncidentChanges changes) {
		// Each clip's change flags are tested bit by bit.
		for (Map.Entry<IncidentVideoClip, Integer> entry : changes.getModifiedClips().entrySet()) {
			int mods = entry.getValue();
			if ((mods & IncidentChanges.CLIP_DELETED) != 0)
				checker.checkCanDeleteClip();
			if ((mods & IncidentChanges.CLIP_CLONED) != 0)
				checker.checkCanCloneClip();
			// For an added clip, each of its video files is checked.
			if ((mods & IncidentChanges.CLIP_ADDED) != 0) {
				for (VideoFile videoFile : entry.getKey().getVideoFiles())
					checker.checkCanAddVideoFile(videoFile);
			}
			// Example: flags CLIP_EDITED and CLIP_EDITED_BOUNDS call checkCanEditClip with the
			// second argument true and the bookmark argument false.
			if ((mods & IncidentChanges.CLIP_EDITED) != 0)
				checker.checkCanEditClip(false, (mods & (IncidentChanges.CLIP_EDITED_BOUNDS | IncidentChanges.CLIP_SELECTED_STREAM)) != 0,
						false, false, false, false, (mods & IncidentChanges.CLIP_EDITED_BOOKMARKS) != 0);
		}
		// Added child incidents are checked one by one.
		for (Map.Entry<Incident, Integer> entry : changes.getModifiedChildren().entrySet()) {
			if ((entry.getValue() & IncidentChanges.CHILD_ADDED) != 0)
				checker.checkCanAddChildIncident(entry.getKey());
		}
	}

	@Override
	public void editIncidentSecurity(Incident incident, Boolean secured, PssUserOrGroup owner,
			Collection<PssUserOrGroup> allowedUsers, Collection<PssUserOrGroup> deniedUsers, AuditSession auditSession,
			IncidentShareReasonAdto shareReason) {
		Incident stored;
		PssUserOrGroup previousOwner;
		try (PssHibernateThreadContext ctxt = getContext()) {
			stored = ctxt.db.incidents.get(incident.getId());
			previousOwner = stored.getOwner();
			IncidentChanges changes = new IncidentChanges();
			// The owner changes only when one is given and differs.
			if (owner != null && !ObjectUtil.areEqual(owner, previousOwner)) {
				stored.setOwner(owner);
				changes.add(IncidentChanges.formatChange("owner", previousOwner, owner));
				changes.setUpdated();
			}
			Map<PssUserOrGroup, ShareDetails> shares = new HashMap<>(stored.getShares());
			Date now = DateUtil.getNow();
			// Allowed users keep any existing share date.
			if (allowedUsers != null)
				allowedUsers.forEach(u -> shares.putIfAbsent(u, new ShareDetails(now)));
			if (deniedUsers != null) {
				for (PssUserOrGroup u : deniedUsers) {
					// Only shares actually removed are audited.
					if (shares.remove(u) != null)
						auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedIncident(stored), AuditTemplateType.INCIDENT_REMOVE_SHARE, u.getUsername());
				}
			}
			boolean wasRestricted = stored.isRestricted();
			// A null secured keeps the current restriction.
			boolean restricted = secured == null ? wasRestricted : secured;
			stored.updateSharing(changes, shares, restricted);
			// Restriction is audited only when it flips.
			if (restricted != wasRestricted)
				auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedIncident(stored),
						restricted ? AuditTemplateType.INCIDENT_RESTRICT : AuditTemplateType.INCIDENT_UNRESTRICT);
			// The edit entry is written only when the changes mark the incident updated.
			if (changes.isUpdated()) {
				ctxt.db.incidents.update(stored);
				auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedIncident(stored), AuditTemplateType.INCIDENT_EDIT,
						stored.getSignature(), changes.toString());
			}
			ctxt.commit();
		}
		// Listeners get both the allowed and denied users.
		listeners.fireUpdateIncidentNotificationCount(stored, stored.getOwner(), previousOwner, allowedUsers, deniedUsers, false);
		if (replicationLogic != null)
			replicationLogic.recordNotifyableChangeAndNotifyVault();
	}

	@Override
	public void processAllIncidentMetadata(long startVersion, MetadataBuilder metadataBuilder, QueryResultProcessor<IncidentMetadata> processor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// Each incident from startVersion on is wrapped as metadata.
			ctxt.db.incidents.processAll(startVersion, incident -> processor.process(new IncidentMetadata(incident, metadataBuilder)));
		}
	}

	/**
	 * Adds or updates the incidents a site exported: their clips (of the videos already known
	 * here), field values, owner and sharing. Footage that isn't here yet is fetched as the site's
	 * auto-fetch mode says.
	 */
	@Override
	public void importIncidentMetadata(List<IncidentMetadata> incidentInfo, MetadataImportCache importCache,
			Settings.AutoFetchFootageMode autoFetchMode, VdsSiteAccount importSlaveSite) {
		// Each incident is imported in its own transaction.
		for (IncidentMetadata metadata : incidentInfo) {
			// Normalised before any lookup.
			metadata.normalize();
			List<VideoFile> toFetch = new ArrayList<>();
			try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
				// The incident's basestation is resolved through the import cache.
				Basestation basestation = importBasestation(ctxt, metadata.getBasestation(), importCache);
				List<IncidentVideoClip> clips = new ArrayList<>();
				for (IncidentVideoClipMetadata clipMetadata : metadata.getClips()) {
					// configureDevice opens a second context inside this one.
					Device device = configureDevice(clipMetadata.getDevice());
					IncidentVideoClip clip = new IncidentVideoClip(device, clipMetadata);
					for (String urn : clipMetadata.getVideosUrns()) {
						// Only videos already known here are linked.
						VideoFile videoFile = ctxt.db.videoFiles.getByUrn(urn);
						if (videoFile != null) {
							clip.getVideoFiles().add(videoFile);
							// Non-local videos are remembered for fetching.
							if (!videoFile.isLocal())
								toFetch.add(videoFile);
						}
					}
					clips.add(clip);
				}
				Map<CustomField, Variant> properties = new HashMap<>();
				// Custom fields missing here are created.
				metadata.getCustomFieldsMap().forEach((fieldMetadata, value) -> properties.put(
						customFieldsLogic.findOrCreateCustomField(CustomFieldFamily.INCIDENT_ALL, fieldMetadata), value));
				// The owner may be created as a user by the import.
				PssUserOrGroup owner = importDeviceOperatorMetadata(metadata.getOwner(), importCache);
				// Found by basestation and signature.
				Incident incident = ctxt.db.incidents.findBySignature(basestation, metadata.getSignature(), true);
				boolean isNew = incident == null;
				if (isNew) {
					incident = new Incident(metadata.getSignature(), owner, metadata.getLocation());
					incident.setBasestation(basestation);
				} else if (owner != null) {
					// An existing incident keeps its owner when none is given.
					incident.setOwner(owner);
				}
				IncidentChanges changes = incident.update(metadata, clips, properties, null);
				Map<PssUserOrGroup, ShareDetails> shares = new HashMap<>();
				for (String share : metadata.getShares()) {
					PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName(share, false);
					// Unknown users are dropped. A share that already exists keeps its date, and a
					// new one gets now.
					if (user != null)
						shares.put(user, isNew || !incident.getShares().containsKey(user) ? new ShareDetails(DateUtil.getNow()) : incident.getShares().get(user));
				}
				incident.updateSharing(changes, shares, metadata.isRestricted());
				// New and existing incidents are stored through the imported variants.
				if (isNew) {
					ctxt.db.incidents.addImported(incident);
				} else {
					ctxt.db.incidents.updateImported(incident);
				}
				// Every import is audited, changed or not.
				auditLogic.logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM).withAffectedIncident(incident),
						AuditTemplateType.INCIDENT_IMPORT, incident.getSignature(), changes.toString());
				ctxt.commit();
				// Footage is fetched after the commit, as the auto-fetch mode decides.
				boolean fetch = autoFetchMode != null && autoFetchMode.fetchIncidentFootage(incident);
				if (fetch) {
					for (VideoFile videoFile : toFetch) {
						try {
							findOrCreateVdsFootageExport(AuditSession.SYSTEM, videoFile, false, incident);
						} catch (FootageFetchException e) {
							// A failed fetch is only warned about.
							LOG.warn("Cannot fetch footage %s for incident %s: %s", videoFile, incident.getSignature(), e.getMessage());
						}
					}
				}
			} catch (RuntimeException e) {
				// One bad incident is recorded in the import cache, and the loop goes on.
				LOG.error(e, "Error importing incident %s", metadata.getSignature());
				importCache.addError(new VdsExportPostProcessingException(ExportFailReason.PP_IO,
						"Error importing incident " + metadata.getSignature() + ": " + e.getMessage(), e));
			}
		}
	}

	// ==== replicated metadata of audit, location, charge, pairing and officer preference entries

	@Override
	public void processAllAuditEntryMetadata(long startVersion, MetadataBuilder metadataBuilder, QueryResultProcessor<AuditEntryMetadata> processor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			ctxt.db.auditEntries.processAll(startVersion, entry -> processor.process(new AuditEntryMetadata(entry, metadataBuilder)));
		}
	}

	@Override
	public void importAuditEntryMetadata(List<AuditEntryMetadata> allAuditEntries, MetadataImportCache importCache) {
		// The entries are built in one context, resolving references through the cache.
		List<AuditEntry> entries = new ArrayList<>();
		try (PssHibernateThreadContext ctxt = getContext()) {
			for (AuditEntryMetadata metadata : allAuditEntries) {
				AuditEntryBuilder builder = AuditEntryBuilder.createWithoutSession()
						.withTimestamp(metadata.getTimestamp())
						.withEventType(metadata.getEventType())
						.withText(metadata.getText())
						.withUser(importAuditUser(metadata.getUser(), importCache))
						.withAffectedUserOrGroup(importAuditUser(metadata.getAffectedUser(), importCache))
						.withOldAffectedUserOrGroup(importAuditUser(metadata.getOldAffectedUser(), importCache))
						.withBasestation(importBasestation(ctxt, metadata.getBasestation(), importCache))
						.withClient(metadata.getClient())
						.withAffectedIncidentSignature(metadata.getAffectedIncidentSignature())
						.withAffectedReportJobSignature(metadata.getAffectedReportJobSignature());
				if (metadata.getDigest() != null)
					builder.withDigest(metadata.getDigest());
				if (metadata.getAffectedDevice() != null)
					builder.withAffectedDevice(configureDevice(metadata.getAffectedDevice()));
				if (metadata.getAffectedIncidentBasestation() != null)
					builder.withAffectedIncidentBasestation(importBasestation(ctxt, metadata.getAffectedIncidentBasestation(), importCache));
				if (metadata.getLocation() != null)
					builder.withLocation(importAuditLocation(metadata.getLocation(), null, importCache));
				// The video URN and export signature are set directly on the built entry.
				AuditEntry entry = builder.build();
				entry.setAffectedVideoFileUrn(metadata.getAffectedVideoFileUrn());
				entry.setAffectedImportExportJobSignature(metadata.getAffectedExportJobSignature());
				entries.add(entry);
			}
			// Duplicates are skipped; the false flag is passed as is.
			int saved = ctxt.db.auditEntries.saveMultiIgnoringDuplicates(entries, false);
			ctxt.commit();
			LOG.info("Imported %s of %s audit entries", saved, entries.size());
		}
		// Listeners get the whole list, duplicates included.
		listeners.fireAuditEntriesLogged(entries);
	}

	@Override
	public void processAllGeoLocationEntryMetadata(long startVersion, MetadataBuilder metadataBuilder, QueryResultProcessor<GeoFixEntryMetadata> processor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			ctxt.db.geoFixEntries.processAll(startVersion, entry -> processor.process(new GeoFixEntryMetadata(entry, metadataBuilder)));
		}
	}

	@Override
	public void importGeoLocationEntryMetadata(List<GeoFixEntryMetadata> geoFixEntryMetadata, MetadataImportCache importCache) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			for (GeoFixEntryMetadata metadata : geoFixEntryMetadata) {
				// A device is configured only when one is given.
				Device device = metadata.getDevice() == null ? null : configureDevice(metadata.getDevice());
				PssUserOrGroup operator = importDeviceOperatorMetadata(metadata.getOperator(), importCache);
				GeoFixEntry entry = new GeoFixEntry(metadata.getSource(), device, operator, metadata.getTimestamp(), metadata.getFix(), metadata.isDeleted());
				// Each entry is saved; there is no duplicate check here.
				ctxt.db.geoFixEntries.save(entry);
			}
			ctxt.commit();
		}
	}

	@Override
	public void processAllChargeEntryMetadata(long startVersion, MetadataBuilder metadataBuilder, QueryResultProcessor<ChargeEntryMetadata> processor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			ctxt.db.chargeEntries.processAll(startVersion, entry -> processor.process(new ChargeEntryMetadata(entry, metadataBuilder)));
		}
	}

	@Override
	public void importChargeEntryMetadata(List<ChargeEntryMetadata> chargeEntryMetadata, MetadataImportCache importCache) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			for (ChargeEntryMetadata metadata : chargeEntryMetadata) {
				Device device = metadata.getDevice() == null ? null : configureDevice(metadata.getDevice());
				// Charge entries are saved one per metadata item, also without a duplicate check.
				ctxt.db.chargeEntries.save(new ChargeEntry(metadata.getRowType(), device, metadata.getLogTimestamp(),
						metadata.getDataTimestamp(), metadata.getSystemState(), metadata.getPowerState(), metadata.getChargerState(),
						metadata.getBattery(), metadata.getTemperature(), metadata.getUptime(), metadata.getTimeSinceFullyCharged(),
						metadata.getTripTime(), metadata.getTimeRecording(), metadata.getTimeSuspended(), metadata.getShutdownReason(),
						metadata.getTimeShutdown()));
			}
			ctxt.commit();
		}
	}

	@Override
	public void processAllUserPairingMetadata(long startVersion, MetadataBuilder metadataBuilder,
			QueryResultProcessor<UserPairingProfileMetadata> processor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			ctxt.db.bleProfileDao.processAll(startVersion, profile -> processor.process(new UserPairingProfileMetadata(profile)));
		}
	}

	@Override
	public void importUserPairingProfileMetadata(List<UserPairingProfileMetadata> profileMetadata, MetadataImportCache importCache) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			for (UserPairingProfileMetadata metadata : profileMetadata) {
				// Profiles of unknown users are skipped.
				PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(metadata.getUsername(), false);
				if (user == null) {
					LOG.warn("No user %s for a user pairing profile", metadata.getUsername());
					continue;
				}
				UserPairingProfile profile = ctxt.db.bleProfileDao.find(user, metadata.getType());
				// A new profile copies the metadata.
				if (profile == null) {
					profile = new UserPairingProfile(user, metadata.getType(), metadata.getHostMacAddress());
					profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
					profile.setEditTimestamp(metadata.getEditTimestamp());
					ctxt.db.bleProfileDao.save(profile);
				} else if (metadata.getEditTimestamp() != null && (profile.getEditTimestamp() == null
						|| metadata.getEditTimestamp().isAfter(profile.getEditTimestamp()))) {
					// An existing profile is overwritten only by a newer edit timestamp: metadata
					// at 10:05 replaces a profile edited at 10:00, but not the other way round.
					profile.setHostMacAddress(metadata.getHostMacAddress());
					profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
					profile.setEditTimestamp(metadata.getEditTimestamp());
				}
			}
			ctxt.commit();
		}
	}

	@Override
	public void processAllOfficerPreferencesMetadata(Long startVersion, MetadataBuilder metadataBuilder,
			QueryResultProcessor<OfficerPreferencesMetadata> processor) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// A null start version reads everything from 0.
			ctxt.db.officerPreferences.processAll(startVersion == null ? 0 : startVersion,
					preferences -> processor.process(new OfficerPreferencesMetadata(preferences)));
		}
	}

	@Override
	public void importOfficerPreferencesMetadata(ArrayList<OfficerPreferencesMetadata> profileMetadata, MetadataImportCache importCache) {
		for (OfficerPreferencesMetadata metadata : profileMetadata) {
			// Officer preferences are looked up outside any context opened here.
			PssUserOrGroup user = userAndGroupLogic.findPssUser(metadata.getUsername());
			if (user == null) {
				LOG.warn("No user %s for officer preferences", metadata.getUsername());
				continue;
			}
			// Each device type and subtype pair is updated on its own.
			metadata.getData().forEach((deviceType, bySubType) -> bySubType.forEach((deviceSubType, data) ->
					userAndGroupLogic.updateOfficerPreferences(user, deviceType, deviceSubType, data)));
		}
	}

	// ==== sites (central manager and site servers)

	@Override
	public List<VdsSiteAccount> getVdsSiteAccounts(boolean enabledOnly) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// Every account is read, and disabled ones are filtered in memory.
			List<VdsSiteAccount> accounts = ctxt.db.vdsSiteAccounts.getVdsSiteAccounts(false);
			if (enabledOnly)
				accounts.removeIf(account -> !account.isEnabled());
			return accounts;
		}
	}

	@Override
	public void updateVdsSite(VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear, AuditSession auditSession) {
		// The site manager sets this flag when a metadata export is needed.
		MutableBoolean createMetadataJob = new MutableBoolean(false);
		VdsSiteController site = vdsLogic.getSiteManager().addOrUpdateAccount(vdsSiteAccount, allowBasestationClear, true, createMetadataJob);
		// A metadata export is created only when the manager asked for one.
		if (site != null && createMetadataJob.isTrue())
			findOrCreateVdsMetadataExport(auditSession, site.getAccount(), false);
	}

	@Override
	public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession) {
		if (vdsLogic.getSiteManager() != null)
			vdsLogic.getSiteManager().bandwidthRuleUpdated(rule, auditSession);
		// The dock controllers always hear of the rule; the site manager hears of it only when it
		// exists.
		dockControllerLogic.bandwidthRuleUpdated(rule, auditSession);
	}

	@Override
	public VdsSiteAccount getVdsSiteAccountForVdsSiteExportRetry(VdsSiteExport siteExport) {
		// An export with no site gives null.
		if (siteExport.getSite() == null)
			return null;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.vdsSiteAccounts.find(siteExport.getSite().getId());
		}
	}

	@Override
	public void vdsSiteExportInitiated(VdsSiteExport siteExport) throws IOException {
		try (PssHibernateThreadContext ctxt = getContext()) {
			// A missing export is an IOException.
			VdsSiteExport stored = ctxt.db.vdsSiteExports.findById(siteExport.getId());
			if (stored == null)
				throw new IOException("Site export " + siteExport.getLoggableId() + " is not in the database");
			// The stored copy takes the caller's state, and listeners are told after the commit.
			stored.update(siteExport);
			ctxt.commit();
		}
		listeners.fireVdsSiteExportUpdated(siteExport);
	}

	@Override
	public VdsSiteExport findVdsSiteExport(VdsSiteController siteController, String vaultExportSignature, String siteExportSignature) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.vdsSiteExports.findVdsSiteExport(siteController == null ? null : siteController.getAccount(),
					vaultExportSignature, siteExportSignature);
		}
	}

	@Override
	public void addVdsSiteExport(VdsSiteExport siteExport, AuditSession session) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.vdsSiteExports.add(siteExport);
			// Added and audited in one transaction.
			log(AuditLog.vdsEvent(AuditEntry.EventType.VDS_VIDEO_REQUEST, session, siteExport.getSite(),
					"Requested " + siteExport.getExportProfileType() + " " + siteExport.getLoggableId()));
			ctxt.commit();
		}
		listeners.fireVdsSiteExportUpdated(siteExport);
	}

	@Override
	public void updateVdsSiteExport(VdsSiteExport export) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			VdsSiteExport stored = ctxt.db.vdsSiteExports.findById(export.getId());
			// An export that is not stored is skipped, but listeners are still told.
			if (stored != null)
				stored.update(export);
			ctxt.commit();
		}
		listeners.fireVdsSiteExportUpdated(export);
	}

	@Override
	public boolean cancelVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
		// No controller means nothing was cancelled.
		VdsExportController controller = vdsLogic.getSiteExportManager().getController(export);
		return controller != null && controller.requestDelete(auditSession);
	}

	@Override
	public boolean retryVdsSiteExport(VdsSiteExport siteExport, AuditSession auditSession) {
		// No controller means nothing was retried.
		VdsExportController controller = vdsLogic.getSiteExportManager().getController(siteExport);
		return controller != null && controller.requestRetry(auditSession, null);
	}

	/**
	 * Footage held on a site is fetched with a footage upload job on the route to that site; one
	 * that is already under way (or done) is returned instead of a new one.
	 */
	@Override
	public VdsSiteExport findOrCreateVdsFootageExport(AuditSession auditSession, VideoFile videoFile, boolean prioritise,
			Incident incident) throws FootageFetchException {
		// Footage held here needs no fetch.
		if (videoFile.isLocal())
			throw new FootageFetchException("The footage " + videoFile.getName() + " is already held here");
		// There is no route before the site manager exists.
		VdsSiteController site = vdsLogic.getSiteManager() == null ? null : vdsLogic.findRouteToBasestation(videoFile.getSite());
		// A missing or disabled site cannot be fetched from.
		if (site == null || site.getAccount() == null || !site.getAccount().isEnabled())
			throw new FootageFetchException("No site holds the footage " + videoFile.getName());
		VdsSiteExport export;
		try (PssHibernateThreadContext ctxt = getContext()) {
			export = ctxt.db.vdsSiteExports.findValidFootageUpload(videoFile);
			// An existing upload is reused unless it FAILED or was CANCELLED.
			if (export != null && export.getState() != VdsSiteExport.VdsSiteExportState.FAILED
					&& export.getState() != VdsSiteExport.VdsSiteExportState.CANCELLED) {
				ctxt.commit();
				return export;
			}
			// The flag records whether the fetch is for an incident.
			export = new VdsSiteExport(ExportProfileType.FOOTAGE_UPLOAD, auditUserName(auditSession), incident != null);
			export.setSite(site.getAccount());
			export.setVideoFile(videoFile);
			ctxt.db.vdsSiteExports.add(export);
			ctxt.commit();
		}
		// Listeners hear of the export before its job starts, after the commit.
		listeners.fireVdsSiteExportUpdated(export);
		vdsLogic.initiateNewVdsSiteExportJob(export, auditSession);
		return export;
	}

	@Override
	public VdsSiteExport findOrCreateVdsMetadataExport(AuditSession auditSession, VdsSiteAccount siteAccount, boolean incremental) {
		VdsSiteExport export;
		try (PssHibernateThreadContext ctxt = getContext()) {
			// A pending export of the same kind is reused.
			export = ctxt.db.vdsSiteExports.findPendingMetadata(siteAccount, incremental);
			if (export != null) {
				ctxt.commit();
				return export;
			}
			export = new VdsSiteExport(ExportProfileType.META_DATA_UPLOAD, auditUserName(auditSession), false);
			export.setSite(siteAccount);
			// Incremental only when a previous window start exists; otherwise the export is full.
			export.setIncremental(incremental && getVdsSiteMetadataVersionWindowStart(siteAccount) != null);
			ctxt.db.vdsSiteExports.add(export);
			ctxt.commit();
		}
		listeners.fireVdsSiteExportUpdated(export);
		vdsLogic.initiateNewVdsSiteExportJob(export, auditSession);
		return export;
	}

	private static String auditUserName(AuditSession auditSession) {
		// A missing session or user falls back to the system user's name.
		return (auditSession == null || auditSession.getUser() == null ? AuditUser.SYSTEM_USER : auditSession.getUser()).getFullUsername(false);
	}

	@Override
	public Long getVdsSiteMetadataVersionWindowStart(VdsSiteAccount siteAccount) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// Null when the site has no status yet.
			VdsSiteReplicationStatus status = ctxt.db.vdsSiteReplicationStatus.getSiteStatus(siteAccount);
			return status == null ? null : status.getLastMetadataImportLatestVersionNumber();
		}
	}

	@Override
	public void recordVdsSiteMetadataVersionWindowAfterImport(VdsSiteAccount siteAccount, Range<Long> window) {
		// Sites without a basestation have nothing recorded.
		if (siteAccount.getBasestation() == null)
			return;
		try (PssHibernateThreadContext ctxt = getContext()) {
			// The first status row is created for the basestation.
			VdsSiteReplicationStatus status = ctxt.db.vdsSiteReplicationStatus.getSiteStatus(siteAccount);
			if (status == null) {
				status = new VdsSiteReplicationStatus();
				status.setBasestation(siteAccount.getBasestation());
				ctxt.db.vdsSiteReplicationStatus.save(status);
			}
			// The window's stop is recorded with the import time.
			status.setLastMetadataImportLatestVersionNumber(window.getStop());
			status.setLastMetadataImportTime(DateUtil.getNow());
			ctxt.commit();
		}
	}
}
