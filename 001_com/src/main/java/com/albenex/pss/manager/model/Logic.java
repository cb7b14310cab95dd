package com.albenex.pss.manager.model;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.hibernate.DatabaseType;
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
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisLogic;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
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
import com.albenex.pss.manager.logic.filestore.MovingObjectAllocatedInOwnFilespaceException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.iris.IrisLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.msiportal.MsiPortalLogic;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.pendoanalytics.PendoAnalyticsLogic;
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
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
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
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.RemoteWarningMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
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
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.IncidentShareReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.PssLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The "normal" type of Logic object which operates within the core API methods of the server
 */
public interface Logic extends DbLogic {

	/**
	 * Inform the logic object that it should quit. Any threads it has started should be terminated.
	 */
	public void quit();

	/**
	 * Accessors for the separate logic areas; each one returns the logic object that handles that
	 * area of the server.
	 */
	public DeviceLogic deviceLogic();
	public GridLogic gridLogic();
	public DockControllerLogic dockControllerLogic();
	public ReplicationLogic replicationLogic();
	public FileStorageLogic fileStorageLogic();
	public ExportLogic exportLogic();
	public BoxExportLogic boxExportLogic();
	public IncidentLogic incidentLogic();
	public CRSLogic crsLogic();
	public RfidLogic rfidLogic();
	public ThemeResourceLogic themeResourceLogic();
	public ReportLogic reportLogic();
	public ScheduledReportLogic scheduledReportLogic();
	public VdsLogic vdsLogic();
	public VdsIncidentLogic vdsIncidentLogic();
	public PlatformLogic platformLogic();
	public EvacuationLogic evacuationLogic();
	public EphemeralAccessUrlStore ephemeralAccessUrlStore();
	public NotificationLogic notificationLogic();
	public SystemHealthCheckLogic systemHealthCheckLogic();
	public VideoEdgeNvrLogic videoEdgeNvrLogic();
	public TwoFactorAuthenticationLogic twoFactorAuthenticationLogic();
	public AuditLogic auditLogic();
	public ClearanceLogic clearanceLogic();
	public LicenceLogic licenceLogic();
	public LocaleLogic localeLogic();
	public ComputerAnalysisLogic computerAnalysisLogic();
	public CustomFieldsLogic customFieldsLogic();
	public ImportLogic importLogic();
	public OnvifLogic onvifLogic();
	public CCVaultLogic ccVaultLogic();
	public PasswordComplexityLogic passwordComplexityLogic();
	public UserAndGroupLogic userAndGroupLogic();
	public RoleLogic roleLogic();
	public TvmLogic tvmLogic();
	public OAuth2Logic oAuth2Logic();

	public UserRelationsLogic userRelationsLogic();

	public CertificateLogic certificateLogic();

	public CompanionAppLogic companionAppLogic();
	public VideoFileLogic videoLogic();
	public ReservationLogicHelper reservationHelper();
	public ShareableKeyLogic shareableKeyLogic();
    public SelfServiceLogic selfServiceLogic();

    public SettingsLogic settingsLogic();

	public UserImportLogic userImportLogic();
	public MapsLogic mapsLogic();
	public IrisLogic irisLogic();
	public StreamingLogic streamingLogic();
    public FIPSProxyLogic fipsProxyLogic();


    public RecordingExportLogic recordingExportLogic();
	public CCAwareLogic ccAwareLogic();
	public BackupsLogic backupsLogic();
	public CryptshareLogic cryptshareLogic();
	public EvidenceComLogic evidenceComLogic();
	public AurorLogic aurorLogic();
    public JustizboxLogic justizboxLogic();
    public CustomFieldValidationLogic customFieldValidationLogic();

    public VisitLogic visitLogic();

    public WatermarkLogic watermarkLogic();

    /**
     * Returns the service that supplies connection information for certificates.
     */
    ConnectionInfoService connectionInfoService();

    public SteganographyLogic steganographyLogic();

    public PendoAnalyticsLogic pendoAnalyticsLogic();
    public MsiPortalLogic msiPortalLogic();
	public FeedsLogic feedsLogic();

	/**
	 * Get the settings which are applicable to this job
	 */
	public SettingsController getSettings();

	/**
	 * Update the basic properties of a file space and validate the result
	 */
	public SettingsValidator.SettingsUpdateReport updateFileSpace(SettingsController.FileSpaceUpdateLock updateLock,
		 	FileSpace fileSpace, AuditSession auditSession);

	/**
	 *	Get a string that identifies the schema in the the database this job will run against
	 */
	public String	getSchemaFingerprint();

	/**
	 * Get the DB configuration details
	 */
	public InitSettings getInitSettings();

	/**
	 *  Get the currently configured site
	 */
	public Site getSite();

    /**
	 *  Check if we have a default file space encryption keys defined. This means we do not need to
	 *  ask the user for a password when we need to start using encrypted storage
	 *
	 *  @return true if there is a default password stored for decrypting and encrypting file spaces
     */
    public boolean hasDefaultFileSpaceEncryption();

    /**
	 *  Check if the filesystem for this file space is mounted/accessible on the current server
	 */
	public boolean isFileSpaceAccessibleToThisServer(FileSpace fileSpace);

	/** Connected client sessions */
	public Set<PssServerSessionImpl> getClientSessions();

	/**
	 * If the early purge thread exists, use it to run the early data purge at its next opportunity. If our filesystems
	 * are full, which is probably why this has been called, do not wait, run it immediately.
	 */
	public void requestEarlyPurge();

	/**
	 * If the early purge thread exists, and is currently working, suspend it at the next loop. It must
	 * be unsuspended soon (this is used to allow a forced post upgrade purge).
	 */
	public void suspendEarlyPurge();

	/**
	 * Unsuspend an early purge thread that has been previously suspended, allowing it to work looping again
	 */
	public void unsuspendEarlyPurge();

	/**
	 * Clear the record of when this device last saw devices when next polled, ensuring that
	 * all known devices are rediscovered.
	 *
	 * @param clearKnownDevices  If true, also clear the list of known devices
	 */
	public void resetDeviceDiscovery(boolean clearKnownDevices);

	/**
	 * Update one or more filespaces after their filesystem specific data has been upgraded
	 */
	public void fileSpaceUpgraded(FileSpace fileSpace);

	/**
	 * Recover a device file, by searching the specified filespace for a file matching the expected id, date and size.
	 * Save the file for the device on success.
	 *
	 * @return Download corresponding to the file, or null if not found.
	 */
	public DeviceFile recoverDeviceFile(FileSpace initialDownloadSpace, Device device, String idInfo, Date fsDate, long fsSize);

	/**
	 * Counterpart of recoverDeviceFile for backup files, matching by id, capture date and file
	 * size in the given file space.
	 */
	public BackupFile recoverBackupFile(FileSpace initDownloadSpace, String id, Date captureDate, long fileSize);

	/**
	 * Try to recover a file for an exportJob from a particular filespace. Update the job with the target filespace
	 * and directory on success.
	 */
	public void recoverExportDir(FileSpace fileSpace, ExportJob exportJob, Long dirId);

	/**
	 * Try to recover a file for a report job from a particular filespace. Update the job with the target filespace
	 * and directory on success.
	 */
	public void recoverReportDir(FileSpace fileSpace, ReportJob reportjob, Long dirId);

	/**
	 * Delete files for a collection of DeviceFiles, if they are not needed for anything else. This includes deleting
	 * records from the DB and optionally any associated actual files.
	 *
	 * @param deleteFromDisk if false don't really delete the file, this is used when running the purge tests
	 * @return A collection of any failures that have occurred
	 */
	public List<LogicImpl.FileDeletionFailure> deleteDeviceFiles(Collection<? extends DeviceFile> files, AuditSession auditSession,
		boolean deleteFromDisk);

	/**
	 * Update security details for an incident
	 */
	public void editIncidentSecurity(Incident incident, Boolean secured, PssUserOrGroup owner,
									 Collection<PssUserOrGroup> allowedUsers, Collection<PssUserOrGroup> deniedUsers,
									 AuditSession auditSession, IncidentShareReasonAdto shareReason);

	/**
	 * Get an existing (metadata only) DeviceAuxFile for this device and file name. If it does not exist,
	 * create it, and set it as the active version.
	 */
	public DeviceAuxFile saveOrGetDeviceAuxFileForFileName(Device device, String filename, Date captureDate);

	/**
	 * A supporting download completed, make sure the file size is added and the video is now locked on disk
	 */
	public DeviceAuxFile updateDeviceAuxFileAfterDownload(DeviceAuxFile vaf, long size);

	/**
	 * Returns the manager that runs device file downloads; downloadCompleted is called after each
	 * download finishes.
	 */
	public DownloadManager getDownloadManager();

	/**
	 * This has been called after any thread in the DownloadManager has finished download a DeviceFile
	 * like an Image or a Video. This will be called once all the download streams have finished,
	 * synchronized with audio extraction if it is present.
	 *
	 * @return The VideoFile entity that just became available
	 */
	public VideoFile downloadCompleted(DownloadImpl download);

	/**
	 * Return true if there are any downloads in progress
	 */
	public boolean hasLiveDownloads();

	/**
	 * Make space in additionl filespaces for this export job. Other threads should now see this space reserved in storageUse
	 */
	public ExportJob reserveSpaceForExportJob(ExportJob exportJob, long sizeBytes) throws FilesystemFull, FileStoreUnavailableException;

	/**
	 * Finalize the space changes for a PLANNING or IN_PROGRESS export job
	 */
	public void finalizeExportJobSpace(ExportJob exportJob, long newSpace);

	/**
	 * Reserve the file space for an attachment, returning the attachment that is correctly associated with the file space.
	 *
	 * Note that the parameter attachment may no longer be associated with any session on return.
	 *
	 * This is not necessary for incident attachments as the space is known (and reserved if applicable) when the incident is set up.
	 *
	 * Only allow attachments in an IncidentFileSpace or the DefaultFileSpace
	 */
	public boolean isSpaceAvailableForAttachment(AttachedFile attachedFile, long sizeBytes);
	/**
	 * Reserves the space for the attachment; the returned attachment, not the one passed in, is
	 * the one tied to the file space. Throws FilesystemFull when no allowed file space has room.
	 */
	public AttachedFile reserveSpaceForAttachment(AttachedFile attachedFile, long sizeBytes) throws FilesystemFull, FileStoreUnavailableException;

	/**
	 * Reserve space in a filespace that is not attached to an Incident, and is large directly. This puts the entity
	 * into the target file space.
	 */
	public MovingFileSpaceObject reserveSpaceForMovingFile(MovingFileSpaceObject movingObject,
														   long fileSize, FileSpace oldFileSpace, FileSpace newFileSpace)
		throws FilesystemFull, FileStoreUnavailableException, MovingObjectAllocatedInOwnFilespaceException;

	/**
	 * Undo the changes in the actual BaseStorageUse for the user uploaded file in the database
	 */
	public void unreserveSpaceForAttachment(AttachedFile attachedFile);

	/**
	 * Finalize the actual BaseStorageUse for the user uploaded file
	 */
	public void attachmentUploaded(AttachedFile attachedFile);

	/**
	 * Get the number of used or reserved bytes in a filesystem
	 */
	public long getUsedOrReservedBytes(FileSpace fileSpace);

	/**
	 * Get an array representing, for each file space, the number of reserved/used bytes in that file space. The array will be the same
	 * size as getSettings().getFileSpaces().
	 *
	 * @return the array of values.
	 */
	public long[] getStorageUse();

	/**
	 * Returns the temporary directory used for holding video data as it finalizes
	 */
	public File getAppTempDir();

	/**
	 * Get the temporary directory used to create exports before they are archived
	 */
	public File getTempExportDir();

	/**
	 * Allocate a new download temp directory for the drive folder. All slave backup drive download files should
	 * be found in here. It should be the root of a tree of temporary directories for this backup job
	 */
	public File getDownloadTempDir() throws IOException;

	/**
	 * Checks whether the subject has the permission on this server. Generally this will be linked to the PssUserOrGroup
	 * that created the agent subject, but may also come from the PSS Users and Ad Users configured on the system.
	 *
	 */
	public boolean havePermission(PssSubject subject, PssPermission permission);

    /**
	 * Log an audit event from the server.
	 */
	public void log(AuditEntry entry);
	/**
	 * Same as log(AuditEntry), with notify controlling whether listeners are told about the new
	 * entry.
	 */
	public void log(AuditEntry entry, boolean notify);

    /**
     * Logs the entry together with the supplied linked translations.
     */
    public void log(AuditEntry entry, List<AuditLogTranslation> linkedTranslations);

	/**
	 * Find a user who is recorded in the audit trail
	 *
	 * @param username the username to find
	 * @return the audit filter user corresponding to the supplied username or null if not found
	 */
	public AuditFilterUser findAuditFilterUserByUsername(String username);

	/**
	 * Find all the events in a given date range from a given device which match the specified restrictions.
	 * Relates to the "PSS API" call.
	 *
	 * @param fromDate the start date,  inclusive date
	 * @param toDate the end date, non-inclusive date
	 * @param device device to find the audit entries for
	 * @param types Types to restrict the report to.
	 * @param resultProcessor Processor to process each result.
	 */
	public void findAuditReportEntries(Date fromDate, Date toDate, Device device, AuditEntry.EventType[] types,
									   QueryResultProcessor<AuditEntry> resultProcessor);

	/**
	 * Records in the audit trail that the user of this session is logging off.
	 */
	public void userLoggingOff(AuditSession auditSession);

    /**
	 * Try to log the audit log entries supplied, ignoring duplicates.
	 *
	 * @param dupInfo the audit entries to log
	 */
	public void logMultipleFromDeviceIgnoringDuplicates(List<AuditEntry> dupInfo);

    /**
     * Look for an appropriate audit user for a pendo profile
     */
    public AuditUser getAuditEntryUser(PssUserOrGroup pendoUser, DomainUser dockUser);
    /**
     * Finds the audit user that matches the supplied audit user metadata.
     */
    public AuditUser getAuditEntryUser(AuditUserMetadata auditUserMetadata);

    /**
     * Find or create a session for the supplied server
     */
    public AuditSession getAuditSession(AuditSessionMetadata auditSessionMetadata,
                                        VdsSiteController siteController, boolean forceLateSite);


    /**
	 * Add warning to the list of warnings. If there are already warning of that class in the list the warning will
	 * be updated. This can be used by the system to warn the server admin about events such as
	 * <ul>
	 *     <li>The device has not synched for some time</li>
	 * </ul>
	 */
	public void addWarning(Warning warning);

	/**
	 * Remove the warning from the system so it is no longer displayed
	 */
	public void clearWarning(Warning warning);

	/**
	 * Return a list of all the current warnings being monitored
	 */
	public <T extends Warning> List<T> getWarnings(Class<T> warningType);

	/**
	 * Get any warnings which have been left in the system for this remote VDS site account
	 */
	public List<RemoteWarning> getWarnings(VdsSiteAccount siteAccount);

	/**
	 * Clear any warnings which are related to this remote site
	 */
	public void clearWarnings(VdsSiteAccount siteAccount);

	/**
	 * Update/add new RemoteWarning items, where the remote warning has been imported from somewhere else
	 * ()e.g. when processing metadata from a site (Genetec/Pro site)
	 */
	public void importWarningMetadata(List<RemoteWarningMetadata> importedWarnings, VdsSiteAccount siteAccount,
									  MetadataImportCache importCache);

	/**
	 * Get a monitor which contains a rolling history of the current status of the PSS application. This monitor
	 * is kept up to date as events happen within the server
	 */
	public AppMonitor getAppMonitor();

	/**
	 * Get a list of the sites configured with this PSS instance.
	 */
	public List<VdsSiteAccount> getVdsSiteAccounts(boolean enabledOnly);

	/**
	 * Register this listener to hear about changes to server
	 */
	public void addServerListener(PssServerListener listener);
	/**
	 * Stops the listener from hearing about server changes; counterpart of addServerListener.
	 */
	public void removeServerListener(PssServerListener listener);

	/**
	 * Get a localized bundle to use for server requests
	 */
	public UiBundle.Accessor getServerBundle();

	/**
	 * Update the server bundle accessor to make sure it includes any custom text that has been configured
	 */
	public void refreshServerBundle();

	/**
	 * Get the latest discoverySeqNo that has been sent to devices
	 */
	public long getLatestDiscoverySequenceNumberSent();

    /**
     * Get a certificate manager for the supplied type of stored certificates
     */
    public TrustAnchorsManager getTrustAnchorManager(StoredCertificateType certificateType);

	/**
	 * Returns the VmaLogic accessor.
	 */
	public VmaLogic vmaLogic();

	/**
	 * Get the VDS client used for retrieving and sending data to remote sites
	 */
	public VdsClient getVdsClient();

	/**
	 * Get a temp file for VdsSiteExports
	 */
	public File getVdsExportTempDir();

	/**
	 * Check if the app is shutting down.
	 */
	public boolean isShuttingDown();

	/**
	 * Add a longer running task to the web server controller. This is not the task controller in the WebServer controller
	 * (that's for periodic tasks), but something that we can add a one off task to as it needs to happen.
	 */
	public void addLongTask(Runnable task);

	/**
	 * Schedule a longer running task to the web server controller. This is run one time only after the delay specified.
	 * This is not the task controller in the WebServer controller (that's for periodic tasks), but a timed event.
	 */
	public ScheduledFuture<?> scheduleLongTask(Runnable task, long delay, TimeUnit timeUnit);

	/**
	 * Create a log file that will give the logs from the currently running logger
	 */
	public ServiceResource.ServiceLogResource createServiceLogResource(String dir, PssLog.LogType autoLog);

	/**
	 * Run the restart action on the server
	 */
	public void restart();

	/**
	 * Write all the non-video data out to a new database and associated files.
	 */
	public boolean exportDatabase(File tempExportDir);

	/**
	 * Create a ServiceResource for the entire database and owning it on this edgevrlogic object
	 */
	public ServiceResource exportDatabase(boolean didUpgrade) throws IOException;

	/**
	 * Create a new, empty service resource (file and associated entity) on the edgevrlogic object, and keep track of it
	 * on the server.
	 */
	public ServiceResource createServiceResource(String label, File file) throws IOException;

	/**
	 *   Get the current file for the serviceResource.
	 */
	public File getServiceResourceFile(ServiceResource serviceResource) throws ServiceResource.UnknownServiceResource,
		ServiceResource.UnsupportedServiceResource;

	/**
	 *   Get a chunk of data from the serviceResource
	 */
	public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource serviceResource, int remoteFromByte,
																		int numBytes);

	/**
	 * Put some data into the serviceResource, starting in the position specified by the src offset in the create file
	 * range size call
	 */
	public void appendServiceResourceChunk(ServiceResource sr, ServiceResource.ServiceResourceChunk data)
		throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException;

	/**
	 * Deletes the service resource; when onlyIfTemp is true, only temporary resources are deleted.
	 */
	public void deleteServiceResource(ServiceResource serviceResource, boolean onlyIfTemp)
		throws ServiceResource.UnsupportedServiceResource;

	/**
	 * Get the duration that this service has been been running
	 */
	public long getServiceUptime();

	/**
	 * Check if this file space is still valid. This may involve changing the state flags and creating
	 * a filespace full warning
	 */
	public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNewPath, boolean isNewKey);

    /**
     * Return true if the entire server is frozen (usually due to file system issues)
     */
    public boolean isServerFrozen();
    /**
     * Throws FileStoreUnavailableException when the server is frozen, so callers can stop before
     * touching the file store.
     */
    public void checkNotFrozen() throws FileStoreUnavailableException;

    /**
     * Set the filespace state on a filespace that is operational on this server, and raise/clear associated warnings
     * etc
     */
    public void setServerFilespaceState(ServerFilespaceState state);

    /**
     * Check the file spaces for any that have become broken
     */
    void checkBrokenFileSpaces();

	/**
	 * This method is used to renew/extend the existing locks held on an object.
	 *
	 * If we fail to renew we throw an exception, and none of the locks are granted/renewed.
	 *
	 * Only the owner of the locks can renew them.
	 */
	void renewLock(Set<Lockable> lockables, LockOwner lockOwner, Long listTimeoutMs, boolean allOrNothing, Boolean relockOnRecovery)
		throws UnableToLockException;

	/**
	 *
	 * This method is used to over write the locks held on an object.
	 *
	 * If we fail to lock we throw an exception, and none of the locks are applied.
	 *
	 * If we *interrupt* another lock change, we should roll back to the state beforehand.  For example if we are force
	 * changing Y, and part of a set of locks for Y relies on X, and therefore gets released, we should roll back work
	 * previously done to release X.
	 *
	 * @param lockables list of objects to lock
	 * @param lockOwner stakeholder requesting the lock
	 * @param listTimeoutMs timeout if _any_ lock timesout then the edgeVR is locked.
	 * @param allOrNothing acquire all the requested locks, or none of them
	 * @param force If true, requested lock will be forced on systems, even if that lock was held previously by another party
	 * @throws UnableToLockException when we can't acquire all the requested locks
	 */
	void tryLock(Set<Lockable> lockables, LockOwner lockOwner, Long listTimeoutMs, boolean allOrNothing, Boolean force)
		throws UnableToLockException;

	/**
	 * This method is used to over write the locks held on an object.
	 *
	 * This removes a lock from other stakeholders that acted as a mutex, preventing them from doing work that would
	 * conflict with the new lock owner.
	 *
	 * This method is only to be used when the current lock owner releases the lock they own
	 *
	 * If we fail to release the lock we throw an exception, and none of the locks are released.
	 *
	 * If we *interrupt* another unlock state, we should roll back to the state beforehand.  For example if we are force
	 * changing X and Y, and part of a set of locks for X relies on Y, and therefore gets released, we should roll back work
	 * previously done to release Y.
	 *
	 * @param lockables list of objects to lock
	 * @param lockOwner stakeholder requesting the lock
	 * @throws UnableToUnlockException when we can't release the lock
	 */
	void tryUnlock(Set<Lockable> lockables, LockOwner lockOwner, boolean force)
		throws UnableToUnlockException;


	/**
	 * Removes every lock held by the given owner, unlike tryUnlock which acts only on the supplied
	 * lockables.
	 */
	void removeLocks(LockOwner lockOwner);

	/**
	 * Get a timer that can be used to start tasks to occur that require interaction with the DB
	 */
	public Timer getSystemEventTimer();

	/**
	 *  Copy onto the target object any file details that may be required to allocate it from the
	 *  file space for the incident. This method will do nothing in the object is not contained
	 *  within an incident
	 */
	public void swapAllocations(FileSpaceObject fileSpaceObject, MovingFileSpaceObject target, Long newDirId);

	/**
	 * Reserve additional space in an additional filespace. This fails if the previous reservation was not
	 * finalized or unreserved
	 */
	DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long fileSize, Date dateFromDevice)
		throws FilesystemFull, FileStoreUnavailableException, FileDeletedException;

	/**
	 * Reserve space in one of the filesystems that is active to record in the given filespace (if allowed by
	 * getSettings().getActiveWriteDrives() and any drive limits, nightly configs etc)
	 */
	DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long size, Date captureDate,
										 FileSpace newTargetSpace)
		throws FileStoreUnavailableException, FilesystemFull;

	/**
	 * Take the updated amount of space required for the file, reserve an additional amount of space on another
	 * filespace. The filesystems should have a "free space" check performed on them to decide if they can be used. When
	 * this call returns, the result of getUsedOrReservedBytes() for this file space will contain the reservation.
	 * If no other filesystems have the space required, an exception is thrown and the long value on the
	 * DeviceFile will still represent the original amount of space requested.
	 *
	 * If the file has been uploaded or its actual file deleted, throw FileDeletedException.
	 */
	void increaseSpaceForDeviceFile(DeviceFile deviceFile, long sizeBytes) throws FilesystemFull, FileDeletedException;;

	/**
	 *  If a DeviceFile was allocated space in additional filespaces, make sure all the TotalSpaceUse for these clips
	 *  Are removed AND lockedReservation set back to 0 to release the file
	 */
	DeviceFile unreserveDeviceFileSpace(DeviceFile deviceFile);

	/**
	 * Returns the output file of the export job under a lock, throwing FileStoreLockException if
	 * the lock cannot be obtained.
	 */
	LockedFileStoreFile getLockedExportOutputFile(ExportJob exportJob) throws FileStoreLockException;
	/**
	 * Returns the directory for the object without taking any file store lock; callers must not
	 * rely on its contents staying stable while they use it.
	 */
	FileStoreDir getFileStoreDirUnsafe(FileSpaceObject fileSpaceObject);
	/**
	 * Returns the directory under a lock, throwing FileStoreLockException if the lock cannot be
	 * obtained.
	 */
	LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject fileSpaceObject) throws FileStoreLockException;
	/**
	 * Same as the single argument form, with create controlling whether a missing directory may be
	 * created.
	 */
	LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject fileSpaceObject, boolean create)
		throws FileStoreLockException;
	/**
	 * Returns the directory under an exclusive lock, throwing FileStoreLockException if that lock
	 * cannot be obtained.
	 */
	ExclusiveFileStoreDir getExclusiveFileStoreDir(FileSpaceObject fso)
		throws FileStoreLockException;

	/**
	 * Returns the file for the object without taking any file store lock; callers must not rely on
	 * its contents staying stable while they use it.
	 */
	FileStoreFile getFileStoreFileUnsafe(FileSpaceObject fileSpaceObject);
	/**
	 * Returns the file under a lock, throwing FileStoreLockException if the lock cannot be
	 * obtained.
	 */
	LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject fileSpaceObject) throws FileStoreLockException;
	/**
	 * Same as the single argument form, with create controlling whether a missing file may be
	 * created.
	 */
	LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject fileSpaceObject, boolean create)
		throws FileStoreLockException;
	/**
	 * Returns the file under an exclusive lock, throwing FileStoreLockException if that lock
	 * cannot be obtained.
	 */
	ExclusiveFileStoreFile getExclusiveFileStoreFile(FileSpaceObject fso)
		throws FileStoreLockException;
	/**
	 * Returns the resolver that turns file references into file store files.
	 */
	public FileStoreFileRefResolver getFileStoreFileRefResolver();

	/**
	 * Returns the marker file for the event id, throwing FileStoreUnavailableException when the
	 * file store cannot be reached.
	 */
	File getMarkerFile(long eventId) throws FileStoreUnavailableException;

	/**
	 * Releases the space held by the moving object and deletes it.
	 */
	public void unreserveAndDeleteMovingFileSpaceObject(MovingFileSpaceObject movingObject);

	/**
	 * Reserve space on a drive for the ImportTemp. This sets all the sizes directly on the temp object itself
	 */
	public ImportTemp reserveSpaceForImportTemp(ImportTemp importTemp, long totalSize)  throws FilesystemFull, FileStoreUnavailableException;

	/**
	 * Undo the changes in the actual BaseStorageUse, and delete the spacedir for this importTemp
	 */
	public ImportTemp unreserveImportTempFileSpace(ImportTemp importTemp);

	/**
	 * Returns whether the supplied token data is accepted as a valid server session authentication
	 * token.
	 */
	public boolean validateServerSessionAuthenticationToken(String data);

	/**  Get the codec manager to use for codec manipulation */
	CodecManager getCodecManager();

	/**
	 * Persists changes made to the given site export.
	 */
	void updateVdsSiteExport(VdsSiteExport export);

	/**
	 * Returns whether the site export was cancelled; the audit session records who made the
	 * request.
	 */
	boolean cancelVdsSiteExport(VdsSiteExport export, AuditSession auditSession);

	/**
	 * Returns whether the site export was queued to retry; the audit session records who made the
	 * request.
	 */
	boolean retryVdsSiteExport(VdsSiteExport siteExport, AuditSession auditSession);

	/**
	 * Returns an existing footage export for the video file if there is one, otherwise creates
	 * one. Throws FootageFetchException when the footage cannot be fetched.
	 */
	VdsSiteExport findOrCreateVdsFootageExport(AuditSession auditSession, VideoFile videoFile,
											   boolean prioritise, Incident incident) throws FootageFetchException;

	/**
	 * Returns a read-only Hibernate context for the current thread.
	 */
	PssHibernateThreadContext getReadOnlyContext();

	/**
	 * Returns a writable Hibernate context for the current thread.
	 */
	PssHibernateThreadContext getContext();

	/** Returns the outermost context for this thread - e.g. so other
	 *  entities can create another (read-only) context that acts as a child
	 *  to that.
	 */
	PssHibernateThreadContext getOuterContext(boolean readOnly);

	/* Merge metadata for a device operator into an existing operator or create a new one */
	PssUserOrGroup importDeviceOperatorMetadata(DeviceOperatorMetadata operatorInfo, MetadataImportCache importCache);

	/* Merge audit user metadata into an existing user or create a new one */
	AuditUser importAuditUser(AuditUserMetadata auditUserInfo,
							  MetadataImportCache importCache);
	/* Merge audit location metadata into an existing user or create a new one.
	   If not providing replicated info  in the audit location, must provide an existing device.
	   If providing replicated info, device should be null
	 */
	AuditLocation importAuditLocation(AuditLocationMetadata locationInfo, Basestation existingDevice,
									  MetadataImportCache importCache);

	/**
	 * Apply a deletion policy. Purging of the flagged items will happen separately in a deletion thread.
	 * beginning from its beginTimestamp.
	 */
	void applyDeletionPolicy(AuditSession auditSession);

	/**
	 * Removes attachments that are no longer used under the given deletion policy, returning a
	 * warning object that describes any failure in the deletion thread.
	 */
	DeletionThreadFailWarning cleanupUnusedAttachments(DeletionPolicy deletionPolicy, AuditSession auditSession2);

	/**
	 * Add the attachedFilePurgeTask which will delete all attachedFiles that were previously marked
	 * as ready to delete.
	 */
	public void addAttachedFilePurgeTask();

	/**
	 * Guarenteed not to be null if the FileSpaces are set up correctly
	 */
	public File getDefaultFileSpaceParentDir();

	/** Purge Deletion thread remove all files that are marked for deletion */
	public void purgeDeletionThread() throws InterruptedException;

	/** Check a password for complexity and history
	 * !important! this method must be called NOT using the UI adapter
	 */
	public PasswordValidationReport validatePasswordForCredentials(Credentials credentials, boolean serverSide, UiBundle.Accessor accessor);

	/**
	 * Update the default wifi profile, if the supplied one is newer. Set the new profile details to default.
	 *
	 */
	public void setDefaultWifiProfile(WifiProfile profile, AuditSession auditSession);

	/**
	 * Get the Default wifi profile that should be applied to devices. This is always the one on the edgeVR server, whne
	 * the edgeVR server is not supplied by CCVault, but and older version on the CCVault system if one is being used
	 */
	public WifiProfile getDefaultWifiProfile();

	/**
	 * Update the default VehicleNetwork profile, if the supplied one is newer. Set the new profile details to default.
	 *
	 */
	public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile profile, AuditSession auditSession);

	/**
	 * Get the Default vehicle network profile that should be applied to devices.
	 */
	public VehicleNetworkProfile getDefaultVehicleNetworkProfile();

	/**
	 * Get an object that manages discovery of devices from the local server home server
	 */
	public Discovery getDiscovery();

	/**
	 * Notifies listeners that the configuration has changed, passing details of the change.
	 */
	public void fireConfigurationChanged(ConfigChangeInfo changeInfo);

	/**
	 * Updates the given remote site account; doDownloads controls whether downloads are run as
	 * part of the update.
	 */
	void updateVdsSite(VdsSiteAccount vdsSiteAccount, boolean doDownloads, AuditSession auditSession);

	/**
	 * Returns the store of media resources used by the media server.
	 */
	public MediaResourceStore getMediaResourceStore();

	/**
	 * Find or create a metadata export for the supplied site account. If a new one is needed,
	 * the reason for creation is supplied in the variant data of this class.
	 */
	public VdsSiteExport findOrCreateVdsMetadataExport(AuditSession auditSession, VdsSiteAccount siteAccount,
													   boolean force);

	/**
	 * Get the tracker object which will track the stats for this logic object
	 */
	public LiveStatsTracker getLiveStatsTracker();

	/**
	 *  Get an interface to work with Genetec commands
	 */
	public GenetecGateway getGenetecGateway();

	/**
	 * Applies a changed bandwidth rule for a remote site, recording the change against the given
	 * audit session.
	 */
	void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession);

	/**
	 * Applies the updated incident onto the existing one. Clip durations and the list of clips to
	 * render are supplied by the caller, and affectedUsers is filled with the users the change
	 * touches.
	 */
	public Incident updateIncident(Incident incident, Incident updatedIncident,
								   Map<IncidentVideoClip, Long> clipDurations,
								   AuditSession auditSession,
								   IncidentPermissionChecker checker, Device ignoreDevice,
								   Set<PssUserOrGroup> affectedUsers,
								   List<CalipsaRedactionLogic.ClipToRenderMapping> clipsToRender) ;

	/**
	 * Shorter form of updateIncident without clip durations or render mappings, taking the users
	 * or groups assigned to the incident.
	 */
	public Incident updateIncident(Incident incident, Incident updatedIncident, AuditSession auditSession,
								   IncidentPermissionChecker checker, Device ignoreDevice, Set<PssUserOrGroup> assignedUserOrGroups);

	/** Import incident metadata from the collection of incidents that have been exported */
	public void importIncidentMetadata(List<IncidentMetadata> incidentInfo, MetadataImportCache importCache,
									   Settings.AutoFetchFootageMode autoFetchMode,
									   VdsSiteAccount importSlaveSite);

	/** Get the controller class to start/stop the vds sites */
	WebServerController getWebServerController();

	/** Return the logic object the is providing authentication services to the server */
	public VdsAuthenticationManagerLogic getVdsAuthenticationManagerLogic();

	/**
	 * Work out what effective quality should be applied, based on the supplied quality or name of the quality
	 * @param playQualityName The name of the quality we have been asked for
	 */
	public PlayQuality getDefaultPlayQuality(String playQualityName);

	/**
	 * Unreserve space for an export job. This is anticipated to happen before finalize if the export is given up
	 * on or fails etc. It is not expected to be run after finalizeExportJobSpace
	 */
	void unreserveExportJobFileSpace(ExportJob job);

    /**
     * Return true if this server is running in production mode
     */
    boolean productionMode();

	/**
	 * Tells listeners that the status of a platform change has changed, passing the new report.
	 */
	void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report);

    /**
     * Return true if this server is using an external database
     */
    boolean isUsingExternalDatabase();

	/**
	 * Is a default admin account or initial setup traffic light required?
	 * If so, will be non-null.
	 */
	InitialSetupMode getInitialSetupRequired();

	/**
	 * Finishes first-run setup by creating the admin account, setting the basestation password,
	 * sizing the file spaces per category and applying the encryption, certificate and protocol
	 * choices. Throws InitFileSpaceError if a file space cannot be initialised.
	 */
	void completeInitialSetup(String adminUsername,
							  String adminPassword,
							  boolean enableBasestationAuth,
							  String basestationPassword,
							  Map<Filesystem.FileSpaceCategory, Long> sizes,
							  boolean encryptEnabled, VdsCertificate vdsCertificate,
							  SecureProtocolPolicy secureProtocolPolicy
	) throws InitFileSpaceError;

	/**
	 * Set up complete system for the case where we're a slave server
	 */
	void setupInitialSystemForDatabaseServer(String serverPublicKey, boolean connectAsRoot, DatabaseType dbType)
		throws IOException;

	/** Complete the initial settings after a successful import from a ccvault system */
	void initialSetupCompleteForCCVault();

    /** Find a user that mimics the Unknown User. First it will search by username, then
	 * if needed will create the user with that username */
	PssUserOrGroup findOrCreateUnknownUser();

	/** Import basestation metadata that has been imported from CCVault */
	Basestation importBasestationMetadata(BasestationMetadata basestationInfo,
										  MetadataImportCache importCache);

	/** When the asset file has been imported for a station, the device record may no
	 *  impact its used space. Among other things, if this is the basestation record for the server
	 *  we need to update our own file space to match
	 */
	void updateAssetAfterImport(DeviceFile assetFile, long assetSize);

	/**
	 * Returns the logic that controls access to temporary files.
	 */
	TempFileAccessLogic tempFileAccessLogic();

	/**
	 * Returns the temporary directory used for wifi data.
	 */
	public File getWifiTempDir();


	/**
	 * Login a user whose Realm is enabled for OAuth2
	 */
	AuthenticateResult loginOAuth2User(AuthenticateCredentials credentials, 
									RealmSettings realmModel, 
									String RequiredRole,
									PssPermission permission, 
									String oauth2SessionId, 
									boolean permitUserCreation,
									UiBundle.Accessor bundle) throws PssLoginException;

	/**
	 * Login a user using singleSignon from external site
	 */
	AuthenticateResult loginSingleSignonUser(AuthProcessResponseDto authProcessResponse,
											 String permissionNeeded,
											 PssPermission convertedPermission,
											 boolean logOpenSingleSignon,
											 boolean iaMnRole,
											 RealmSettings realmSettings,
											 String ipAddress,
											 String serverClientVersion,
											 boolean authenticateProduct,
											 String requestedRole, boolean createUser, UiBundle.Accessor accessor)
		throws PssLoginException;

	/**
	 * Login a user using client certificate
	 */
	AuthenticateResult loginClientCertificateUser(String commonName, String role,
												  String ipAddress,
												  PssUserOrGroup assignedGroup,
												  PssPermission permissionNeeded,
												  boolean showDetailedEmailPermissionMessage,
												  boolean authenticateProduct,
												  String trustAnchorName) throws PssLoginException;

	/** Get the KmsLogic if this server is licenced properly for it */
	KmsLogic keyManagementServiceLogic();

    /**
     * Decide if it is worth trying to fetch the site secret. This will be true if we are using an external database,
	 * our site doesn't have a secret, and we don't know if we need the secret for connection
     */
    boolean isFetchSiteSecretUseful();

	/**
	 * Iterate over all exportable audit entry metadata for a given device
	 */
	void processAllAuditEntryMetadata(long lastAttemptedExportedAuditId,
									  MetadataBuilder mb,
									  QueryResultProcessor<AuditEntryMetadata> processor);

	/** Import exportable metadata for an audit entry */
	void importAuditEntryMetadata(List<AuditEntryMetadata> allAuditEntries, MetadataImportCache importCache);

	/**
	 * Iterate over all exportable geoLocationEntries for a given device
	 */
	void processAllGeoLocationEntryMetadata(long lastAttemptedGeoId,
											MetadataBuilder metadataBuilder,
											QueryResultProcessor<GeoFixEntryMetadata> processor);

	/**
	 * Imports geo fix entry metadata, using the cache to avoid repeating lookups during the
	 * import.
	 */
	void importGeoLocationEntryMetadata(List<GeoFixEntryMetadata> geoFixEntryMetadata,
										MetadataImportCache metadataImportCache);

	/**
	 * Iterate over all exportable charge entries for a given device
	 */
	void processAllChargeEntryMetadata(long lastAttemptedChargeId,
									   MetadataBuilder metadataBuilder,
									   QueryResultProcessor<ChargeEntryMetadata> resultsProcessor);

	/**
	 * Imports charge entry metadata, using the cache to avoid repeating lookups during the import.
	 */
	void importChargeEntryMetadata(List<ChargeEntryMetadata> profileMetadata,
								   MetadataImportCache metadataImportCache);

	/**
	 * Iterate over all exportable user pairing profiles for a given device
	 */
	void processAllUserPairingMetadata(long lastAttemptedPairingId, MetadataBuilder metadataBuilder,
									   QueryResultProcessor<UserPairingProfileMetadata> resultProcessor);

	/**
	 * Imports user pairing profile metadata, using the cache to avoid repeating lookups during the
	 * import.
	 */
	void importUserPairingProfileMetadata(List<UserPairingProfileMetadata> profileMetadata,
										  MetadataImportCache metadataImportCache);

	/**
	 * Iterate over all exportable officer preferences for a given device
	 */
	void processAllOfficerPreferencesMetadata(Long lastAttemptedId, MetadataBuilder metadataBuilder,
									   QueryResultProcessor<OfficerPreferencesMetadata> resultProcessor);

	/**
	 * Imports officer preferences metadata, using the cache to avoid repeating lookups during the
	 * import.
	 */
	void importOfficerPreferencesMetadata(ArrayList<OfficerPreferencesMetadata> profileMetadata,
										  MetadataImportCache metadataImportCache);

	/**
	 * Returns the TimeZoneLogic accessor.
	 */
	TimeZoneLogic timeZoneLogic();

	/**
	 * Returns the ApnLogic accessor.
	 */
	ApnLogic apnLogic();

	/**
	 * Returns the CalipsaRedactionLogic accessor.
	 */
	CalipsaRedactionLogic calipsaRedactionLogic();

	/**
	 * Returns the UsbTransferLogic accessor.
	 */
	UsbTransferLogic usbTransferLogic();

    /**
     * Return an object which can convert between encrypted key pairs and ones that we can use
     */
    KeyEncryptor getKeyEncryptor();

    /**
     * Access PAR functions
     */
    DeviceParLogic deviceParLogic();

    /**
     * Access attachment upload logic
     */
    AttachmentUploadLogic attachmentUploadLogic();

    /**
     * Callback interface for code that must wait until a Logic object has finished initialising
     * before using it.
     */
    interface LogicListener {
		/**
		 * Receives the Logic instance that has just completed initialisation, so the listener can
		 * use it without a separate lookup.
		 */
		void logicInitComplete(Logic logic);
	}
}
