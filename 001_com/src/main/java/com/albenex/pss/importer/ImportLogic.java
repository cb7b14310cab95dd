package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportManager.ImportState;
import com.albenex.pss.importer.chunked.ChunkedFileUploadService;
import com.albenex.pss.importer.chunked.UploadFile;
import com.albenex.pss.importer.chunked.UploadSession;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportJob.ImportJobState;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.importer.model.PssRecoveredImport;
import com.albenex.pss.importer.opswat.OpswatConfigValidateResult;
import com.albenex.pss.importer.opswat.OpswatScanner;
import com.albenex.pss.importer.task.DownloadPipeImportTask;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.importer.task.ImportTaskRunner;
import com.albenex.pss.importer.task.ImportTaskScheduler;
import com.albenex.pss.importer.task.LocalImportTaskRunner;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.monitor.ImportFailWarning;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.hibernate.Hibernate;

/**
 * Startup, running and shutdown logic for import functionality
 */
public class ImportLogic extends BaseLogic {

	private static final Log LOG = Log.makeLog();

	private static final EnumSet<ImportJobState> DELETED_STATES = EnumSet.of(
			ImportJobState.DELETED,
			ImportJobState.CANCELLED);
	private final ImportService importService;

	private final Object autoImportSettingsLock = new Object();
	private final Object jobUpdateLock = new Object();
	private final Object sessionLock = new Object();
	private ExecutorService autoImportSettingsUpdateExecutor;
	private ExecutorService asyncImportsExecutor;
	private ImportTaskScheduler taskScheduler;

	private final List<AutoImportService> autoImportServices = new ArrayList<>();
	private final Set<ImportJob> runningJobs = new HashSet<>();
	private final Map<String, ImportSession> importSessions = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, ImportTemp> importTemps = new HashMap<>();
	/**
	 * Open zip file systems are kept for an hour after last access; on eviction they are closed,
	 * and close errors are ignored because the entry is gone anyway.
	 */
	private final Cache<String, FileSystem> fileSystemCache = CacheBuilder.newBuilder()
			.expireAfterAccess(1, TimeUnit.HOURS)
			.removalListener((RemovalListener<String, FileSystem>) notification -> {
				try {
					notification.getValue().close();
				}
				catch (IOException ignore) {
				}
			}).build();

	private final ChunkedFileUploadService chunkedFileUploadService;

	public ImportLogic(Logic logic, PssServerListenerSet listeners) {
		this(logic, listeners, new ImportServiceImpl(logic), new ChunkedFileUploadService(logic));
	}

	public ImportLogic(Logic logic, PssServerListenerSet listeners, ImportService importService,
					   ChunkedFileUploadService chunkedFileUploadService) {
		super(logic, listeners);
		this.importService = importService;
		this.chunkedFileUploadService = chunkedFileUploadService;
	}

	/**
	 * Start all required services for auto import
	 */
	public void start() {
		// Only the database core node runs import services, schedulers and cleanup; other nodes
		// skip all of it.
		if (getLogic().gridLogic().isDbCore()) {
			// Cleanup runs before services and runners start, so no new job can be picked up while
			// stale ones are still being reset.
			initialiseUnfinishedJobs();
			cleanupProfiles();
			cleanupImportTempSpace();
			initExecutors();
			startServices();
			// The scheduler is created before the runners because addTaskRunner silently drops
			// runners while it is null.
			taskScheduler = new ImportTaskScheduler(logic);
			createExportRunners();
		}
	}

	/**
	 * Clean up unfinished jobs
	 */
	void initialiseUnfinishedJobs() {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			List<ImportJob> jobs = ctxt.db.importJobs.findForCleanup();
			cleanupUnfinishedJobs(jobs);
			ctxt.commit();
		}
		catch (Throwable e) {
			LOG.error(e, "Problem cleaning unfinished import jobs");
		}
	}

	/**
	 * Initialise executors
	 */
	void initExecutors() {
		autoImportSettingsUpdateExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "auto-import-upd");
			thread.setDaemon(true);
			return thread;
		});
		asyncImportsExecutor = Executors.newScheduledThreadPool(logic.getInitSettings().getMaxConcurrentImports(), r -> {
			Thread thread = new Thread(r, "imports-async");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * @param jobs clean up unfinished jobs
	 */
	void cleanupUnfinishedJobs(List<ImportJob> jobs) {
		LOG.info("Cleaning unfinished jobs");
		for (ImportJob job : jobs) {
			boolean cleaned = false;

			// Detaches each video from its media file before deleting it; the last argument tells
			// the delete whether the file was imported by reference to its source path.
			for (ImportMediaFile mediaFile : job.getMediaFiles()) {
				VideoFile video = mediaFile.getVideoFile();
				if (video != null) {
					mediaFile.setVideoFile(null);
					logic.deleteDeviceFiles(Collections.singletonList(video), null, mediaFile.getReferencedSourcePath() != null);
					cleaned = true;
				}
			}
			// Automatic jobs are left for their service to resurrect; only manual jobs are failed
			// as stale here.
			if (!job.isAutomatic()) {
				failStaleJob(job);
			}
			if (cleaned) {
				LOG.info("Cleaned up resources for job '%s'.", job.getSignature());
			}
		}
	}

	/**
	 * Tidy up profiles that should no longer exist
	 */
	void cleanupProfiles() {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			List<ImportJob> jobs = ctxt.db.importJobs.findFailedWithProfiles();
			for (ImportJob job : jobs) {
				job.setProfile(null);
			}
			ctxt.commit();
		}
	}

	/**
	 * Clean up any old uploaded import files that are stranded in temp space
	 */
	void cleanupImportTempSpace() {
		LOG.info("Cleaning import temp space");
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			List<FileSpace> tempSpaces = ctxt.db.fileSpaces.findLocalWithCategory(Filesystem.FileSpaceCategory.IMPORT_TEMP, false);

			for (FileSpace fs : tempSpaces) {
				// Every subdirectory of each import temp space is deleted at startup, since no
				// upload session can survive a restart.
				File[] tempDirs = new File(fs.getPath()).listFiles(File::isDirectory);
				if (tempDirs != null) {
					for (File dir : tempDirs) {
						try {
							FileUtils.deleteDirectory(dir);
						} catch (Throwable e) {
							LOG.error(e, "Error attempting to delete temp dir : %s", dir.getAbsolutePath());
						}
					}
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Problem cleaning unfinished import jobs");
		}
	}

	public List<ImportProfile> getAutomaticImportProfiles() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()){
			return ctxt.db.importProfiles.findAllAutomatic();
		}
	}

	/**
	 * Start services for all automatic import profiles
	 */
	public void startServices() {
		List<ImportProfile> profiles = getAutomaticImportProfiles();

		for (ImportProfile profile : profiles) {
			AutoImportService autoImportService = addAutoImportService(profile);
			autoImportService.start();
		}
	}

	AutoImportService addAutoImportService(ImportProfile profile) {
		AutoImportService autoImportService = new AutoImportService(logic, profile);
		autoImportServices.add(autoImportService);
		return autoImportService;
	}

	/**
	 * Settings changed - shutdown services and start them again so they can react to changes
	 */
	public Future<?> settingsChanged() {
		// Restarts run on one dedicated thread and under a lock, so overlapping settings changes
		// are applied one after another.
		return autoImportSettingsUpdateExecutor.submit(() -> {
			synchronized (autoImportSettingsLock) {
				for (AutoImportService autoImportService : autoImportServices) {
					autoImportService.shutdown();
				}
				autoImportServices.clear();
				startServices();
			}
		});
	}

	private void licenceCheck() {
		if (!PssOptionalFeature.hasAssetImport()) {
			throw new UnsupportedOperationException("Asset import is not licensed.");
		}
	}

	/**
	 * @param importSession uploaded import files
	 * @param profile       import profile
	 * @param owner         logged in user
	 * @return import job signature
	 * @throws Throwable on any problem running the import
	 */
	public String importAssetsAsync(ImportSession importSession, ImportProfile profile, PssUserOrGroup owner, AuditSession auditSession) throws Throwable {
		licenceCheck();

		LOG.info("Starting asset import (async) : %s", importSession.sourceDir);

		try {
			return createImportJobAsync(importSession.sourceDir, owner, profile, importSession.fileMappings(), auditSession, importSession);
		}
		catch (Throwable e) {
			LOG.error(e, "Asset import (async) startup failed : %s", importSession.sourceDir);
			throw e;
		}
	}

	/**
	 * Create and run an import job synchronously tied to the session of the import
	 * @param sourceDir source directory to import from
	 * @param loggedInAs logged in user
	 * @param profile import profile
	 * @param startingState the state to start the import job in
	 * @param importSession upload session
	 * @param auditSession user audit session details
	 * @param startedAutomatically flag to indicate that this job has been started by an automatic import service
	 * @return completed import job
	 */
	public ImportJob createImportJob(String sourceDir, PssUserOrGroup loggedInAs, ImportProfile profile, ImportState startingState, ImportSession importSession,
									 AuditSession auditSession, boolean startedAutomatically) throws UiBundle.Exception {
		try {

			Path sourcePath = validateSourceDir(sourceDir);
			ImportManager importManager = newImportManager(logic, sourcePath, importService, loggedInAs, profile, startingState,
					importSession != null ? importSession.fileMappings() : null, auditSession, startedAutomatically,
					startingState == ImportState.INIT ? ImportJob.generateSignature( ) : null,
					importSession != null ?  importSession.metadataFields : null,
					importSession != null ? importSession.importTemp : null,
					importSession != null ? importSession.importJob : null
					);

			importManager.run();

			return importManager.getImportJob(true);
		}
		catch (Throwable e) {

			LOG.error(e, "Error running asset import");

			throw e;
		}
	}

	/**
	 * Create and run an import job asynchronously tied to the session of the import
	 * @param sourceDir source directory to import from
	 * @param owner logged in user
	 * @param profile import profile
	 * @param fileMapping provides ability to map filename to signature for tracability after upload
	 * @param auditSession user audit session details
	 * @param importSession upload session
	 * @return import job signature
	 */
	public String createImportJobAsync(String sourceDir, PssUserOrGroup owner, ImportProfile profile, Map<String, ImportSession.ImportFile> fileMapping,
									   AuditSession auditSession, ImportSession importSession) throws UiBundle.Exception {

		Path sourcePath = validateSourceDir(sourceDir);

		String signature = importSession.importJob.getSignature();

		ImportManager importManager = newImportManager(logic, sourcePath, importService, owner, profile, ImportState.INIT, fileMapping, auditSession, false, signature,
				importSession.metadataFields, importSession.importTemp, importSession.importJob);
		// The session is removed whether the run succeeds or fails, so an async import never
		// leaves its session registered.
		asyncImportsExecutor.submit(() -> {
			try  {
				importManager.run();
			}
			catch (Throwable e) {
				LOG.error(e, "Failed to import assets");
			}
			finally {
				removeImportSession(importSession.id);
			}
		});

		return signature;
	}

	Path validateSourceDir(String sourceDir) throws UiBundle.Exception {

		Path sourcePath = Paths.get(sourceDir);
		// A missing path and a plain file are rejected with the same error.
		if (!Files.exists(sourcePath) || !Files.isDirectory(sourcePath)) {
			throw new UiBundle.Exception(sourceDir, UiBundle.Key.AssetImportErrorSourceDirNotValid);
		}
		return sourcePath;
	}

	/**
	 * @param importJob import job to start the resurrection from
	 * @return the import job once the resurrection process has completed or throws an exception
	 */
	public ImportJob resurrectImportJob(ImportJob importJob) {
		boolean postProcessFailed = false;

		try (PssHibernateThreadContext ctxt = logic.getContext()) {

			importJob = ctxt.db.importJobs.get(importJob);
			if (importJob == null) {
				ctxt.commit();
				return null;
			}

			// Only a FAILED job counts as a retry; jobs stuck in post-processing are resumed
			// without incrementing the counter.
			if (importJob.getState() == ImportJobState.FAILED) {
				importJob.setRetries(importJob.getRetries() + 1);
			}
			// A job that failed or was interrupted during post-processing restarts at COMPLETING
			// so only post-processing is redone; any other state is queued for a full re-run with
			// cleanup first.
			postProcessFailed = importJob.getState() == ImportJobState.POST_PROCESS_FAILED ||
					importJob.getState() == ImportJobState.COMPLETING;

			retryJob(importJob, null, postProcessFailed ? ImportJobState.COMPLETING : ImportJobState.QUEUED);

			ctxt.db.importJobs.update(importJob);
			ctxt.commit();
		}

		// The manager is built after the transaction closes so the job state changes are committed
		// before the run starts.
		ImportManager importManager = newImportManager(logic, importService, importJob, !postProcessFailed, postProcessFailed, null, null, true, null);

		// Registered as running before the run so progress queries can see it straight away.
		addRunningJob(importJob);

		importManager.run();

		return importManager.getImportJob(true);
	}

	/**
	 * Build import manager via factory method
	 * @param logic to run with
	 * @param importService import service
	 * @param importJob job being imported
	 * @param shouldCleanupBeforeProcessing should clean up before import
	 * @param onlyPostProcessRequired only post processing needs to be run
	 * @param auditSession user audit session details
	 * @return import manager
	 */
	ImportManager newImportManager(Logic logic, ImportService importService, ImportJob importJob, boolean shouldCleanupBeforeProcessing,
								   boolean onlyPostProcessRequired, Map<String, ImportSession.ImportFile> fileMapping, AuditSession auditSession,
								   boolean importStartedAutomatically, Map<CustomField, Variant> metadataFields) {
		return new ImportManager(logic, importService, importJob, shouldCleanupBeforeProcessing,
				onlyPostProcessRequired, fileMapping, auditSession, importStartedAutomatically, metadataFields);
	}

	/**
	 * Build import manager via factory method
	 * @param logic to run with
	 * @param sourceDir import source
	 * @param importService import service
	 * @param loggedInAs logged in user
	 * @param importProfile import profile
	 * @param state starting state
	 * @param auditSession user audit session details
	 * @param fileMapping provides ability to map filename to signature for traceability after upload
	 * @param signature job signature if not set
	 * @return import manager
	 */
	ImportManager newImportManager(Logic logic, Path sourceDir, ImportService importService, PssUserOrGroup loggedInAs,
								   ImportProfile importProfile, ImportState state, Map<String, ImportSession.ImportFile> fileMapping, AuditSession auditSession,
								   boolean importStartedAutomatically, String signature,
								   Map<CustomField, Variant> metadataFields, ImportTemp importTemp, ImportJob importJob) {
		return new ImportManager(logic, sourceDir, importService, loggedInAs, importProfile, state, fileMapping, auditSession, importStartedAutomatically, signature, metadataFields, importTemp, importJob);
	}

	/**
	 * Job was added so notify listeners (client or streaming)
	 *
	 * @param job added
	 */
	public void notifyJobAdded(ImportJob job) {
		listeners.fireImportJobAdded(job);
	}

	/**
	 * Job was updated so notify listeners (client or streaming)
	 *
	 * @param job updated
	 */
	public void notifyJobUpdated(ImportJob job) {
		listeners.fireImportJobUpdated(job);
	}

	public void updateImportNotificationCount(ImportJob job, boolean isDeleted) {
		listeners.fireUpdateImportNotificationCount(job, isDeleted);
	}

	public String copyFileUploads(MultipartBody body, ImportSession importSession, Map<String, Long> lastModifiedMap,
								  Map<String, String> fileNameMap, AuditSession auditSession)
			throws Throwable {
		String tempSourceDir = null;

		try {
			tempSourceDir = getSessionTempPath(importSession);

			for (Attachment attachment : body.getAllAttachments()) {
				String name = attachment.getContentDisposition().getParameter("name");

				// Parts with no name and the part named "import" are not files to store.
				if (name == null || StringUtil.areEqual(name, "import")) {
					continue;
				}

				Long lastModified = null;
				if (lastModifiedMap != null) {
					lastModified = lastModifiedMap.get(name);
				}

				String filename;
				// A client-supplied name mapping wins over the filename in the content
				// disposition.
				if (fileNameMap != null && fileNameMap.containsKey(name)) {
					filename = fileNameMap.get(name);
				} else {
					filename = attachment.getContentDisposition().getParameter("filename");
				}
				validatedRecoveredImport(filename);
				maybeCopyAttachment(importSession, tempSourceDir, attachment, name, filename, lastModified);
			}

			return tempSourceDir;
		} catch (Throwable e) {
			LOG.error(e, "Asset import error while uploading files to %s", tempSourceDir);
			// An upload failure marks the session's job FAILED and detaches its profile before the
			// error is passed on as a file upload error.
			if (importSession.importJob != null) {
				ImportJob job;
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					job = ctxt.db.importJobs.get(importSession.importJob);
				}
				job.setState(ImportJobState.FAILED);
				job.setErrorMessage(logic.getServerBundle().getString(UiBundle.Key.AssetImportErrorFileUpload));
				job.setProfile(null);

				updateJob(job, auditSession);
			}
			throw new UiBundle.Exception(String.format("Asset import error while uploading files to %s", tempSourceDir),
					UiBundle.Key.AssetImportErrorFileUpload);
		}
	}

	public String getSessionTempPath(ImportSession importSession) throws UiBundle.Exception {
		String tempSourceDir = null;
		// Serialised so two uploads into the same session do not race to create the temp
		// directory.
		synchronized (sessionLock) {
			if (importSession.importTemp == null) {
				LOG.error("Import session missing import temp");
				throw new UiBundle.Exception("Import session missing import temp",
						UiBundle.Key.AssetImportErrorConfigurationProblem);
			}
			Path tempPath = importSession.importTemp.getTempPath();
			try {
				if (!Files.exists(tempPath)) {
					Files.createDirectories(tempPath);
				}
			} catch (IOException e) {
				LOG.error(e, "Problem creating temp dir : %s", tempPath.toString());
				throw new UiBundle.Exception(logic.getServerBundle()
						.getString(UiBundle.Key.AssetImportErrorCreatingTempDir),
						UiBundle.Key.AssetImportErrorCreatingTempDir);
			}
			tempSourceDir = tempPath.toString();
		}
		return tempSourceDir;
	}

	void maybeCopyAttachment(ImportSession importSession, String tempSourceDir, Attachment attachment, String name,
							 String filename, Long lastModified) throws IOException, UiBundle.Exception {
		ImportSession.ImportFile importFile = importSession.get(name);
		if (importFile != null) {
			// Locking on the file entry stops two uploads of the same file name from both passing
			// the duplicate check.
			synchronized (importFile) {
				if (importFile.uploaded) {
					throw new UiBundle.Exception(name, UiBundle.Key.AssetImportErrorDuplicateFile);
				}

				// A part without a filename is skipped without error and leaves the entry not
				// uploaded.
				if (filename != null) {
					String suffix = FileUtil.getSuffix(filename, '.');
					importFile.uploaded = true;
					importFile.originalName = filename;
					// Files are stored under a random UUID keeping only the original extension, so
					// the client's name is never used as a path.
					importFile.mappedName =  UUID.randomUUID() + (suffix != null ? "." + suffix : "");
					importFile.lastModified = lastModified;

					Path path = Paths.get(tempSourceDir, importFile.mappedName);
					try (InputStream in = attachment.getObject(InputStream.class)) {
						// Files.copy fails if the target exists, so a UUID collision throws rather
						// than overwriting.
						Files.copy(in, path);
					}
					LOG.info("Asset import (%s) uploaded file : %s (%d bytes)",
							importSession.importJob != null ? importSession.importJob.getSignature() : importSession.id, filename, Files.size(path));
					// Marks activity so the next keep-alive check does not cancel the session.
					importSession.keepAlive = true;
				}
			}
		} else {
			throw new UiBundle.Exception(name, UiBundle.Key.AssetImportErrorUnspecifiedFile);
		}
	}

	public void updateImportFile(UploadSession importSession, UploadFile file) throws UiBundle.Exception {
		ImportSession.ImportFile importFile = importSession.getImportFile(file.getFileId());

		// A second upload of the same file id is rejected as a duplicate; unlike
		// maybeCopyAttachment, a missing name is an error here.
		if (!importFile.uploaded) {
			if (file.getName() != null) {
				importFile.uploaded = true;
				importFile.originalName = file.getName();
				importFile.mappedName =  file.getMappedName();
				importFile.lastModified = file.getLastModified();
				LOG.info("Asset import (%s) uploaded file : %s (%d bytes)",
						importSession.getImportJobSignature(), file.getName(), file.getSize());
				importSession.getImportSession().keepAlive = true;
			}
			else {
				throw new UiBundle.Exception(importFile.id, UiBundle.Key.AssetImportErrorUnspecifiedFile);
			}
		}

		else {
			throw new UiBundle.Exception(importFile.id, UiBundle.Key.AssetImportErrorDuplicateFile);
		}
	}

	public void tempCleanup(String tempUploadDir) {
		if (tempUploadDir != null) {
			try {
				LOG.info("Cleaning temporary import data.");

				IoUtil.deleteDir(new File(tempUploadDir));
			}
			catch (Throwable ignore) {
			}
		}
	}

	/**
	 * @param importJob job to get
	 * @return hydrated job (by id) or null
	 */
	public ImportJob getImportJob(ImportJob importJob) {

		if (importJob != null &&  importJob.getId() != null) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				return ctxt.db.importJobs.get(importJob);
			}
		}
		return null;
	}

	/**
	 * @param importJobSignature job unique signature
	 * @return hydrated job (by id) or null
	 */
	public ImportJob getImportJob(String importJobSignature) {

		if (StringUtil.isEmpty(importJobSignature)) {
			return null;
		}
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.importJobs.get(importJobSignature);
		}
	}

	/**
	 * @param filter to apply when searching job table
	 * @return list of jobs for filter criteria
	 */
	public List<ImportJob> findJobs(ImportJobFilter filter) {
		return findJobs(filter, null).getResults();
	}

	/**
	 * @param filter to apply
	 * @param limit restrict maximum number of results
	 * @return list of jobs for filter criteria
	 */
	public PagedSearchResults<ImportJob> findJobs(ImportJobFilter filter, Integer limit) {
		PagedSearchSpec spec = null;
		if (limit != null) {
			spec = new PagedSearchSpec(0, limit);
			spec.setFetchTotalCount(true);
		}
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()){
			PagedSearchResults<ImportJob> results = ctxt.db.importJobs.find(filter, spec);
			List<ImportJob> jobs = results.getResults();

			// Only when bit value 2 is set in the state filter are in-memory running jobs merged
			// in; database rows do not hold live progress, so it is copied from the tracked
			// running instances.
			if ((filter.states & 2) != 0) {
				// Collectors.toMap throws if two results share a signature, so signatures are
				// expected to be unique within one result page.
				Map<String, ImportJob> map = jobs.stream().collect(Collectors.toMap(ImportJob::getSignature, e -> e));
				Set<ImportJob> set;
				// Hydrate the progress
				synchronized (runningJobs) {
					// Copies the running set under its lock so the merge below runs without
					// holding the lock while touching other objects.
					set = new HashSet<>(this.runningJobs);
				}
				set.forEach(runningJob -> {
					ImportJob job = map.get(runningJob.getSignature());
					if (job != null) {
						job.setFailedSpaceReservation(runningJob.hasFailedSpaceReservation());
						job.setRunning(runningJob.isRunning());
						job.updateProgress(runningJob.getProgress().getStatusMessage(), runningJob.getProgress().getPercentComplete());
					}
				});
				// The list is rebuilt from the map values, so the order the database returned is
				// not kept for this filter.
				jobs = new ArrayList<>(map.values());
			}
			return new PagedSearchResults<>(results.getSpec(), jobs, results.getTotalResultCount());
		}
	}

	/**
	 * @param importProfile profile to query for
	 * @return list of import jobs eligible for resurrection for a given profile
	 */
	public List<ImportJob> findAutomaticJobsForResurrection(ImportProfile importProfile) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.importJobs.findForResurrection(importProfile);
		}
	}

	/**
	 * Stop services
	 */
	public void shutdown() {
		if (taskScheduler != null) {
			LOG.info("quit: stopping task scheduler");
			taskScheduler.shutdown();
			LOG.info("quit: stopped task scheduler");
		}

		if (!autoImportServices.isEmpty()) {

			LOG.info("quit: stopping auto import services");

			for (AutoImportService autoImportService : autoImportServices) {
				autoImportService.shutdown();
			}
			autoImportServices.clear();

			LOG.info("quit: stopped auto import services");
		}

		importService.shutdown();

		if (autoImportSettingsUpdateExecutor != null) {

			LOG.info("quit: stopping auto import settings updater");

			autoImportSettingsUpdateExecutor.shutdownNow();

			LOG.info("quit: stopped auto import settings updater");
		}

		if (asyncImportsExecutor != null) {

			LOG.info("quit: stopping async import service");

			asyncImportsExecutor.shutdownNow();

			LOG.info("quit: stopped async import service");
		}
	}

	/**
	 * @param job partial job object to apply as an update
	 * @param auditSession user audit session details
	 * @return update job
	 */
	public ImportJob updateJob(ImportJob job, AuditSession auditSession) {
		ImportJob updatedJob;
		// All job updates go through this lock so concurrent writers apply their changes one at a
		// time; listeners are notified outside it.
		synchronized (jobUpdateLock) {
			updatedJob = doUpdateJob(job, auditSession, false, null);
		}
		importJobModified(updatedJob);

		return updatedJob;
	}

	/**
	 * Notify any listeners that import job has been modified
	 * @param updatedJob that has been modified
	 */
	public void importJobModified(ImportJob updatedJob) {
		if (logic.gridLogic().isDbCore()) {
			listeners.fireImportJobUpdated(updatedJob);
		}
	}

	private ImportJob doUpdateJob(ImportJob job, AuditSession auditSession, boolean delete, String updateAction) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ImportJob updatedJob = ctxt.db.importJobs.getLocked(job);

			// A job already deleted in the database is left untouched unless the incoming copy is
			// also marked deleted; nothing is committed in that case and the stored row is
			// returned as is.
			if (!updatedJob.isDeleted() || job.isDeleted()) {
				// DELETED and CANCELLED are final: a plain update never moves a job out of them.
				if (!DELETED_STATES.contains(updatedJob.getState())) {
					updatedJob.setState(job.getState());
				}

				updatedJob.setJobCompletionTimeStamp(job.getJobCompletionTimeStamp());
				updatedJob.setErrorMessage(job.getErrorMessage());

				// Media files are replaced only when the incoming collection is loaded, so a lazy,
				// uninitialised collection is never copied over and the stored files stay intact.
				if (Hibernate.isInitialized(job.getMediaFiles())) {
					updatedJob.getMediaFiles().clear();

					if (job.getMediaFiles() != null) {
						updatedJob.getMediaFiles().addAll(job.getMediaFiles());
					}
				}

				if (delete) {
					if (!updatedJob.isDeleted() || !DELETED_STATES.contains(updatedJob.getState())) {
						// A completed job becomes DELETED; anything else becomes CANCELLED. The
						// profile link is dropped either way.
						updatedJob.setState(updatedJob.getState() == ImportJobState.COMPLETED ? ImportJobState.DELETED : ImportJobState.CANCELLED);

						updatedJob.setProfile(null);

						// The deletion timestamp is set only the first time, so repeated deletes
						// keep the original time.
						if (!updatedJob.isDeleted()) {
							updatedJob.setJobDeletionTimeStamp(new Date());
						}
						this.log(AuditLog.importEvent(AuditEntry.EventType.ASSET_IMPORT_DELETE, auditSession, "", null, job));
					}
				}
				else {
					updatedJob.setJobDeletionTimeStamp(job.getJobDeletionTimeStamp());
					if (auditSession != null) {
						if (updateAction == null) {
							updateAction = "Update";
						}
						this.log(AuditLog.importEvent(AuditEntry.EventType.ASSET_IMPORT_UPDATE, auditSession, updateAction,
								null, job));
					}
				}

				ctxt.commit();
			}
			return updatedJob;
		}
	}

	/**
	 * @param job     import job to mark for deletion
	 * @param auditSession for audit log
	 */
	public void deleteJob(ImportJob job, AuditSession auditSession) {

		ImportJob updatedJob;

		try (PssHibernateThreadContext ctxt = getContext()) {
			synchronized (jobUpdateLock) {
				updatedJob = ctxt.db.importJobs.get(job);

				// Skips jobs that are already both deleted and in a final state, so a second
				// delete writes no new audit entry.
				if (updatedJob != null && (!DELETED_STATES.contains(updatedJob.getState()) || !updatedJob.isDeleted())) {
					updatedJob = doUpdateJob(updatedJob, auditSession, true, null);
				}
				ctxt.commit();
			}
		}
		// Listeners are notified even when the job was not found, in which case they receive null.
		listeners.fireImportJobDeleted(updatedJob);
		listeners.fireUpdateImportNotificationCount(updatedJob, true);
	}

	/**
	 * Clear any failure and set the import job to re-run in the given state
	 *
	 * @param job      import job to retry
	 * @param newState state to put job into for retrying
	 * @param auditSession auditsession details
	 */
	public void retryJob(ImportJob job, AuditSession auditSession, ImportJobState newState) {
		// Completed, cancelled or deleted jobs cannot be retried; the call does nothing for them.
		if (job.getState() != ImportJobState.COMPLETED && job.getState() != ImportJobState.CANCELLED && job
				.getState() != ImportJobState.DELETED) {

			logic.clearWarning(ImportFailWarning.buildFail(job));
			job.setState(newState);
			job.setJobDeletionTimeStamp(null);
			job.setJobCompletionTimeStamp(null);
			job.setErrorMessage(null);
			// The reassigned job is the stored copy returned by the update, so listeners get the
			// persisted state rather than the caller's object.
			job = doUpdateJob(job, auditSession, false, "Retry");
			listeners.fireImportJobUpdated(job);
		}
	}

	/**
	 * Settings have changed that may result in the need to restart some services
	 */
	public void restartAutoImports() {
		if (getLogic().gridLogic().isDbCore()) {
			settingsChanged();
		}
	}

	/**
	 * Register a job as currently running in the system.
	 * @param job to track
	 */
	public void addRunningJob(ImportJob job) {
		synchronized (runningJobs) {
			runningJobs.add(job);
		}
	}

	public boolean isRunningJob(ImportJob job) {
		synchronized (runningJobs) {
			return runningJobs.contains(job);
		}
	}

	/**
	 * Remove a job from currently running jobs
	 * @param job to remove
	 */
	public void removeRunningJob(ImportJob job) {
		synchronized (runningJobs) {
			this.runningJobs.remove(job);
		}
	}

	/**
	 * @param id of the session to retrieve
	 * @return import sessions
	 */
	public ImportSession getImportSession(String id) {
		return importSessions.get(id);
	}

	/**
	 * Remove an import session
	 * @param id to remove
	 */
	public void removeImportSession(String id) {
		importSessions.remove(id);
		chunkedFileUploadService.removeUploadSession(id);
	}

	/**
	 * Add an import session
	 * @param id of the session to add
	 */
	public void addImportSession(String id, ImportSession importSession) {
		importSessions.put(id, importSession);
	}

	/**
	 * Create a listener that can be attached to the session so that on session timeout the explicitly uploaded files can be cleaned up.
	 */
	public HttpSessionBindingListener getCleanupListener(ImportSession importSession) {
		return new HttpSessionBindingListener() {
			@Override
			public void valueBound(HttpSessionBindingEvent event) {
			}

			@Override
			public void valueUnbound(HttpSessionBindingEvent event) {
				removeImportSession(importSession.id);
				// Resources are cleaned only when the session was not yet ready or never started,
				// and was not already cancelled, which cleans up itself.
				if (!importSession.isReadyForImport() || !importSession.startedImport()) {
					if (!importSession.cancelled) {
						LOG.info("Unbinding incomplete import session %s for job %s", importSession.id, importSession.importJob != null ? importSession.importJob.getSignature() : "n/a");
						cleanupSessionResources(importSession);
					}
				}
			}
		};
	}

	private void cleanupSessionResources(ImportSession importSession) {
		// Temp storage is freed only when no job owns it yet or its job never got past QUEUED or
		// FAILED, so a running import keeps its files.
		if (importSession.importTemp != null && (importSession.importTemp.getImportJob() == null ||
				importSession.importTemp.getImportJob().getState() == ImportJobState.FAILED ||
				importSession.importTemp.getImportJob().getState() == ImportJobState.QUEUED)) {
			cleanupTempStorage(importSession.importTemp);
		}

		// A job still QUEUED when its session ends will never start, so it is failed.
		if (importSession.importJob != null && importSession.importJob.getState() == ImportJobState.QUEUED) {
			failStaleJob(importSession.importJob);
		}
	}

	/**
	 * Fail a stale job - an unused/abandoned import job that is expected to start or have started but not getting
	 * resources and not automatic.
	 * @param importJob job to fail
	 */
	void failStaleJob(ImportJob importJob) {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			ImportJob job = ctxt.db.importJobs.get(importJob);
			LOG.info("Failing stale job %s with current state %s", job.getSignature(), job.getState());

			job.setJobDeletionTimeStamp(DateUtil.getNow());
			job.setState(ImportJobState.FAILED);
			job.setErrorMessage(logic.getServerBundle().getString(UiBundle.Key.AssetImportErrorJobAbandoned));
			job.setProfile(null);

			ctxt.commit();
		}
		// The audit entry is written after the commit, so it is only logged once the failure is
		// stored.
		logic.auditLogic().logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM).withAffectedImportJob(importJob), AuditTemplateType.ASSET_IMPORT_FAILED);
	}

	/**
	 * Fail a job that has reached maximum retries.  Remove profile if configured to do so
	 * @param importJob job to fail
	 * @param retries current retries
	 */
	void failJobMaxRetries(ImportJob importJob, int retries) {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			ImportJob job = ctxt.db.importJobs.get(importJob);
			LOG.info("Failing job %s with state %s after %s retries", job.getSignature(), job.getState(), retries);

			job.setJobDeletionTimeStamp(DateUtil.getNow());
			job.setState(ImportJobState.FAILED);
			job.setErrorMessage(logic.getServerBundle().getString(UiBundle.Key.AssetImportErrorJobFailedTooManyTimes));

			// With auto-resurrection on, the profile is detached so the job is no longer picked up
			// for another retry.
			if (logic.getInitSettings().getAutoResurrectImportJobs()) {
				job.setProfile(null);	// only failed should not have profiles attached
			}

			ctxt.commit();
		}
	}

	/**
	 * @return an OpswatConfigValidateResult
	 */
	public OpswatConfigValidateResult validateOpswat() {
		return importService.validateOpswat();
	}

	/**
	 * @return the state of the OPSWAT server connection
	 */
	public OpswatScanner.OpswatConnectionStateInfo getOpswatConnectionState() {
		return importService.getOpswatConnectionState();
	}

	/**
	 * @param fileCount - number of files in import
	 * @param totalFileSize - size of the files being imported
	 * @return the ImportTemp info, should be checked for null
	 */
	public ImportTemp createImportTempForImportFiles(int fileCount, long totalFileSize, boolean chunked) throws FilesystemFull {
		// Reserves 64 KiB per file for overhead plus the payload, and the payload again when
		// chunked so staged chunks and the assembled file can coexist. Example: 3 files of
		// 1,000,000 bytes total, chunked, gives 3 * 65,536 + 1,000,000 + 1,000,000 = 2,196,608
		// bytes.
		long estimatedRequiredSize = (64 * 1024L) * fileCount + totalFileSize + (chunked ? totalFileSize : 0);
		String signature = StringUtil.generateSignature(10);
		ImportTemp importTemp = new ImportTemp(signature);
		try {
			importTemp = getLogic().reserveSpaceForImportTemp(importTemp, estimatedRequiredSize);
			addImportTemp(importTemp);
		}
		catch (FilesystemFull e) {
			throw e;
		}
		catch (Throwable e) {
			importTemp = null;
			LOG.error(e, "Problem allocating import temp space");
		}
		return importTemp;
	}

	private void addImportTemp(ImportTemp importTemp) {
		synchronized (importTemps) {
			importTemps.put(importTemp.getSignature(), importTemp);
		}
	}

	private void removeImportTemp(ImportTemp importTemp) {
		synchronized (importTemps) {
			importTemps.remove(importTemp.getSignature());
		}
	}

	/**
	 * @param signature signature of import temp
	 * @return import temp
	 */
	public ImportTemp getImportTemp(String signature) {
		synchronized (importTemps) {
			return importTemps.get(signature);
		}
	}

	/**
	 * Clean up an ImportTemp - delete the local directory and release filesystem reservation
	 * @param importTemp to clean up
	 */
	public void cleanupTempStorage(ImportTemp importTemp) {
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			Path tempDir = importTemp.getTempPath();
			try {
				if (Files.exists(tempDir)) {
					if (!Files.isDirectory(tempDir)) {
						LOG.error("Expected directory but is file. Deleting anyway : " + tempDir.toString());
						Files.delete(tempDir);
					} else {
						FileUtils.deleteDirectory(tempDir.toFile());
					}
				}
			}
			catch (IOException e) {
				LOG.error(e, "Problem deleting import temp dir %s", tempDir.toString());
			}
			Long size = importTemp.getSize();
			// The size is read before the reservation is released so the log shows how much space
			// was freed.
			getLogic().unreserveImportTempFileSpace(importTemp);
			removeImportTemp(importTemp);
			LOG.info("Cleaned up import temp space %s : %s bytes", importTemp.getSignature(), size);
			ctxt.commit();
		}
	}

	/**
	 * Ensure a PSS recovery import has not already been imported.
	 * If it has, throw IllegalStateException
	 *
	 * @param filename Original uploaded from user
	 * @throws IllegalStateException If the PSS recovery import has already been imported
	 */
	public void validatedRecoveredImport(String filename) throws IllegalStateException {
		PssFileType fileType = PssFileType.fromFileName(filename);
		if (fileType == PssFileType.PSS_RECOVERY_DATA || fileType == PssFileType.PSS_RECOVERY_META) {
			// The recovery id is the file name without its extension, so the data and meta files
			// of one recovery share one id.
			String recoveryId = FilenameUtils.removeExtension(filename);
			try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				PssRecoveredImport imp = ctxt.db.pssRecoveredImports.find(recoveryId);
				// A record without a completion time means an earlier attempt did not finish, so
				// re-importing it is allowed.
				if (imp != null && imp.getCompletedTimestamp() != null) {
					// Import completed with this file
					throw new IllegalStateException(logic.getServerBundle().formatString(UiBundle.Key.AssetImportErrorAlreadyImported, recoveryId));
				}
			}
		}
	}

	/**
	 * Get or create a {@link PssRecoveredImport} record.
	 *
	 * @param recoveryId PSS recovery asset's id.
	 * @return {@link PssRecoveredImport}
	 */
	public PssRecoveredImport getOrCreateRecoveredImport(String recoveryId) {
		PssRecoveredImport recoveredImport;
		try (PssHibernateThreadContext ctxt = getContext()) {
			recoveredImport = ctxt.db.pssRecoveredImports.find(recoveryId);
			if (recoveredImport == null) {
				recoveredImport = new PssRecoveredImport(recoveryId, DateUtil.getNow());
				ctxt.db.pssRecoveredImports.save(recoveredImport);
			}
			ctxt.commit();
		}
		return recoveredImport;
	}

	/**
	 * Update an {@link PssRecoveredImport} record.
	 *
	 * @param recoveredImport Import to update.
	 */
	public void updateRecoveredImport(PssRecoveredImport recoveredImport) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			ctxt.db.pssRecoveredImports.update(recoveredImport);
			ctxt.commit();
		}
	}

	/**
	 * @return The import task scheduler.
	 */
	public ImportTaskScheduler getImportTaskScheduler() {
		return taskScheduler;
	}

	/**
	 * @param zipFile the zip file to open
	 * @param filename File name within the zip file
	 * @return the FileSystem for given zipFile
	 * @throws IOException possible IOException if resource not found
	 */
	public FileSystem getFileSystemForResource(Path zipFile, String filename) throws IOException {
		FileSystem fileSystem = fileSystemCache.getIfPresent(zipFile.toString());
		if (fileSystem == null) {
			URI uri = URI.create("jar:" + zipFile.toUri().toString());

			try {
				// Reuses a zip file system already opened elsewhere in the JVM; only one opened
				// here is cached, so only those are closed on eviction.
				fileSystem = FileSystems.getFileSystem(uri);
			} catch (FileSystemNotFoundException | ProviderNotFoundException e) {
				// Opening a second file system for the same URI throws, which is why the existing
				// one is looked up first.
				fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
				fileSystemCache.put(zipFile.toString(), fileSystem);
			}
		}

		return fileSystem;
	}

	/**
	 * Create configured task execution runners and add them to the task scheduler
	 */
	private void createExportRunners() {
		if (logic.gridLogic().isDbCore()) {
			// Runner counts come from init settings; a count of zero gives no runners for that
			// category.
			for (int i = 0; i < getInitSettings().getImportProbeTaskRunnerCount(); i++) {
				addTaskRunner(new LocalImportTaskRunner(logic, ImportTaskCategory.PROBE, getInitSettings().getRunImportTasksOnCoreWhenWorkersAvailable()));
			}
			for (int i = 0; i < getInitSettings().getImportPipeTaskRunnerCount(); i++) {
				addTaskRunner(new LocalImportTaskRunner(logic, ImportTaskCategory.PIPE, getInitSettings().getRunImportTasksOnCoreWhenWorkersAvailable()));
			}
		}
	}

	/**
	 * Add a task execution runner that can be picked up by the task scheduler
	 * @param taskRunner to add
	 */
	public void addTaskRunner(ImportTaskRunner taskRunner) {
		if (taskScheduler != null) {
			taskScheduler.addRunner(taskRunner);
		}
	}

	/**
	 * Stop using a task runner. Task runner is no longer accessible.
	 * @param taskRunner runner that has gone
	 * @param cleanupExecutor executor used for cleaning up after the runner
	 */
	public void taskRunnerGone(ImportTaskRunner taskRunner, ScheduledExecutorService cleanupExecutor) {
		if (taskScheduler != null) {
			taskScheduler.runnerGone(taskRunner, cleanupExecutor);
		}
	}

	public DownloadPipeHandler newDownloadPipeHandler(DownloadPipeImportTask task) {
		return new DownloadPipeHandler(logic, task);
	}

	/**
	 * Get a file of the requested type by id.
	 *
	 * @param original   whether to get the original file
	 * @param id The file's id
	 * @return The file
	 */
	public DeviceFile getDeviceFile(boolean original, long id) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			if (original) {
				return ctxt.db.originalFiles.get(id);
			}
			return ctxt.db.videoFiles.get(id);
		}
	}


	public void createImportJobForSession(ImportSession importSession, ImportProfile profile, AuditSession auditSession) throws Throwable {
		importSession.importJob = importService.initialiseImport(importSession.importTemp.getTempPath().toString(), profile, importSession.owner,
				ImportJob.generateSignature(), false,  auditSession, importSession.importTemp);
	}

	public void cancelImportSession(ImportSession importSession, boolean timedOut) {
		if (importSession != null && !importSession.startedImport()) {
			if (!importSession.cancelled) {
				LOG.info("Cancelling incomplete import session %s for job %s %s", importSession.id, importSession.importJob != null ? importSession.importJob.getSignature() : "n/a", timedOut ? ": Timed out" : "");
				importSession.cancelled = true;
				removeImportSession(importSession.id);
				removeChunkedUploadSession(importSession.id);
				cleanupSessionResources(importSession);
			}
		}
	}

	void removeChunkedUploadSession(String sessionId) {
		chunkedFileUploadService.removeUploadSession(sessionId);
	}

	/**
	 * Check the keep alive flag for the current import session
	 * @param importSession to check
	 */
	public void checkSessionKeepAlive(ImportSession importSession) {
		// Sessions reschedule themselves every 10 minutes while uploads keep arriving; one
		// interval with no activity cancels the session as timed out.
		if (!importSession.startedImport() && !importSession.cancelled) {
			if (importSession.keepAlive) {
				// The flag is cleared before rescheduling so only fresh activity keeps the session
				// alive.
				importSession.keepAlive = false;
				logic.scheduleLongTask(() -> checkSessionKeepAlive(importSession),  10, TimeUnit.MINUTES);
			}
			else {
				cancelImportSession(importSession, true);
			}
		}
	}

	/**
	 * Write RecoveryFileReferenceAdto data
	 *
	 * @param path          Location to write file
	 * @param recoveryAdto  Data to write to file
	 * @throws IOException If an error occurs saving the file
	 */
	public void saveReferencedRecoveryFile(Path path, RecoveryFileReferenceAdto recoveryAdto) throws IOException {
		try {
			String json = MetadataGsonBuilder.createSimpleGson().toJson(recoveryAdto);
			Files.writeString(path, json);

		} catch (IOException e) {
			LOG.error("Error saving reference recovery file : %s", path.toString());
			throw e;
		}
	}

	/**
	 * Service asynchronous chunk upload by spawning a task to do the work so
	 * the client is not blocked waiting.
	 * @param response handler
	 * @param sessionId import session id
	 * @param fileId    file id
	 * @param chunkId   chunk id
	 * @param chunk     binary data
	 * @param md5       md5 hash of chunk
	 * @param auditSession user audit session details
	 */
	public void uploadChunk(AsyncResponse response, String sessionId, String fileId, String chunkId, InputStream chunk, String md5,
							AuditSession auditSession) {

		// Chunks share the import executor, so chunk uploads and async imports compete for the
		// same threads.
		asyncImportsExecutor.submit(() -> {
			try {
				chunkedFileUploadService.uploadChunk(sessionId, fileId, chunkId, chunk, md5, auditSession);
				response.resume((Object) null);
			}
			catch (Throwable e) {
				LOG.error("Error uploading chunk for session %s, file %s, chunk %s : %s", sessionId, fileId, chunkId, e.getMessage());
				// Missing sessions map to 404 and bad chunk input to 400; any other error goes
				// back to the client unchanged.
				if (e instanceof NotFoundException) {
					response.resume(new WebApplicationException(e, Response.Status.NOT_FOUND));
				}
				else if (e instanceof IllegalStateException || e instanceof IllegalArgumentException) {
					response.resume(new WebApplicationException(e, Response.Status.BAD_REQUEST));
				}
				else {
					response.resume(e);
				}
			}
		});
	}

	/**
	 * Add a chunked upload session
	 * @param uploadSession to add
	 * @throws IOException could not create staging dir
	 */
	public void addChunkedUploadSession(UploadSession uploadSession) throws IOException {
		// The import session is registered first so the chunk service can find it once it holds
		// the upload session.
		addImportSession(uploadSession.getImportSession().id, uploadSession.getImportSession());
		chunkedFileUploadService.addUploadSession(uploadSession);
	}
}
