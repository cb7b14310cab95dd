/*
 * Restores deleted videos into footage filespaces from local copies of their files, given as file
 * or folder arguments. doMain parses options and checks that the user is an OS administrator and
 * the expected service user. undeleteVideos then expands the arguments into files and opens a
 * controller for every local footage filespace. It builds a RecoveryInfo per file by matching
 * name, size, decryption and SHA-256 against videos in the database. Every result is printed, then
 * batch checks for duplicates, space and clashes run. Only with --apply is each file copied back
 * through its decryption cipher, its space reserved, its video record restored and an audit entry
 * written.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.incident.BinaryExpression;
import com.albenex.pss.manager.incident.BuiltInFunctionExpression;
import com.albenex.pss.manager.incident.ExpressionSourcePosition;
import com.albenex.pss.manager.incident.LiteralStringExpression;
import com.albenex.pss.manager.incident.Token;
import com.albenex.pss.manager.logic.PssFileType;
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
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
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
import com.albenex.pss.manager.logic.filestore.EncryptingFileStoreDriver;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreController;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreDriver;
import com.albenex.pss.manager.logic.filestore.FileStoreDriverFactory;
import com.albenex.pss.manager.logic.filestore.FileStoreDriverFactoryImpl;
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
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.RemoteWarningMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.DeviceFileDeletionInfo;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.EphemeralAccessUrlStore;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FootageFetchException;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentPermissionChecker;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.PssServerSessionImpl;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.ServerFilespaceState;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.DigestController;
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
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.CipherInputStream;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.manager.webserver.api.dto.IncidentShareReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.Range;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Logic to undelete deleted videos from a filespace or list of filespaces, using a list of locally-available copies of those videos
 */
public class UndeleteVideos extends ManageWithDb {

    /**
     * Files shorter than this many bytes are skipped by findFiles and never become candidates: a
     * 40-byte file is logged and ignored, while a 64-byte file is kept.
     */
    private static final int MIN_FILE_SIZE=64;
    private static final Log LOG = Log.makeLog();

    /**
     * Set by --apply. Without it undeleteVideos stops after reporting how many files are ready, so
     * the default run commits no database change and writes no filestore file.
     */
    boolean apply;
    /**
     * Set by --ignorebad. Lets the run continue when some files ended as CANNOT_RECOVER; those
     * files are simply left out of the undelete list.
     */
    boolean ignorebad;
    /**
     * Set by --ignorenoop. Lets the run continue when some files map to videos that are still
     * available (ALREADY_PRESENT); those are left untouched.
     */
    boolean ignorenoop;
    /**
     * Set by --ignoredel. A file whose scheduled deletion falls before the daysBeforeDelete cutoff
     * is still marked UNDELETE, with the message kept as delWarning and printed under its status
     * line.
     */
    boolean ignoredel;
    /**
     * Set by --overwrite. It allows a run in which a target path already exists in some filestore,
     * and it turns off the per-file existence check in undeleteFile, so writeOpen may then write
     * over an existing file.
     */
    boolean overwrite;
	/**
	 * Set by --skip-content-check. findValidFileCryptoCombinations then skips the MP4 header probe
	 * and offers every unencrypted and encrypted combination to the SHA-256 comparison instead.
	 */
	boolean skipContentCheck;
	/**
	 * Set by --touch. Sets the video's download timestamp to now, both in the trial evaluation in
	 * computeRecoveryInfo (rolled back) and in the committed update in undeleteFile.
	 */
	boolean touchFiles;


    /**
     * Signals a command-line problem. doMain catches it, prints its message if one was given, then
     * prints the usage text and returns 99.
     */
    private static class UsageException extends Exception
    {
        private static final long serialVersionUID = 4202839028026537261L;
        public UsageException() {}
        public UsageException(String message) { super(message); }
    }



    /* main() exits the process with the result code; doMain() can be invoked by other classes
     * without a System.exit.
     */
    public static void main(String[] args)
    {
        int exitCode=doMain(args);
        System.exit(exitCode);
    }

    /**
     * Returns a code instead of exiting. 0 after a completed run, including dry runs and runs with
     * nothing to undelete; 2 for a ProblemException; 3 for a login failure or a non-administrator;
     * 99 for bad usage; 1 for FileNotFoundException or any other throwable.
     */
    public static int doMain(String[] args)
    {
        try {
            // Collects the non-option arguments in command-line order; they are only resolved to
            // files after the service-user check.
            List<String> filenames=new ArrayList<>();
            // The administrator check comes before the temp directory and the database-backed
            // object are created, so a refused user gets exit code 3 and leaves nothing to clean
            // up.
            Subject subject=Authorisation.loginIfRequired();
            if (!Authorisation.isOsAdminSubject(subject)) {
                System.err.println("You must be an administrator to use this tool");
                return 3;
            }
            String serviceUserOverride=null;
			// Created before the tool object so the finally below can delete it however the run
			// ends. The same directory is handed to the driver factory and to every filestore
			// controller's owner.
			File tmpDir=Files.createTempDirectory("undeleteTemp").toFile();
            // try-with-resources closes the object, and with it the driver factory, before the
            // finally deletes tmpDir.
            try (UndeleteVideos obj = new UndeleteVideos()) {
            	obj.tmpDir=tmpDir;
	            // The index is advanced inside the body, which lets --service-user consume the
	            // following argument as its value.
	            for(int i=0; i<args.length; ) {
	                String arg=args[i++];
	                // Any argument starting with a dash is read as an option. A file whose name
	                // starts with a dash therefore cannot be named directly, though findFiles
	                // still reaches it through a parent folder argument.
	                if (arg.startsWith("-")) {
	                    try {
	                        if (arg.equals("--apply")) {
	                            obj.apply=true;
	                        } else if (arg.equals("--skip-content-check")) {
	                        	obj.skipContentCheck=true;
	                        } else if (arg.equals("--ignorebad")) {
	                            obj.ignorebad=true;
	                        } else if (arg.equals("--ignorenoop")) {
	                            obj.ignorenoop=true;
	                        } else if (arg.equals("--ignoredel")) {
	                            obj.ignoredel=true;
	                        } else if (arg.equals("--overwrite")) {
	                            obj.overwrite=true;
	                        } else if (arg.equals("--touch")) {
	                            obj.touchFiles=true;
	                        } else if (arg.equals("--service-user")) {
	                            // Takes the next argument. When --service-user is the last
	                            // argument, args[i++] throws ArrayIndexOutOfBoundsException, which
	                            // the catch below turns into the "Missing value" usage error.
	                            serviceUserOverride=args[i++];
	                        } else {
	                            throw new UsageException("Unexpected option "+arg);
	                        }
	                    } catch (ArrayIndexOutOfBoundsException e) {
	                        throw new UsageException("Missing value for "+arg);
	                    }
	                    continue;
	                }
	                // Everything else is treated as a path; whether it exists is only checked
	                // later, in sanitizeFilenames.
	                filenames.add(arg);
	            }
	            // With no paths the UsageException carries no message, so only the usage text is
	            // printed.
	            if (filenames.isEmpty()) {
	                throw new UsageException();
	            }
	            // Runs after parsing so that an explicit --service-user value can replace the
	            // expected service user. It must pass before any file or database work in
	            // undeleteVideos.
	            obj.verifyRunningAsServiceUser(serviceUserOverride);
	            obj.undeleteVideos(filenames);
            } finally {
            	IoUtil.deleteDir(tmpDir);
            }
            return 0;
        } catch(ProblemException e) {
            System.err.println(e.getMessage());
            return 2;
        } catch(LoginException e) {
            System.err.println(e.getMessage());
            return 3;
        } catch(UsageException e) {
            if (e.getMessage()!=null) {
                System.err.println(e.getMessage());
            }
            System.err.println("Usage:");
            System.err.println("UndeleteVideos [options] file ...");
            System.err.println(" --apply      - perform undeletes, rather than just checking if undelete is possible");
            System.err.println(" --ignorebad  - ignore files on the command line which cannot be undeleted");
            System.err.println(" --ignorenoop - ignore files on the command line which do not need to be undeleted");
            System.err.println(" --ignoredel  - undelete files even if they will be deleted soon");
            System.err.println(" --overwrite  - undelete files even if it means overwriting an existing file");
            System.err.println(" --touch      - mark files as newly downloaded to extend the deletion policy");
            System.err.println(" --skip-content-check - don't verify that MP4 files are valid.  This is only required to undelete a file which was corrupt when it was downloaded.");
            System.err.println(" --service-user <user>- specify the expected service user that the tool should be run as");
            return 99;
        } catch (FileNotFoundException e) {
            LOG.error(e, "You must run this as administrator to use this tool.");
            return 1;
        } catch (Throwable t) {
            LOG.error(t, "Unexpected error");
            return 1;
        }

    }

    /**
     * computeRecoveryInfo builds its cutoff as now plus this many days. With 2, a file due for
     * deletion in 36 hours is refused (or only warned about with --ignoredel), and one due in 3
     * days is accepted.
     */
    int daysBeforeDelete=2;						// files scheduled for deletion within this many days are not undeleted
    /**
     * Local footage filespaces read in initialiseFilestores. Deleted ones stay in this list but
     * get no controller.
     */
    private List<FileSpace> filespaces;
    /**
     * One controller per non-deleted footage filespace. Used for the overwrite checks and to find
     * the controller for the filespace reserved in undeleteFile.
     */
    private List<FileStoreController> controllers=new ArrayList<>();
    /**
     * The subset of controllers whose filespace has an encryption key; each one is tried as a
     * possible way the source file was encrypted.
     */
    private List<FileStoreController> encryptedControllers=new ArrayList<>();
    /**
     * Created only in initialiseFilestores, so it stays null if the run stops earlier; close
     * checks for that.
     */
    private FileStoreDriverFactoryImpl driverFactory;
    /**
     * Temporary directory owned by doMain, which creates it before the run and deletes it
     * afterwards.
     */
    private File tmpDir;

    /**
     * Used only to render the deletion-date explanation in computeRecoveryInfo's log line.
     */
    private final UiBundle.Accessor ui = UiBundle.getAccessor(null);

    /**
     * Private, so instances come only from doMain. The declared exceptions reach its handlers,
     * where LoginException maps to 3 and the rest to 1.
     */
    private UndeleteVideos() throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, LoginException,
            SQLException, IOException {}

    @Override
    public void close() {
        // The superclass is closed first, then the driver factory. The null check covers runs that
        // fail before initialiseFilestores builds the factory.
        super.close();
        if (driverFactory != null) {
            driverFactory.close();
        }
    }


    // Stub Logic for the file store drivers; only the key encryptor is provided.

    private class UndeleteVideosLogicImpl implements Logic {

        /**
         * Passed to the driver factory in initialiseFilestores. Apart from getKeyEncryptor, every
         * member does nothing or returns null, false, zero or an empty collection, so a driver
         * that asks this Logic for anything else gets no service back; quit likewise does nothing.
         */
        @Override public void quit(){}
        @Override public DeviceLogic deviceLogic() {return null;}
        @Override public GridLogic gridLogic() { return null; }
        @Override public DockControllerLogic dockControllerLogic() { return null; }
        @Override public ReplicationLogic replicationLogic() { return null; }
        @Override public FileStorageLogic fileStorageLogic() { return null; }
        @Override public ExportLogic exportLogic() { return null; }
        @Override public BoxExportLogic boxExportLogic() { return null; }
        @Override public IncidentLogic incidentLogic() { return null; }
        @Override public CRSLogic crsLogic(){ return null; }
        @Override public RfidLogic rfidLogic() { return null; }
        @Override public ThemeResourceLogic themeResourceLogic() { return null; }
        @Override public ReportLogic reportLogic(){ return null; }
        @Override public ScheduledReportLogic scheduledReportLogic(){ return null; }
        @Override public VdsLogic vdsLogic() {return null;}
        @Override public VdsIncidentLogic vdsIncidentLogic() {return null;}
        @Override public PlatformLogic platformLogic() {return null;}
        @Override public EvacuationLogic evacuationLogic(){ return null; }
        @Override public EphemeralAccessUrlStore ephemeralAccessUrlStore() { return null; }
        @Override public NotificationLogic notificationLogic() { return null; }
        @Override public SystemHealthCheckLogic systemHealthCheckLogic() { return null; }
        @Override public VideoEdgeNvrLogic videoEdgeNvrLogic() { return null; }
        @Override public TwoFactorAuthenticationLogic twoFactorAuthenticationLogic(){ return null; }
        @Override public AuditLogic auditLogic() { return null; }
        @Override public ClearanceLogic clearanceLogic() { return null; }
        @Override public LicenceLogic licenceLogic() { return null; }
        @Override public LocaleLogic localeLogic() { return null; }
        @Override public ComputerAnalysisLogic computerAnalysisLogic() { return null; }
        @Override public CustomFieldsLogic customFieldsLogic() { return null; }
        @Override public ImportLogic importLogic() { return null; }
        @Override public OnvifLogic onvifLogic() { return null; }
        @Override public CCVaultLogic ccVaultLogic() { return null; }
        @Override public PasswordComplexityLogic passwordComplexityLogic() { return null; }
        @Override public UserAndGroupLogic userAndGroupLogic() { return null; }
        @Override public RoleLogic roleLogic() { return null; }
        @Override public TvmLogic tvmLogic() { return null; }
        @Override public OAuth2Logic oAuth2Logic() { return null; }
        @Override public UserRelationsLogic userRelationsLogic() { return null; }
        @Override public CertificateLogic certificateLogic() { return null; }
        @Override public CompanionAppLogic companionAppLogic() { return null; }
        @Override public VideoFileLogic videoLogic() { return null; }
        @Override public ReservationLogicHelper reservationHelper() { return null; }
        @Override public ShareableKeyLogic shareableKeyLogic() { return null; }
        @Override public SelfServiceLogic selfServiceLogic() { return null; }
        @Override public SettingsLogic settingsLogic() { return null; }
        @Override public UserImportLogic userImportLogic() { return null; }
        @Override public MapsLogic mapsLogic() { return null; }
        @Override public IrisLogic irisLogic() { return null; }
        @Override public StreamingLogic streamingLogic() { return null;}
        @Override public FIPSProxyLogic fipsProxyLogic() { return null;}
        @Override public RecordingExportLogic recordingExportLogic() { return null; }
        @Override public CCAwareLogic ccAwareLogic() { return null; }
        @Override public BackupsLogic backupsLogic() { return null; }
        @Override public CryptshareLogic cryptshareLogic() { return null; }
        @Override public EvidenceComLogic evidenceComLogic() { return null; }
        @Override public AurorLogic aurorLogic() { return null; }
        @Override public JustizboxLogic justizboxLogic() { return null; }
        @Override public CustomFieldValidationLogic customFieldValidationLogic() { return null; }
        @Override public VisitLogic visitLogic() { return null; }
        @Override public WatermarkLogic watermarkLogic() { return null; }
        @Override public ConnectionInfoService connectionInfoService() { return null; }
        @Override public SteganographyLogic steganographyLogic() { return null; }
        @Override public PendoAnalyticsLogic pendoAnalyticsLogic() { return null; }
        @Override public MsiPortalLogic msiPortalLogic() { return null; }
        @Override public FeedsLogic feedsLogic() { return null; }


        /**
         * Returns null. The driver factory gets its settings from the outer object's getSettings,
         * passed separately in initialiseFilestores.
         */
        @Override
        public SettingsController getSettings()
        {
            return null;
        }

        @Override
        public SettingsValidator.SettingsUpdateReport updateFileSpace(SettingsController.FileSpaceUpdateLock lockedSettings, FileSpace updatedFileSpace, AuditSession auditSession) {
            return null;
        }

        @Override
        public String getSchemaFingerprint() {
            return "";
        }

        @Override
        public InitSettings getInitSettings() {
            return null;
        }

        @Override
        public Site getSite() {
            return null;
        }

        @Override
        public boolean hasDefaultFileSpaceEncryption() {
            return false;
        }

        @Override
        public boolean isFileSpaceAccessibleToThisServer(FileSpace fs) {
            return false;
        }

        /**
         * An empty immutable set: no client sessions exist in this process.
         */
        @Override
        public Set<PssServerSessionImpl> getClientSessions() {
            return Set.of();
        }

        @Override
        public void suspendEarlyPurge() {

        }

        @Override
        public void unsuspendEarlyPurge() {

        }

        @Override
        public void requestEarlyPurge() {

        }

        @Override
        public void resetDeviceDiscovery(boolean deviceDiscoveryEnabled) {

        }

        @Override
        public void fileSpaceUpgraded(FileSpace fs) {

        }

        /**
         * The recovery callbacks return null or do nothing. This tool restores videos only through
         * its own undeleteFile path.
         */
        @Override
        public DeviceFile recoverDeviceFile(FileSpace fileSpace, Device device, String fileName, Date lastModified, long size) {
            return null;
        }

        @Override
        public BackupFile recoverBackupFile(FileSpace fileSpace, String fileName, Date lastModified, long size) {
            return null;
        }

        @Override
        public void recoverExportDir(FileSpace fileSpace, ExportJob export, Long size) {

        }

        @Override
        public void recoverReportDir(FileSpace fileSpace, ReportJob report, Long size) {

        }

        /**
         * Deletes nothing and reports no deletion failures.
         */
        @Override
        public List<LogicImpl.FileDeletionFailure> deleteDeviceFiles(Collection<? extends DeviceFile> deviceFiles, AuditSession auditSession, boolean preserveData) {
            return List.of();
        }

        @Override
        public void editIncidentSecurity(Incident incident, Boolean restricted, PssUserOrGroup owner, Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares,
                AuditSession auditSession, IncidentShareReasonAdto shareReasons) {

        }

        @Override
        public DeviceAuxFile saveOrGetDeviceAuxFileForFileName(Device device, String fileName, Date lastModifiedTime) {
            return null;
        }

        @Override
        public DeviceAuxFile updateDeviceAuxFileAfterDownload(DeviceAuxFile auxFile, long finalFileSize) {
            return null;
        }

        @Override
        public DownloadManager getDownloadManager() {
            return null;
        }

        @Override
        public VideoFile downloadCompleted(DownloadImpl download) {
            return null;
        }

        @Override
        public boolean hasLiveDownloads() {
            return false;
        }

        /**
         * The space reservation callbacks return null or do nothing. The tool reserves footage
         * space directly through the database in undeleteFile.
         */
        @Override
        public ExportJob reserveSpaceForExportJob(ExportJob job, long maxBytesUsedEstimate) throws FilesystemFull, FileStoreUnavailableException {
            return null;
        }

        @Override
        public void finalizeExportJobSpace(ExportJob job, long spaceConsumed) {

        }

        @Override
        public boolean isSpaceAvailableForAttachment(AttachedFile attachment, long size) {
            return false;
        }

        @Override
        public AttachedFile reserveSpaceForAttachment(AttachedFile attachment, long attachmentSize) throws FilesystemFull, FileStoreUnavailableException {
            return null;
        }

        @Override
        public MovingFileSpaceObject reserveSpaceForMovingFile(MovingFileSpaceObject movingFile, long size, FileSpace srcFileSpace, FileSpace destFileSpace)
                throws FilesystemFull, FileStoreUnavailableException, MovingObjectAllocatedInOwnFilespaceException {
            return null;
        }

        @Override
        public void unreserveSpaceForAttachment(AttachedFile attachment) {

        }

        @Override
        public void attachmentUploaded(AttachedFile attachment) {

        }

        /**
         * Reports zero used or reserved bytes here, and an empty array from getStorageUse below;
         * real reservations are made through ctxt.db.fileSpaces in undeleteFile.
         */
        @Override
        public long getUsedOrReservedBytes(FileSpace fs) {
            return 0;
        }

        @Override
        public long[] getStorageUse() {
            return new long[0];
        }

        @Override
        public File getAppTempDir() {
            return null;
        }

        @Override
        public File getTempExportDir() {
            return null;
        }

        @Override
        public File getDownloadTempDir() throws IOException {
            return null;
        }

        /**
         * No permission is ever granted through this object.
         */
        @Override
        public boolean havePermission(PssSubject subject, PssPermission permission) {
            return false;
        }

        /**
         * Audit entries passed to these log methods are dropped. undeleteFile saves its
         * FOOTAGE_REINSTATE entry directly through the database context instead.
         */
        @Override
        public void log(AuditEntry event) {

        }

        @Override
        public void log(AuditEntry entry, boolean triggerMetadataReplication) {

        }

        @Override
        public void log(AuditEntry entry, List<AuditLogTranslation> translations) {

        }

        @Override
        public AuditFilterUser findAuditFilterUserByUsername(String username) {
            return null;
        }

        @Override
        public void findAuditReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] ignoredEvents, QueryResultProcessor<AuditEntry> resultProcessor) {

        }

        @Override
        public void userLoggingOff(AuditSession auditSession) {

        }

        @Override
        public void logMultipleFromDeviceIgnoringDuplicates(List<AuditEntry> events) {

        }

        @Override
        public AuditUser getAuditEntryUser(PssUserOrGroup pssUser, DomainUser domainUser) {
            return null;
        }

        @Override
        public AuditUser getAuditEntryUser(AuditUserMetadata userMetadata) {
            return null;
        }

        @Override
        public AuditSession getAuditSession(AuditSessionMetadata auditSessionMeta, VdsSiteController viaSite, boolean viaCentre) {
            return null;
        }

        /**
         * Warnings are discarded, as the filestore controller owners in initialiseFilestores also
         * discard broken warnings.
         */
        @Override
        public void addWarning(Warning warning) {

        }

        @Override
        public void clearWarning(Warning warning) {

        }

        @Override
        public <T extends Warning> List<T> getWarnings(Class<T> warningClass) {
            return List.of();
        }

        @Override
        public List<RemoteWarning> getWarnings(VdsSiteAccount vdsSiteAccount) {
            return List.of();
        }

        @Override
        public void clearWarnings(VdsSiteAccount vdsSiteAccount) {

        }

        @Override
        public void importWarningMetadata(List<RemoteWarningMetadata> pendingWarnings, VdsSiteAccount vdsSiteAccount, MetadataImportCache importCache) {

        }

        @Override
        public AppMonitor getAppMonitor() {
            return null;
        }

        @Override
        public List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted) {
            return List.of();
        }

        @Override
        public void addServerListener(PssServerListener listener) {

        }

        @Override
        public void removeServerListener(PssServerListener listener) {

        }

        @Override
        public UiBundle.Accessor getServerBundle() {
            return null;
        }

        @Override
        public void refreshServerBundle() {

        }

        @Override
        public long getLatestDiscoverySequenceNumberSent() {
            return 0;
        }

        @Override
        public TrustAnchorsManager getTrustAnchorManager(StoredCertificateType storedCertificateType) {
            return null;
        }

        @Override
        public VmaLogic vmaLogic() {
            return null;
        }

        @Override
        public VdsClient getVdsClient() {
            return null;
        }

        @Override
        public File getVdsExportTempDir() {
            return null;
        }

        /**
         * Never reports the process as shutting down.
         */
        @Override
        public boolean isShuttingDown() {
            return false;
        }

        @Override
        public void addLongTask(Runnable task) {

        }

        @Override
        public ScheduledFuture<?> scheduleLongTask(Runnable r, long time, TimeUnit unit) {
            return null;
        }

        @Override
        public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType) {
            return null;
        }

        @Override
        public void restart() {

        }

        @Override
        public boolean exportDatabase(File file) {
            return false;
        }

        @Override
        public ServiceResource exportDatabase(boolean useGzip) throws IOException {
            return null;
        }

        @Override
        public ServiceResource createServiceResource(String name, File file) throws IOException {
            return null;
        }

        @Override
        public File getServiceResourceFile(ServiceResource resource) throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource {
            return null;
        }

        @Override
        public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length) {
            return null;
        }

        @Override
        public void appendServiceResourceChunk(ServiceResource resource, ServiceResource.ServiceResourceChunk chunk) throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException {

        }

        @Override
        public void deleteServiceResource(ServiceResource resource, boolean deleteFile) throws ServiceResource.UnsupportedServiceResource {

        }

        @Override
        public long getServiceUptime() {
            return 0;
        }

        @Override
        public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNew, boolean mayHaveNewPath) {
            return null;
        }

        /**
         * Never frozen, and checkNotFrozen below never throws, so frozen-state checks made through
         * this object always pass.
         */
        @Override
        public boolean isServerFrozen() {
            return false;
        }

        @Override
        public void checkNotFrozen() throws FileStoreUnavailableException {

        }

        @Override
        public void setServerFilespaceState(ServerFilespaceState state) {

        }

        @Override
        public void checkBrokenFileSpaces() {

        }

        /**
         * The lock methods do nothing and never throw, so no lock request or release made through
         * this object is refused.
         */
        @Override
        public void renewLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException {

        }

        @Override
        public void tryLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException {

        }

        @Override
        public void tryUnlock(Set<Lockable> lockKeys, LockOwner exprectedLockOwner, boolean isReadLock) throws UnableToUnlockException {

        }

        @Override
        public void removeLocks(LockOwner owner) {

        }

        @Override
        public Timer getSystemEventTimer() {
            return null;
        }

        @Override
        public void swapAllocations(FileSpaceObject srcObj, MovingFileSpaceObject destAlloc, Long revisedAllocationSize) {

        }

        @Override
        public DeviceFile reserveSpaceForDeviceFile(DeviceFile file, long bytes, Date minAge) throws FilesystemFull, FileStoreUnavailableException, FileDeletedException {
            return null;
        }

        @Override
        public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge, FileSpace destFileSpace) throws FileStoreUnavailableException, FilesystemFull {
            return null;
        }

        @Override
        public void increaseSpaceForDeviceFile(DeviceFile file, long bytes) throws FilesystemFull, FileDeletedException {

        }

        @Override
        public DeviceFile unreserveDeviceFileSpace(DeviceFile file) {
            return null;
        }

        @Override
        public LockedFileStoreFile getLockedExportOutputFile(ExportJob file) throws FileStoreLockException {
            return null;
        }

        /**
         * Lookups of filestore files and directories by object all return null. The tool resolves
         * paths itself, through its FileStoreController instances and VideoFile.getPath.
         */
        @Override
        public FileStoreDir getFileStoreDirUnsafe(FileSpaceObject obj) {
            return null;
        }

        @Override
        public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
            return null;
        }

        @Override
        public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException {
            return null;
        }

        @Override
        public ExclusiveFileStoreDir getExclusiveFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
            return null;
        }

        @Override
        public FileStoreFile getFileStoreFileUnsafe(FileSpaceObject obj) {
            return null;
        }

        @Override
        public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj) throws FileStoreLockException {
            return null;
        }

        @Override
        public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException {
            return null;
        }

        @Override
        public ExclusiveFileStoreFile getExclusiveFileStoreFile(FileSpaceObject obj) throws FileStoreLockException {
            return null;
        }

        @Override
        public FileStoreFileRefResolver getFileStoreFileRefResolver() {
            return null;
        }

        @Override
        public File getMarkerFile(long fileSpaceId) throws FileStoreUnavailableException {
            return null;
        }

        @Override
        public void unreserveAndDeleteMovingFileSpaceObject(MovingFileSpaceObject fsObj) {

        }

        @Override
        public ImportTemp reserveSpaceForImportTemp(ImportTemp importTemp, long bytes) throws FilesystemFull, FileStoreUnavailableException {
            return null;
        }

        @Override
        public ImportTemp unreserveImportTempFileSpace(ImportTemp importTemp) {
            return null;
        }

        @Override
        public boolean validateServerSessionAuthenticationToken(String authenticationToken) {
            return false;
        }

        @Override
        public CodecManager getCodecManager() {
            return null;
        }

        @Override
        public void updateVdsSiteExport(VdsSiteExport siteExport) {

        }

        @Override
        public boolean cancelVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
            return false;
        }

        @Override
        public boolean retryVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
            return false;
        }

        @Override
        public VdsSiteExport findOrCreateVdsFootageExport(AuditSession auditSession, VideoFile video, boolean retryIfFailed, Incident autoFetchIfRequiredForIncident) throws FootageFetchException {
            return null;
        }

        /**
         * No database contexts are offered here. The tool's own contexts come from
         * createOuterContext, createReadOnlyContext and createContext on the outer object.
         */
        @Override
        public PssHibernateThreadContext getReadOnlyContext() {
            return null;
        }

        @Override
        public PssHibernateThreadContext getContext() {
            return null;
        }

        @Override
        public PssHibernateThreadContext getOuterContext(boolean joinable) {
            return null;
        }

        @Override
        public PssUserOrGroup importDeviceOperatorMetadata(DeviceOperatorMetadata metadata, MetadataImportCache importCache) {
            return null;
        }

        @Override
        public AuditUser importAuditUser(AuditUserMetadata userMetadata, MetadataImportCache importCache) {
            return null;
        }

        @Override
        public AuditLocation importAuditLocation(AuditLocationMetadata locationMetadata, Basestation fromBasestation, MetadataImportCache importCache) {
            return null;
        }

        @Override
        public void applyDeletionPolicy(AuditSession auditSession) {

        }

        @Override
        public DeletionThreadFailWarning cleanupUnusedAttachments(DeletionPolicy policy, AuditSession auditSession) {
            return null;
        }

        @Override
        public void addAttachedFilePurgeTask() {

        }

        @Override
        public File getDefaultFileSpaceParentDir() {
            return null;
        }

        @Override
        public void purgeDeletionThread() throws InterruptedException {

        }

        @Override
        public PasswordValidationReport validatePasswordForCredentials(Credentials credentials, boolean skipMinPasswordAgeCheck, UiBundle.Accessor uiBundle) {
            return null;
        }

        @Override
        public void setDefaultWifiProfile(WifiProfile profile, AuditSession auditSession) {

        }

        @Override
        public WifiProfile getDefaultWifiProfile() {
            return null;
        }

        @Override
        public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile profile, AuditSession auditSession) {

        }

        @Override
        public VehicleNetworkProfile getDefaultVehicleNetworkProfile() {
            return null;
        }

        @Override
        public Discovery getDiscovery() {
            return null;
        }

        @Override
        public void fireConfigurationChanged(ConfigChangeInfo changes) {

        }

        @Override
        public void updateVdsSite(VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear, AuditSession auditSession) {

        }

        @Override
        public MediaResourceStore getMediaResourceStore() {
            return null;
        }

        @Override
        public VdsSiteExport findOrCreateVdsMetadataExport(AuditSession auditSession, VdsSiteAccount siteAccount, boolean incremental) {
            return null;
        }

        @Override
        public LiveStatsTracker getLiveStatsTracker() {
            return null;
        }

        @Override
        public GenetecGateway getGenetecGateway() {
            return null;
        }

        @Override
        public void bandwidthRuleUpdated(VdsSiteBandwidthRule newRule, AuditSession auditSession) {

        }

        @Override
        public Incident updateIncident(Incident incident, Incident clonedFrom, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device,
                Set<PssUserOrGroup> autoIncidentShares) {
            return null;
        }

        @Override
        public Incident updateIncident(Incident incident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap, AuditSession auditSession, IncidentPermissionChecker permissionChecker,
                Device device, Set<PssUserOrGroup> autoIncidentShares, List<CalipsaRedactionLogic.ClipToRenderMapping> priorClipAssociations) {
            return null;
        }

        @Override
        public void importIncidentMetadata(List<IncidentMetadata> incidentMetadata, MetadataImportCache importCache, Settings.AutoFetchFootageMode autoFetchFootageMode, VdsSiteAccount vdsSiteAccount) {

        }

        @Override
        public WebServerController getWebServerController() {
            return null;
        }

        @Override
        public VdsAuthenticationManagerLogic getVdsAuthenticationManagerLogic() {
            return null;
        }

        @Override
        public PlayQuality getDefaultPlayQuality(String addr) {
            return null;
        }

        @Override
        public void unreserveExportJobFileSpace(ExportJob job) {

        }

        @Override
        public boolean productionMode() {
            return false;
        }

        @Override
        public void firePlatformChangeStatusUpdated(PlatformChangeReportAdto platformChangeRequestReport) {

        }

        @Override
        public boolean isUsingExternalDatabase() {
            return false;
        }

        @Override
        public InitialSetupMode getInitialSetupRequired() {
            return null;
        }

        @Override
        public void completeInitialSetup(String username, String password, boolean encryptFileSpaces, String storageLocation, Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes,
                boolean useSsl, VdsCertificate certificate, SecureProtocolPolicy secureProtocolPolicy) throws InitFileSpaceError {

        }

        @Override
        public void setupInitialSystemForDatabaseServer(String connectionString, boolean managedDb, DatabaseType databaseType) throws IOException {

        }

        @Override
        public void initialSetupCompleteForCCVault() {

        }

        @Override
        public PssUserOrGroup findOrCreateUnknownUser() {
            return null;
        }

        @Override
        public Basestation importBasestationMetadata(BasestationMetadata metadata, MetadataImportCache importCache) {
            return null;
        }

        @Override
        public void updateAssetAfterImport(DeviceFile videoFile, long finalFileSize) {

        }

        @Override
        public TempFileAccessLogic tempFileAccessLogic() {
            return null;
        }

        @Override
        public File getWifiTempDir() {
            return null;
        }

        @Override
        public AuthenticateResult loginOAuth2User(AuthenticateCredentials credentials, RealmSettings realmSettings, String machineName, PssPermission permission, String originUrl,
                boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
            return null;
        }

        @Override
        public AuthenticateResult loginSingleSignonUser(AuthProcessResponseDto windowsIdentity, String machineName, PssPermission permission, boolean userAgreementConfirmed, boolean created,
                RealmSettings realmSettings, String requestedUrl, String loginUrlCode, boolean nameMapsToEmailAddress, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
            return null;
        }

        @Override
        public AuthenticateResult loginClientCertificateUser(String originalName, String machineName, String usedName, PssUserOrGroup user, PssPermission permission, boolean userAgreementConfirmed,
                boolean created, String requestedUrl) throws PssLoginException {
            return null;
        }

        @Override
        public KmsLogic keyManagementServiceLogic() {
            return null;
        }

        @Override
        public boolean isFetchSiteSecretUseful() {
            return false;
        }

        @Override
        public void processAllAuditEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<AuditEntryMetadata> processor) {

        }

        @Override
        public void importAuditEntryMetadata(List<AuditEntryMetadata> logEntryMetadata, MetadataImportCache importCache) {

        }

        @Override
        public void processAllGeoLocationEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<GeoFixEntryMetadata> processor) {

        }

        @Override
        public void importGeoLocationEntryMetadata(List<GeoFixEntryMetadata> geoLocationEntryMetadata, MetadataImportCache importCache) {

        }

        @Override
        public void processAllChargeEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<ChargeEntryMetadata> processor) {

        }

        @Override
        public void importChargeEntryMetadata(List<ChargeEntryMetadata> chargeEntryMetadata, MetadataImportCache importCache) {

        }

        @Override
        public void processAllUserPairingMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<UserPairingProfileMetadata> processor) {

        }

        @Override
        public void importUserPairingProfileMetadata(List<UserPairingProfileMetadata> userPairingProfileMetadata, MetadataImportCache importCache) {

        }

        @Override
        public void processAllOfficerPreferencesMetadata(Long start, MetadataBuilder metadataBuilder, QueryResultProcessor<OfficerPreferencesMetadata> processor) {

        }

        @Override
        public void importOfficerPreferencesMetadata(ArrayList<OfficerPreferencesMetadata> pendingOfficerPreferencesEntries, MetadataImportCache importCache) {

        }

        @Override
        public TimeZoneLogic timeZoneLogic() {
            return null;
        }

        @Override
        public ApnLogic apnLogic() {
            return null;
        }

        @Override
        public CalipsaRedactionLogic calipsaRedactionLogic() {
            return null;
        }

        @Override
        public UsbTransferLogic usbTransferLogic() {
            return null;
        }

        /**
         * The only member returning a real object. It creates a new UndeleteVideosEncryptor on
         * every call rather than sharing one.
         */
        @Override
        public KeyEncryptor getKeyEncryptor() {
            return new UndeleteVideosEncryptor();
        }

        @Override
        public DeviceParLogic deviceParLogic() {
            return null;
        }

        @Override
        public AttachmentUploadLogic attachmentUploadLogic() {
            return null;
        }

        @Override
        public Device configureDevice(DeviceMetadata deviceMetadata) {
            return null;
        }

        @Override
        public void exportKey(Key key, File outputFile, AuditSession auditSession) throws IOException {

        }

        @Override
        public List<AuditEntry> findAuditEntries(Basestation basestation, Date startDate, Date endDate, Device device, AuditEntry.EventType eventType, String videoFileUrn, String exportJobSignature,
                IncidentReference incidentReference, Digest digest, AuditFilterUser user, String signatureFilter, String textFilter, boolean ascending, Integer startRow, Integer maxRows) {
            return List.of();
        }

        @Override
        public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] ignoredEvents) {
            return 0;
        }

        @Override
        public List<Device> getConfiguredDevices() {
            return List.of();
        }

        @Override
        public void purgeAppTempDir() {

        }

        @Override
        public Incident getIncident(long id) {
            return null;
        }

        @Override
        public void processAllIncidentMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<IncidentMetadata> processor) {

        }

        @Override
        public VdsSiteAccount getVdsSiteAccountForVdsSiteExportRetry(VdsSiteExport export) {
            return null;
        }

        @Override
        public void vdsSiteExportInitiated(VdsSiteExport siteExport) throws IOException {

        }

        @Override
        public VdsSiteExport findVdsSiteExport(VdsSiteController site, String vdsSiteExportIdentifier, String siteExportSignature) {
            return null;
        }

        @Override
        public void addVdsSiteExport(VdsSiteExport siteExport, AuditSession auditSession) {

        }

        @Override
        public Long getVdsSiteMetadataVersionWindowStart(VdsSiteAccount siteAccount) {
            // Returns zero rather than null as the version window start.
            return 0L;
        }

        @Override
        public void recordVdsSiteMetadataVersionWindowAfterImport(VdsSiteAccount siteAccount, Range<Long> versionWindow) {

        }

        @Override
        public boolean changePssUserPassword(LoginType loginType, Credentials oldCredentials, Credentials newCredentials, String machineName) throws PssLoginException {
            return false;
        }

        @Override
        public boolean validateRoleElevation(AuthenticateCredentials credentials, String machineName) throws PssLoginException {
            return false;
        }

        @Override
        public AuthenticateResult loginPssUser(AuthenticateCredentials credentials, String machineName, PssPermission pssPermission, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle)
                throws PssLoginException {
            return null;
        }

        @Override
        public AuthenticateResult loginPssUserForRtsp(AuthenticateCredentials credentials, String machineName) throws PssLoginException {
            return null;
        }

        @Override
        public void updateSilo(Silo silo, AuditSession auditSession) {

        }

        @Override
        public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo clientConnectInfo) throws PssLoginException {
            return null;
        }

        @Override
        public List<AuditFilterUser> getAllAuditableUsers() {
            return List.of();
        }

        @Override
        public long getReplicationVersionNumberLessThanAllFutureVersionNumbers() {
            return 0;
        }

    }


    /**
     * Key encryptor supplied through UndeleteVideosLogicImpl.getKeyEncryptor. Every method returns
     * null, a zero-length array, an empty string or false, and none of them throws.
     */
    private class UndeleteVideosEncryptor implements KeyEncryptor
    {

        @Override public String newEncryptionKey() throws EncryptionKeyException { return null;}
        @Override public byte[] getKeyData() throws ScrambleKeyMissingException { return new byte[0]; }
        @Override public byte[] encryptBytes(byte[] cleartext) throws ScrambleKeyMissingException { return new byte[0]; }
        @Override public byte[] decryptBytes(byte[] cyphertext) throws KeyInvalidException, ScrambleKeyMissingException { return new byte[0]; }
        @Override public String encrypt(String data) throws ScrambleKeyMissingException { return ""; }
        @Override public String encrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, EncryptionFailureException { return ""; }
        @Override public String decrypt(String data) throws ScrambleKeyMissingException, KeyInvalidException { return ""; }
        @Override public String decrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException { return ""; }
        @Override public byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException { return new byte[0]; }
        @Override public byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException { return new byte[0]; }
        @Override public String encrypt(String keyId, String data) throws EncryptionKeyException { return ""; }
        @Override public String encrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, EncryptionFailureException { return ""; }
        @Override public String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException { return ""; }
        @Override public String decrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException { return ""; }
        @Override public boolean isKeyOk() { return false; }

    }



    /**
     * Recursively collects regular files under f into result, in the order listFiles returns them.
     * A plain file argument is handled the same way as a directory entry, and files under
     * MIN_FILE_SIZE are logged and skipped.
     */
    private void findFiles(List<File> result, File f) {
        if (f.isDirectory()) {
            for(File subf: f.listFiles()) {
                findFiles(result, subf);
            }
        } else if (f.length()<MIN_FILE_SIZE) {
            // too short to contain any video data
            LOG.info("Ignoring %s - length %s is too short to be a valid file", f, f.length());
        } else {
            result.add(f);
        }
    }

    /**
     * Class used to determine how a videofile is encrypted.
     *
     * If encryptedFilespace is null, the file is not encrypted.
     */
    private class EncryptionInfo
    {
        /**
         * Controller of the encrypted filespace the file is assumed to come from, or null for an
         * unencrypted file.
         */
        FileStoreController encryptedFilespace;
        /**
         * Filestore path of the candidate video, passed to the driver to create a cipher for that
         * file; null when the file is unencrypted.
         */
        String path;
        public EncryptionInfo(FileStoreController encryptedFilespace, String path)
        {
            this.encryptedFilespace=encryptedFilespace;
            this.path=path;
        }
        /**
         * Returns an identity NullCipher when unencrypted, so the same CipherInputStream code
         * serves both cases. For an encrypted filespace the driver must be an
         * EncryptingFileStoreDriver; otherwise an Error is thrown, which bypasses the
         * ProblemException handling and ends doMain with code 1.
         */
        public Cipher createDecryptionCipher() throws IOException
        {
            if (encryptedFilespace==null) return new NullCipher();

            FileStoreDriver driver=encryptedFilespace.getDriver();
            if (!(driver instanceof EncryptingFileStoreDriver)) {
                throw new Error("Don't know how to decrypt filespace "+encryptedFilespace);
            }
            EncryptingFileStoreDriver edriver=(EncryptingFileStoreDriver)driver;
            return edriver.createDecryptCipherForFile(path);
        }
        public boolean isEncrypted()
        {
            return encryptedFilespace!=null;
        }
    }


    /**
     * UNDELETE means the file can be restored, ALREADY_PRESENT means its video is still available,
     * and CANNOT_RECOVER is the default that covers every failure path.
     */
    private enum RecoveryResult { UNDELETE, ALREADY_PRESENT, CANNOT_RECOVER };

    /**
     * Outcome for one source file: the matched video, how to decrypt the file, its size, the
     * printed message and an optional deletion warning. It starts as CANNOT_RECOVER with message
     * "?", and only computeRecoveryInfo moves it to another result.
     */
    private class RecoveryInfo
    {
        File f;
        long size;
        VideoFile vf;
        EncryptionInfo crypto;
        RecoveryResult result=RecoveryResult.CANNOT_RECOVER;
        String message="?";
        String delWarning;

        /**
         * Used when no video could be matched, so vf and crypto stay null. Such an entry is only
         * printed as CANNOT_RECOVER and never enters the undelete list.
         */
        public RecoveryInfo(File f, long size)
        {
            this.f=f;
            this.size=size;
        }

        /**
         * Used for each file/crypto candidate. size is the source file's length, which later sets
         * the space reserved.
         */
        public RecoveryInfo(File f, long size, VideoFile vf, EncryptionInfo crypto)
        {
            this.f=f;
            this.size=size;
            this.vf=vf;
            this.crypto=crypto;
        }

        /**
         * Returns this so a failure path can set the message and return in one statement.
         */
        public RecoveryInfo setMessage(String error)
        {
            this.message=error;
            return this;
        }

        /**
         * Set only when --ignoredel lets a file due for deletion soon through; printed under the
         * file's status line.
         */
        public void setDelWarning(String delWarning)
        {
            this.delWarning=delWarning;
        }
    }


    /**
     * Probe applied to the decrypted stream; true means the leading bytes look like the expected
     * format.
     */
    interface ContentValidChecker
    {
    	boolean isValid(InputStream stream) throws IOException;
    }


    /**
     * Evaluates each file in its own outer context and always rolls it back, so the trial changes
     * to the video entity are never saved. A ProblemException becomes a CANNOT_RECOVER entry
     * carrying its message, so the other files are still evaluated; IOException and other
     * exceptions propagate and end the run.
     */
    private RecoveryInfo computeRecoveryInfo(File f) throws IOException, ProblemException
    {
        try (PssHibernateThreadContext ctxt = createOuterContext()) {
            try {
                return computeRecoveryInfo(ctxt, f);
            } catch (ProblemException e) {
                // f.length() is reported as the size, so failed files still show a byte count in
                // the summary.
                return new RecoveryInfo(f, f.length()).setMessage(e.getMessage());
            } finally {
                ctxt.rollback(); // no changes
            } // throw for other exception types
        }
    }

    /**
     * Chains three matching stages (name and size, then decryption, then SHA-256); each throws
     * ProblemException when it cannot narrow to a usable candidate. It then checks the matched
     * video's state and deletion schedule.
     */
    private RecoveryInfo computeRecoveryInfo(PssHibernateThreadContext ctxt, File f) throws IOException, ProblemException
    {
        List<VideoFile> videosWithNameAndSize=findVideosWithSameNameAndSize(ctxt, f);
        List<RecoveryInfo> recoveryInfoList=findValidFileCryptoCombinations(f, videosWithNameAndSize);
        RecoveryInfo ri=findRecoveryInfoBySha256Match(f, recoveryInfoList);

        // A video that is still available needs no undelete. The message tells whether its
        // deletion is only requested (recoverable in the UI) or not requested at all.
        if (ri.vf.isAvailable()) {
            ri.result=RecoveryResult.ALREADY_PRESENT;
            if (ri.vf.isDeletionRequested()) {
                return ri.setMessage("File still exists and can be undeleted via VM UI");
            } else {
                return ri.setMessage("File not deleted (in VM DB)");
            }
        }

        // A deleted video is expected to have no filespace; one that still has one stays
        // CANNOT_RECOVER.
        if (ri.vf.getFileSpace() != null) {
            return ri.setMessage("Video already has filespace - unexpected");
        }

        // The same changes undeleteFile later commits, made here before the deletion-schedule
        // query; the caller's rollback discards them.
        ri.vf.setDeletionTimeStamp(null);
        ri.vf.setDeletionRequestTimeStamp(null);
		if (touchFiles) {
			ri.vf.setDownloadTimeStamp(DateUtil.getNow());
		}

        // The cutoff is daysBeforeDelete days after now, in the default time zone and locale. With
        // 2 and now at Monday noon, a deletion scheduled for Tuesday noon falls before the cutoff
        // and one for Thursday does not.
        Date deletionTimeCutoff=DateUtil.nDaysAfter(DateUtil.getNow(), daysBeforeDelete, TimeZone.getDefault(), Locale.getDefault());

        // Takes the deletion policy from the first settings row, then queries this one video
        // together with its computed deletion info under that policy.
        DeletionPolicy deletionPolicy = ctxt.db.settings.findAll().get(0).getDeletionPolicy();
        List<VideoFile> vfs = ctxt.db.videoFiles.findVideoFilesWithDeletionInfo(ri.vf.getId(), 1, deletionPolicy, null, null);

        // If the query returns nothing, no schedule check is applied and the file goes on to
        // UNDELETE.
        if (!vfs.isEmpty()) {
            DeviceFileDeletionInfo deletionInfo = vfs.get(0).getDeletionInfo();

            if (deletionInfo.getScheduledDeletionDate() != null) {
                // Log output only; the explanation text does not affect the decision.
                LOG.info("File %s: Scheduled deletion: %s (%s)", ri.vf.getName(), deletionInfo.getScheduledDeletionDate(), deletionInfo.getDeleteDateExplanation(null, ui, true));
                LOG.info("Cut off date is %s", deletionTimeCutoff);
                // A deletion that is too soon stops this file unless --ignoredel is set. In that
                // case the message becomes a warning and the result still becomes UNDELETE.
                if (DateUtil.isBefore(deletionInfo.getScheduledDeletionDate(), deletionTimeCutoff)) {
                    String message = "Scheduled deletion for file is too soon: " + deletionInfo.getScheduledDeletionDate();
                    if (!ignoredel) {
                        return ri.setMessage(message);
                    } else {
                        ri.setDelWarning(message);
                    }
                }
            } else {
                LOG.info("File %s: No scheduled deletion", ri.vf.getName());
            }
        }

        ri.result=RecoveryResult.UNDELETE;
        // The message records the video's previous filestore path and whether the file matched as
        // unencrypted or through a named encrypted filespace.
        ri.setMessage("was "+ri.vf.getPath()+(ri.crypto.isEncrypted() ? " encrypted filespace "+ri.crypto.encryptedFilespace : " unencrypted"));
        return ri;
    }

    /**
     * Given a file, find videos with the same name and size.  The file may be encrypted or unencrypted,
     * we haven't yet determined which.
     *
     * @param f the file
     * @return videos with matching filestore name and file size
     * @throws ProblemException
     */
    private List<VideoFile> findVideosWithSameNameAndSize(PssHibernateThreadContext ctxt, File f) throws ProblemException
    {
        // Filters by actual file name equal to f's name, across all ownership visibility, sorted
        // by start time. The results come from the single page of the search described by
        // pageSpec.
        long fileSize = f.length();
        VideoFileFilter filter=new VideoFileFilter();
        filter.expression=new BinaryExpression(
                new BuiltInFunctionExpression(BuiltInFunctionExpression.Function.ACTUAL_FILE_NAME, new ExpressionSourcePosition("",0,0)),
                Token.Operator.EQUALS,
                new LiteralStringExpression(f.getName(), new ExpressionSourcePosition("",0,0)));
        filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
        PagedSearchSpec pageSpec = new PagedSearchSpec(0, 100);
        List<VideoFile> videosWithName = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, pageSpec).getResults();
        // No match by name is a ProblemException, which the caller turns into CANNOT_RECOVER.
        if (videosWithName.isEmpty()) {
            LOG.info("File %s: found no potential matches by name", f);
            throw new ProblemException("no file in database called "+f.getName());
        }

        // A video with no recorded size is kept as a candidate, leaving the decision to the
        // SHA-256 stage. Example: a 5,000,000-byte file whose name matches videos sized 5,000,000,
        // null and 4,000 keeps the first two.
        List<VideoFile> videosWithNameAndSize = videosWithName.stream().filter(video -> video.getSize() == null || video.getSize() == fileSize).collect(Collectors.toList());
        if (videosWithNameAndSize.isEmpty()) {
            LOG.info("File %s: found no potential matches by name + size", f);
            // With a single name match the error shows that video's recorded size; with several,
            // it reports the file's own size instead.
            if (videosWithName.size() == 1) {
                VideoFile vf=videosWithName.get(0);
                throw new ProblemException("video in database called "+f.getName()+" has wrong size ("+vf.getSize()+")");
            } else {
                throw new ProblemException("none of the videos in the database called "+f.getName()+" have size "+fileSize);
            }
        }
        // The logged counts show how far each stage narrowed the search, e.g. "3 potential DB
        // matches by name; 2 have correct size".
        LOG.info("File %s: found %s potential DB matches by name; %s have correct size", f, videosWithName.size(), videosWithNameAndSize.size());
        return videosWithNameAndSize;
    }


    /**
     * Given a set of videos with the correct name and size, and the file in question,
     * check the content is valid - try to decrypt the file.  If it isn't valid, there is no RecoveryInfo
     * entry; if it is valid, create a RecoveryInfo entry.
     *
     * @param f the file
     * @param videosWithNameAndSize
     * @throws IOException
     * @throws ProblemException
     */
    private List<RecoveryInfo> findValidFileCryptoCombinations(File f, List<VideoFile> videosWithNameAndSize) throws IOException, ProblemException
    {
        // Returns one RecoveryInfo per plausible pairing of video and decryption: at most one per
        // video with a content checker, every pairing without one.
        long fileSize = f.length();

        // At this point we know the name is correct and has the correct size.
        // However, we don't know what filespace the file is in (if any), so we need
        // to look at each possible filespace in turn and see if the file looks valid using that key.

        List<RecoveryInfo> recoveryInfoList=new ArrayList<>();
    	// A checker exists only for MP4 names and only when --skip-content-check is off. Every
    	// other case takes the unchecked branch below.
    	ContentValidChecker contentChecker = skipContentCheck ? null : getContentChecker(f.getName());
        if (contentChecker!=null) {
	        for(VideoFile vf: videosWithNameAndSize) {
	            // Unencrypted is tried first. If the raw bytes pass the probe, no encrypted
	            // filespace is tried for this video.
	            EncryptionInfo ei=new EncryptionInfo(null, null);
	            boolean found=false;
	            if (checkContent(f, ei, contentChecker))
	            {
	            	found=true;
	            } else {
		            // Otherwise each encrypted filespace is tried in list order with a cipher for
		            // this video's path, and the first whose decrypted bytes pass the probe is
		            // taken.
		            for(FileStoreController fsc: encryptedControllers)
		            {
		                ei=new EncryptionInfo(fsc, vf.getPath());
		                if (checkContent(f, ei, contentChecker)) {
		                	found=true;
		                	break;
		                }
		            }
	            }
	        	// A video for which no decryption passes the probe gets no entry and drops out.
	        	if (found) {
		            recoveryInfoList.add(new RecoveryInfo(f, fileSize, vf, ei));
	        	}
	        }
        } else {
	        // Without a checker every video gets an unencrypted pairing plus one per encrypted
	        // filespace. With 2 videos and 3 encrypted filespaces that is 2 × (1 + 3) = 8
	        // candidates.
	        for(VideoFile vf: videosWithNameAndSize) {
	            recoveryInfoList.add(new RecoveryInfo(f, fileSize, vf, new EncryptionInfo(null, null)));
	
	            // also add all possible encrypted controllers
	
	            for(FileStoreController fsc: encryptedControllers)
	            {
	                recoveryInfoList.add(new RecoveryInfo(f, fileSize, vf, new EncryptionInfo(fsc, vf.getPath())));
	            }
	        }
        }
        // The input list is never empty here, so this can only be empty in the checker branch,
        // meaning no pairing decoded to a valid header.
        if (recoveryInfoList.isEmpty()) {
            throw new ProblemException("could not determine how to decrypt file, or file is corrupt");
        }

        // The log states whether the candidates were filtered by content or are the full
        // unfiltered set.
        LOG.info("File %s: %s candidate file/crypto combinations (%s)", f, recoveryInfoList.size(), contentChecker==null ? "no content check" : "with content check");
        return recoveryInfoList;
    }

    /**
     * Given a set of possible file/crypto combinations, which are ways that the source file could be
     * mapped to a video, find the SHA-256 of the source file and compare it with the recorded digests.
     *
     * If there is exactly one SHA-256 record which corresponds to a file/crypto combination, return it.
     *
     * Otherwise an error is thrown:
     *   * if there is a single video with no SHA-256 recorded for it
     *   * if there is a single combination whose recorded digest differs from the computed one
     *   * if there are no SHA-256 matches
     *   * if there is more than one match
     *
     * @param f the source file
     * @param recoveryInfoList all possible file/crypto combinations
     * @throws IOException
     * @throws ProblemException
     */
    private RecoveryInfo findRecoveryInfoBySha256Match(File f, List<RecoveryInfo> recoveryInfoList) throws IOException, ProblemException
    {
        // Now for each possible file/crypto combination, compute the SHA-256 and compare with this file.

        List<RecoveryInfo> shaMatchList=new ArrayList<>();
        // True when all candidates point at the same video, which changes how missing or
        // mismatching digests are reported.
        boolean oneVideoFile=recoveryInfoList.stream().map(ri->ri.vf).distinct().count()==1;
        // Cached SHA-256 of the raw file. The unencrypted result is the same for every video, so
        // the file is hashed in the clear only once.
        Digest clearTextDigest=null;
        for(RecoveryInfo candidate: recoveryInfoList) {
            Digest fdigest;
            if (candidate.crypto.isEncrypted()) {
                // Encrypted candidates are hashed one by one, since each cipher depends on the
                // filespace and the video path.
                fdigest=getSha256(f, candidate.crypto);
            } else {
                if (clearTextDigest==null) {
                    fdigest=clearTextDigest=getSha256(f, candidate.crypto);
                } else {
                    // the cleartext digest does not depend on the video, so only compute it once.
                    fdigest=clearTextDigest;
                }
            }
            // Compared with the SHA-256 recorded when the video was downloaded; a video without
            // such a digest gives null here.
            Digest vfdigest=candidate.vf.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
            // Example: candidates A-unencrypted and B-unencrypted share the cached digest. If it
            // equals A's recorded digest and differs from B's, only A lands in shaMatchList.
            if (fdigest.equals(vfdigest)) {
                LOG.info("%s digest %s matches video file %s", f, fdigest, candidate.vf.getPath());
                shaMatchList.add(candidate);
            } else if (vfdigest==null && oneVideoFile) {
                throw new ProblemException("No SHA-256 hash in database for this file");
            } else if (vfdigest!=null) {
                // there is a file and a digest, but it's not a match.
                if (recoveryInfoList.size()==1) {
                    // With only one candidate a mismatch is final and is reported with both
                    // hashes; with several, another candidate may still match.
                    throw new ProblemException("Computed hash "+fdigest+" doesn't match recorded digest in database "+vfdigest);
                }
            }
        }

        // Exactly one match is required. None means either that a single video matched under no
        // decryption or that no video among several matched. More than one means the file is
        // ambiguous, for example the same content matching two videos.
        if (shaMatchList.isEmpty()) {
            if (oneVideoFile) {
                // a single video matched by name and size, but none of the decryptions gave its digest
                throw new ProblemException("The encryption of the file doesn't seem to match the encryption of any current filespace");
            } else {
                throw new ProblemException("Could not find a file in the database with matching SHA-256 hash");
            }
        } else if (shaMatchList.size()>1) {
            throw new ProblemException("Found multiple files in the database with correct name and matching SHA-256 hash");
        }
        return shaMatchList.get(0);
    }



    /**
     * Get a content checker for different file types, only checking the start bytes.
     */

	private ContentValidChecker getContentChecker(String fileName)
	{
		// Only MP4 file types get a checker. Every other type returns null, which
		// findValidFileCryptoCombinations treats as "no content check".
		PssFileType fileType=PssFileType.fromFileName(fileName);
		switch(fileType) {
		case MP4: return this::isValidMp4File;
		default: return null;
		}
	}


	/**
	 * Get whether the file contents are valid, given the encryption information.
	 *
	 * @throws IOException
	 */
	private boolean checkContent(File f, EncryptionInfo ei, ContentValidChecker checker) throws IOException
	{
        // Decrypts on the fly through the candidate's cipher so the probe sees the decrypted
        // bytes. Both streams are closed once the probe returns.
        try (   FileInputStream fis=new FileInputStream(f);
                CipherInputStream is= new CipherInputStream(fis, ei.createDecryptionCipher()))
        {
            return checker.isValid(is);
        }
	}


	/**
	 * Check an MP4 file is valid.
	 * This only checks for the "ftyp" box header at the start, so random junk at the start is detected.
	 *
	 * @throws IOException
	 */
	private boolean isValidMp4File(InputStream is) throws IOException
	{
		// Reads the first eight bytes. An MP4 file starts with a box whose four-byte big-endian
		// size is followed by the type "ftyp". Requiring the first two size bytes to be zero also
		// means that first box is smaller than 65,536 bytes, which makes a pass by wrongly
		// decrypted data unlikely.
		byte data[]=IoUtil.readBytes(8, is);
		return data[0]==0 && data[1]==0 && data[4]=='f' && data[5]=='t' && data[6]=='y' && data[7]=='p';
	}

	/**
	 * Get the SHA-256 of a file, decrypted according to the encryption information.
	 *
	 * @throws IOException
	 * @throws ProblemException
	 */
    private Digest getSha256(File f, EncryptionInfo ei) throws IOException, ProblemException {
        // Reads the whole file through the decrypting stream, so the digest is of the decrypted
        // content. createDigestData is asked for SHA-256 only, so the first list entry is that
        // digest.
        try (FileInputStream fis = new FileInputStream(f);
             CipherInputStream is = new CipherInputStream(fis, ei.createDecryptionCipher())) {
            List<Digest> digests = DigestController.createDigestData(is, Digest.DigestType.SHA_256);
            return digests.get(0); // only one digest
        }
    }



    /**
     * Checks the combined size of all pending undeletes against footage filespace capacity, in a
     * read-only context, before anything is written. Each file's own reservation is made again in
     * undeleteFile.
     */
    private void checkSpaceAvailable(long spaceRequired) throws ProblemException
    {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            // Only the FOOTAGE category is checked, the same category undeleteFile reserves from.
            if (!ctxt.db.fileSpaces.isSpaceAvailable(Filesystem.FileSpaceCategory.FOOTAGE, spaceRequired)) {
                throw new ProblemException("Not enough space in filespaces to undelete "+spaceRequired+" bytes");
            }
            LOG.info("Confirmed %s bytes are available in filespace", spaceRequired);
        }
    }


    /**
     * Each argument must exist, or the whole run stops. Directories are expanded by findFiles, so
     * a folder holding a 10-byte file and two 1 MB files adds two files.
     */
    private List<File> sanitizeFilenames(List<String> filenames) throws ProblemException
    {
        List<File> result=new ArrayList<>();
        for(String filename: filenames) {
            File f=new File(filename);
            if (!f.exists()) {
                throw new ProblemException("Cannot find file "+filename);
            }
            findFiles(result, f);
        }
        return result;
    }



    /**
     * Must run before any computeRecoveryInfo call, since the candidate search reads
     * encryptedControllers, and before undeleteFile, which maps each reservation to a controller.
     */
    private void initialiseFilestores() throws ProblemException
    {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            ctxt.db.basestation.createLocalBasestation();     // filespaces are associated with local basestation
            // Deleted filespaces come back in this list too but are skipped below.
            filespaces=ctxt.db.fileSpaces.findLocalWithCategory(Filesystem.FileSpaceCategory.FOOTAGE, true);
        }
		// Thread pool of eight handed to the driver factory.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);

        // The factory receives the inner Logic, whose only non-empty service is getKeyEncryptor,
        // plus the outer object's settings and the shared temp directory.
        driverFactory=new FileStoreDriverFactoryImpl(executor, new UndeleteVideosLogicImpl(), getSettings(), tmpDir);
        for(FileSpace fs: filespaces) {
            if (!fs.isDeleted()) {
                // Each controller's owner refuses upgrades, turns off grid storage, reuses tmpDir,
                // asks for driver validation, opens new contexts through createContext, and
                // ignores broken-service notices and warnings.
                FileStoreController fsc=new FileStoreController(new FileStoreController.FileStoreControllerOwner() {

					@Override public boolean upgradeFileSpace(FileSpace fileSpace) throws IOException { return false; }
					@Override public boolean useGridFs() { return false; }
					@Override public File getTmpDir() throws IOException { return UndeleteVideos.this.tmpDir; }
					@Override public FileStoreDriverFactory getFactory() { return driverFactory; }
					@Override public boolean shouldValidateDriver() { return true; }
					@Override public PssHibernateThreadContext getContext() { return createContext(); }
					@Override public void notifyServiceBroken() {}
					@Override public boolean checkFileStoreOnFileNotFound() { return false; }
					@Override public void addBrokenWarning(Warning warning) {}
					@Override public void clearBrokenWarning(Warning warning) {}
                }, fs.getId());
                // Binds the controller to the filespace object loaded above, which undeleteFile
                // later reads back through getFileSpace.
                fsc.setFileSpace(fs);
                controllers.add(fsc);
                // A filespace with an encryption key also becomes a decryption candidate for every
                // source file.
                if (fs.getEncryptionKey()!=null) {
                    encryptedControllers.add(fsc);
                }
                // Validation runs for each controller as it is built; its outcome is inspected
                // only after all of them are built.
                fsc.check(false);
            }
        }

        // Any unexpectedly broken filespace, or any filespace awaiting evacuation, stops the whole
        // run before a single file is evaluated.
        for(FileStoreController fsc: controllers) {
            if (fsc.isUnexpectedlyBroken()) {
                // The error includes the controller's last validation result, showing why the
                // filespace could not be accessed.
                throw new ProblemException("Cannot access filespace "+fsc+": "+fsc.getLastValidationResult().getValidationResult());
            } else if (fsc.isAwaitingEvacuation()) {
                throw new ProblemException("Cannot undelete while evacuation is in progress");
            }
        }
    }


    /**
     * Files are resolved, filestores initialised, and every file evaluated and printed. Then the
     * batch checks run, and files are copied only after all of them pass. The checks follow the
     * report so the user sees the status of every file even when the run stops.
     */
    private void undeleteVideos(List<String> filenames) throws ProblemException, IOException
    {
        List<File> files=sanitizeFilenames(filenames);
        // Empty when, for example, every folder argument holds only files that are too short.
        if (files.isEmpty()) {
            throw new ProblemException("No files found in specified folders");
        }

        // So now we know the files exist, ready to recover.

        initialiseFilestores();

        // Each evaluation rolls back its context, so this loop stores nothing in the database.
        List<RecoveryInfo> recoveryInfo=new ArrayList<>();
        for(File f: files) {
            recoveryInfo.add(computeRecoveryInfo(f));
        }

        for(RecoveryInfo ri: recoveryInfo) {
            // Labels are five characters wide ("noop " is padded) so the columns line up: ERROR,
            // noop or undel, then the file, size and message.
            System.out.println(String.format("%s: %s (%s bytes) - %s", ri.result==RecoveryResult.CANNOT_RECOVER ? "ERROR" : ri.result==RecoveryResult.ALREADY_PRESENT ? "noop " : "undel", ri.f, ri.size, ri.message));
            if (ri.delWarning!=null) {
                System.out.println(String.format("    Warning: %s", ri.delWarning));
            }
        }

        List<RecoveryInfo> undeleteFiles=recoveryInfo.stream().filter(ri->ri.result==RecoveryResult.UNDELETE).collect(Collectors.toList());
        // A duplicate mapping is fatal before any flag is considered; neither --overwrite nor the
        // ignore flags bypass it.
        checkForDuplicateVideoFiles(undeleteFiles);
        // Total bytes of the undeletable files: two files of 10 MB and 20 MB need 30 MB. A total
        // of zero, when nothing is undeletable, skips the space query.
        long spaceRequired=undeleteFiles.stream().mapToLong(ri->ri.size).sum();
        if (spaceRequired>0) {
            checkSpaceAvailable(spaceRequired);
        }

        // Computed before the flag checks, so clash warnings are printed even on runs that then
        // stop for another reason.
        boolean clashingFiles=checkForPotentialOverwriteFiles(undeleteFiles);

        // These checks run in a fixed order: unrecoverable files, then files already present, then
        // clashes. The first that applies stops the run with exit code 2.
        if (!ignorebad && recoveryInfo.stream().anyMatch(ri->ri.result==RecoveryResult.CANNOT_RECOVER)) {
            throw new ProblemException("Unrecoverable files found; stopping (run with --ignorebad to skip these files)");
        }
        if (!ignorenoop && recoveryInfo.stream().anyMatch(ri->ri.result==RecoveryResult.ALREADY_PRESENT)) {
            throw new ProblemException("Files found which are already in VideoManager database; stopping (run with --ignorenoop to skip these files)");
        }
        if (!overwrite && clashingFiles) {
            throw new ProblemException("At least one undelete could result in overwrite of an existing filestore (run with --overwrite to overwrite these files)");
        }

        // Reached when every entry was allowed to be ignored; still a successful exit.
        if (undeleteFiles.isEmpty()) {
            System.out.println("No undeletable files found");
            return;
        }

        // The dry run ends here, after every check has passed, so the printed count is the number
        // of files --apply would attempt.
        if (!apply) {
            System.out.println(undeleteFiles.size()+" file(s) ready to undelete (specify --apply to perform undeletion)");
            return;
        }

        // Files are undeleted one by one, each committing separately. A ProblemException on one
        // stops the loop and leaves the earlier undeletes in place.
        for(RecoveryInfo ri: undeleteFiles) {
            undeleteFile(ri);
        }
        System.out.println("Undeleted "+undeleteFiles.size()+" files");
    }

    /**
     * Even though different files should theoretically map to different videos,
     * and even though we detect and prevent duplicate SHA-256 hashes,
     * it is still possible that two files could map to the same video.
     * We cannot undelete twice, whether you say --overwrite or not.
     *
     * @param recoveryInfo the files to undelete
     * @throws ProblemException
     */
    private void checkForDuplicateVideoFiles(List<RecoveryInfo> recoveryInfo) throws ProblemException
    {
        // Relies on VideoFile equality for distinct and for the filter below. Three files matching
        // videos A, A and B give two distinct videos, so the A pair is logged and the run stops.
        List<VideoFile> videoFiles=recoveryInfo.stream().map(ri->ri.vf).distinct().collect(Collectors.toList());
        if (videoFiles.size()<recoveryInfo.size()) {
            // there are multiple files which map to the same video
            for(VideoFile vf: videoFiles) {
                // Groups entries per video only to log which source files collide.
                List<RecoveryInfo> ris=recoveryInfo.stream().filter(ri->ri.vf.equals(vf)).collect(Collectors.toList());
                if (ris.size()>1) {
                    LOG.info("Multiple files (%s) map to the same video file (%s)", ris.stream().map(ri->ri.f.toString()).collect(Collectors.joining(", ")), vf.getPath());
                }
            }
            // Thrown even when only one video is shared; the whole run stops with exit code 2.
            throw new ProblemException("Multiple files map to the same video");
        }
    }


    /**
     * Before actually undeleting, warn of files which exist with the same path.
     *
     * This could indicate that an undelete would overwrite an existing file.
     *
     * Returns true if any such clashing file exists.
     *
     * @throws ProblemException
     * @throws IOException
     */
    private boolean checkForPotentialOverwriteFiles(List<RecoveryInfo> ris) throws ProblemException, IOException
    {
        // Checks every controller, not a single target, because the target filespace is only
        // chosen at reservation time in undeleteFile. Each hit prints a warning and makes the
        // result true.
        boolean clashingFile=false;
        for(RecoveryInfo ri: ris) {
            for(FileStoreController fsc: controllers)
            {
                if (fsc.getDriver().fileExists(ri.vf.getPath())) {
                    // Printed per filestore and path, so the same path may be reported once for
                    // each filespace that holds it.
                    System.out.println(String.format("Warning: File %s/%s already exists (even though corresponding video file is deleted in the database)", fsc, ri.vf.getPath()));
                    clashingFile=true;
                }
            }
        }
        return clashingFile;
    }


    /**
     * Reserves space, copies the file and restores one video, with two cleanup layers. The inner
     * finally deletes a written file whose update was not committed, and the outer finally
     * releases the reservation in a new context. A non-null reservedFileSpace means the
     * reservation is committed but the undelete is not.
     */
    private void undeleteFile(RecoveryInfo ri) throws ProblemException, IOException {
        // reserve space

        FileSpace reservedFileSpace=null;
        try (PssHibernateThreadContext ctxt=createOuterContext()) {
            LOG.info("Undeleting file %s...", ri.f);
            LOG.info("Reserving space...");
            // Picks a FOOTAGE filespace with room for the source file's size and reserves that
            // many bytes in it.
            FileSpaceDao.FilespaceReservationResult allocationResult = ctxt.db.fileSpaces.selectFileSpaceAndReserveSpace(Filesystem.FileSpaceCategory.FOOTAGE, ri.size, true, true);
            // A failed reservation throws before the commit and before reservedFileSpace is set,
            // so there is nothing to release.
            if (!allocationResult.successful()) {
                LOG.error(String.format("Failed to allocate %s; %s available from %s allocated", FormatUtil.bytesToShortString(allocationResult.requestedBytes), FormatUtil.bytesToShortString(allocationResult.availableBytes), FormatUtil.bytesToShortString(allocationResult.allocatedBytes)));
                throw new ProblemException("Not enough space in filespaces for "+ri.size+" bytes");
            }
            long fileSpaceId=allocationResult.getFilespaceId();
            // The reserved filespace must be one this tool opened a controller for, or the run
            // stops. Both checks come before the commit below.
            FileStoreController fsc=controllers.stream().filter(q->q.getFileSpaceId()==fileSpaceId).findFirst().orElseThrow(()->new ProblemException("Unexpected filespace reservation "+fileSpaceId));
            if (fsc.getFileSpace() == null) {
                throw new ProblemException("Unexpected filespace reservation2 "+fileSpaceId);
            }
            // Commits the reservation on its own before the copy. From here on reservedFileSpace
            // is set, and the outer finally releases it unless the undelete completes.
            ctxt.commit(); // save changes
            reservedFileSpace=fsc.getFileSpace();
            // Loads the video locked in this context. All updates below go to this copy, not to
            // ri.vf from the rolled-back evaluation.
            VideoFile vf=ctxt.db.videoFiles.getLocked(ri.vf);       // lock the video file, which is updated below

            // Checks the actual target, and unlike the earlier warning pass it stops before any
            // write. It sits outside the copy's try, so an existing file is not deleted here; only
            // the reservation is released.
            if (!overwrite && fsc.getDriver().fileExists(vf.getPath())) {
                throw new ProblemException(String.format("File %s/%s already exists - will not overwrite unless --overwrite is specified", fsc, vf.getPath()));
            }


            LOG.info("Copying %s to %s/%s", ri.f, fsc, vf.getPath());
            try {
                try (   FileInputStream fis=new FileInputStream(ri.f);
                        CipherInputStream is=new CipherInputStream(fis, ri.crypto.createDecryptionCipher());
                        OutputStream os=fsc.getDriver().writeOpen(vf.getPath(), false)) {
                    // Copies through the candidate's decryption cipher using a 64 KiB buffer, so
                    // the filestore driver receives the decrypted bytes.
                    IoUtil.copyInputStreamToOutputStream(is, os, 65536);
                }

                // The same changes as in the trial evaluation, now made on the locked video.
                // setFileSpaceAllocation ties it to the reserved filespace with the source file's
                // size.
                vf.setDeletionTimeStamp(null);
                vf.setDeletionRequestTimeStamp(null);
				if (touchFiles) {
					vf.setDownloadTimeStamp(DateUtil.getNow());
				}
                vf.setFileSpaceAllocation(reservedFileSpace, ri.size);
                // Records a FOOTAGE_REINSTATE audit entry for the local basestation, committed
                // together with the video update.
                AuditEntry ae = AuditLog.videoEvent(AuditEntry.EventType.FOOTAGE_REINSTATE, getAuditSession(), vf, null, "File "+vf.getName()+" manually undeleted");
                ae.setBasestation(Basestation.LOCAL);
                ctxt.db.auditEntries.save(ae);
                ctxt.commit();
                // Clearing it marks success, so neither finally deletes the file or releases the
                // space, which now belongs to the video.
                reservedFileSpace=null;
            } finally {
                // Runs when the copy or the update failed after the reservation commit. The file
                // written so far is deleted, and a failure during that delete is only logged, so
                // the earlier error still propagates.
                if (reservedFileSpace!=null) {
                    LOG.info("Cleaning up %s/%s", fsc, vf.getPath());
                    try {
                        fsc.getDriver().delete(vf.getPath(), false);
                    } catch (Throwable t) {
                        LOG.error(t, "Failed to clean up %s/%s", fsc, vf.getPath());
                    }
                }
            }
            LOG.info("Undeletion complete for file %s/%s", fsc, vf.getPath());
        } finally {
            // Needs a new context because the try-with-resources context above is already closed
            // when this finally runs. The reservation update is given the filespace id, the space
            // the file would consume, and zero.
            if (reservedFileSpace!=null) {
                try (PssHibernateThreadContext ctxt=createOuterContext()) {
                    LOG.info("Unreserving space...");
                    ctxt.db.fileSpaces.updateReservationUnchecked(reservedFileSpace.getId(), reservedFileSpace.getSpaceConsumedByFile(ri.size), 0);
                    ctxt.commit();
                }
            }
        }
    }
}
