/*
 * Drives one asset import job through its stages as a state machine. run loops and calls one step
 * method per state. Each step hands the work to ImportService, reports progress, and then sets the
 * next state or FAILED. ImportService calls back into this manager for the shared state built
 * along the way: the resource tree, its flattened list, the incidents, the time zone, the source
 * device and the opened file systems. Once a terminal state is reached, the job is deregistered,
 * the outcome is logged or completed, and resources are cleaned up.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.importer.opswat.AntivirusScanMode;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import freemarker.core.ParseException;
import freemarker.template.TemplateException;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ImportManager {

	private static final Log LOG = Log.makeLog();

	/**
	 * Declaration order is not run order; each step sets its successor. For example,
	 * PROCESS_TIMESTAMP runs after UPDATE_METADATA or GENERATE_AUTO_IMPORT_CONFIRMATION and before
	 * POST_PROCESS. COMPLETED, FAILED and CANCELLED end the loop, while EXIT returns from run at
	 * once.
	 */
	public enum ImportState {
		INIT, STARTING, DIRECTORY_SCAN, AV_SCAN, METADATA_EXTRACT, MAP_REFERENCES, COMPUTE_CONVERSION, CONFIGURE_SPACE, IMPORT_FILES, APPLY_MEDIA_UUID, UPDATE_METADATA, POST_PROCESS, GENERATE_AUTO_IMPORT_CONFIRMATION, COMPLETED, FAILED, EXIT, CANCELLED, PROCESS_TIMESTAMP
	}

	public static class ImportError extends Exception {
		private static final long serialVersionUID = 3375536654755984625L;

		public ImportError(Throwable e) {
			super(e);
		}

		public ImportError(String message) {
			super(message);
		}
	}

	private final Logic logic;
	private final Path sourceDir;
	private final ImportService importService;
	private final ImportProfile importProfile;
	/**
	 * Empty until COMPUTE_CONVERSION flattens the resource tree into it; the later steps work from
	 * this list rather than the tree.
	 */
	private final List<AssetResource> resources = new ArrayList<>();
	/**
	 * Starts at 0, so the first getNextIndex call returns 1.
	 */
	private final AtomicInteger index = new AtomicInteger();
	/**
	 * Ordered by addIncident and searched front to back by incidentForResource.
	 */
	private final LinkedList<AssetResource> incidentResources = new LinkedList<>();
	private final AuditSession auditSession;
	private final boolean startedAutomatically;
	private final Map<CustomField, Variant> userMetadataFields;

	private ImportState state;
	private ImportJob importJob;
	private String jobSignature;
	private Device sourceDevice;
	private PssUserOrGroup loggedInAs;
	private AssetResource rootResource;
	private AssetResource globalMetadataResource;
	/**
	 * Set by cancel, possibly from another thread, and read by the run loop before each step.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);

	private Map<String, ImportSession.ImportFile> fileMapping;
	/**
	 * Filled through addFileSystem and closed by cleanupResources.
	 */
	private List<FileSystem> fileSystems = new ArrayList<>();
	private ZoneId zoneId;
	/**
	 * Null when the profile defines no file type antivirus modes.
	 */
	private Map<Pattern, AntivirusScanMode> filePatternToAntivirusScanModeMap;
	private ImportTemp importTemp;

	private CountDownLatchWithShutdown tasksLatch;

	/**
	 * Starts a fresh import at INIT with no user metadata fields; importJob may be null and is
	 * then created in initialiseImport.
	 */
	public ImportManager(Logic logic, Path sourceDir, ImportService importService, PssUserOrGroup loggedInAs, ImportProfile importProfile, Map<String, ImportSession.ImportFile> fileMapping, AuditSession auditSession, boolean startedAutomatically, String jobSignature, ImportTemp importTemp, ImportJob importJob) {
		this(logic, sourceDir, importService, loggedInAs, importProfile, ImportState.INIT, fileMapping, auditSession, startedAutomatically, jobSignature, null, importTemp, importJob);
	}

	/**
	 * The antivirus pattern map is compiled here, so an invalid regular expression in the profile
	 * throws PatternSyntaxException from the constructor.
	 */
	public ImportManager(Logic logic, Path sourceDir, ImportService importService, PssUserOrGroup loggedInAs, ImportProfile importProfile, ImportState state, Map<String, ImportSession.ImportFile> fileMapping, AuditSession auditSession, boolean startedAutomatically, String jobSignature, Map<CustomField, Variant> userMetadataFields, ImportTemp importTemp, ImportJob importJob) {
		this.state = state;
		this.logic = logic;
		this.sourceDir = sourceDir;
		this.importService = importService;
		this.loggedInAs = loggedInAs;
		this.importProfile = importProfile;
		this.fileMapping = fileMapping;
		this.auditSession = auditSession;
		this.startedAutomatically = startedAutomatically;
		this.jobSignature = jobSignature;
		this.userMetadataFields = userMetadataFields;
		filePatternToAntivirusScanModeMap = compileFilePatternToOpswatMap(importProfile);
		this.importTemp = importTemp;
		this.importJob = importJob;
	}

	/**
	 * Returns null, not an empty map, when the profile, its ADTO or the mode map is missing. Each
	 * key is compiled into a Pattern and keeps its scan mode.
	 */
	private Map<Pattern, AntivirusScanMode> compileFilePatternToOpswatMap(ImportProfile profile) {
		if (profile != null) {
			ImportProfileAdto profileAdto = profile.getProfile();
			if (profileAdto != null) {
				Map<String, AntivirusScanMode> adtoMap = profileAdto.fileTypeAntivirusScanModes;
				if (adtoMap != null) {
					return adtoMap.entrySet().stream()
                            .collect(Collectors.toMap(e -> Pattern.compile(e.getKey()), e -> e.getValue()));
				}
			}
		}
		return null;
	}

	/**
	 * Rebuilds a manager for an existing job, taking the signature, profile and source path from
	 * it. The logged-in user, the temp and the antivirus pattern map stay null. The source device
	 * is loaded later in directoryScan, and the zone in run.
	 */
	public ImportManager(Logic logic, ImportService importService, ImportJob importJob, boolean shouldCleanupBeforeProcessing, boolean onlyPostProcessRequired, Map<String, ImportSession.ImportFile> fileMapping, AuditSession auditSession, boolean startedAutomatically, Map<CustomField, Variant> userMetadataFields) {
		this.logic = logic;
		this.importService = importService;
		this.importJob = importJob;
		jobSignature = importJob.getSignature();
		importProfile = importJob.getProfile();
		sourceDir = Paths.get(importJob.getSourcePath());
		this.fileMapping = fileMapping;
		this.auditSession = auditSession;
		this.startedAutomatically = startedAutomatically;
		this.userMetadataFields = userMetadataFields;

		// INIT is skipped because the job already exists. A job that only needs post processing
		// jumps straight to POST_PROCESS.
		state = onlyPostProcessRequired ? ImportState.POST_PROCESS : ImportState.STARTING;

		if (shouldCleanupBeforeProcessing) {
			cleanupResources();
		}
	}

	/**
	 * Blocks the calling thread until the job reaches a terminal state.
	 */
	public void run() {
		// Resolved here rather than in a constructor so that every constructor path gets a zone
		// before any step runs.
		if (zoneId == null) {
			initTimezone();
		}

		// Cancellation is checked only between steps, so a running step finishes before CANCELLED
		// takes effect. CANCELLED has no case in the switch, and the loop ends on it.
		while (state != ImportState.FAILED && state != ImportState.COMPLETED && state != ImportState.CANCELLED) {
			LOG.info("Asset Import (%s) : %s", jobSignature != null ? jobSignature : "<assigning id>", state);
			if (cancelled.get()) {
				state = ImportState.CANCELLED;
			}
			switch (state) {
			case INIT:
				initialiseImport();
				break;
			case STARTING:
				startProcessing();
				break;
			case DIRECTORY_SCAN:
				directoryScan();
				break;
			case AV_SCAN:
				antivirusScan();
				break;
			case METADATA_EXTRACT:
				metadataExtract();
				break;
			case MAP_REFERENCES:
				mapReferences();
				break;
			case COMPUTE_CONVERSION:
				computeConversion();
				break;
			case CONFIGURE_SPACE:
				configureSpace();
				break;
			case IMPORT_FILES:
				importFiles();
				break;
			case APPLY_MEDIA_UUID:
				applyExportingSystemSpecifiedUuidsToImportedMedia();
				break;
			case UPDATE_METADATA:
				updateMetadata();
				break;
			case GENERATE_AUTO_IMPORT_CONFIRMATION:
				generateAutoImportConfirmationFiles();
				break;
			case PROCESS_TIMESTAMP:
				processTimestamp();
				break;
			case POST_PROCESS:
				postProcess();
				break;
			// EXIT leaves run directly, so removeRunningJob, the outcome handling and
			// cleanupResources below are all skipped.
			case EXIT:
				return;
			default:
				break;
			}
		}

		// Reached for FAILED, COMPLETED and CANCELLED, before the outcome-specific handling.
		logic.importLogic().removeRunningJob(importJob);

		switch (state) {
		case FAILED:
			// Asks importLogic for the job rather than using the field, and logs its error
			// message.
			ImportJob job = getImportJob(false);
			LOG.info("Asset Import (%s) Failed : %s", jobSignature, job != null ? job.getErrorMessage() : "n/a");
			break;
		case COMPLETED:
			completeImport();
			break;
		case CANCELLED:
			LOG.info("Asset Import (%s) Cancelled", jobSignature);
			break;
		default:
			break;
		}

		// Runs for every outcome that ends the loop, including failure and cancellation.
		cleanupResources();
	}

	/**
	 * Reached only when trusted timestamping is on. It reports 92% and moves to POST_PROCESS.
	 */
	void processTimestamp() {
		try {
			reportProgress("assetImportProgressProcessTimestamp", 92);
			importService.processTimestamp(importJob, resources, this);
			state = ImportState.POST_PROCESS;
		} catch (Throwable e) {
			LOG.info("Timestamp creation failed: " + e);
			failedWithException(e);
		}

	}

	/**
	 * Reports 100%, notifies replication of the change and updates the import notification count.
	 */
	private void completeImport() {
		reportProgress("assetImportProgressCompleted", 100);
		LOG.info("Asset Import Completed : %s", jobSignature);
		logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
		logic.importLogic().updateImportNotificationCount(importJob, false);
	}

	/**
	 * A profile timezone such as "Europe/London" is used when ZoneId.of accepts it. An unparsable
	 * one is logged and the fallback is used instead: the system default if defaultLocalTimezone
	 * is true, otherwise UTC.
	 */
	void initTimezone() {
		ZoneId defaultZoneId = hasDefaultTimezone() ? ZoneId.systemDefault() : ZoneId.of("UTC");

		if (importProfile != null && importProfile.getProfile().timezone != null) {
			try {
				zoneId = ZoneId.of(importProfile.getProfile().timezone);
			} catch (Throwable e) {
				LOG.error(e, "Error parsing timezone : %s. Using default.", importProfile.getProfile().timezone);
			}
		}

		if (zoneId == null) {
			zoneId = defaultZoneId;
		}

		LOG.info("Import timezone : " + zoneId);
	}

	private boolean hasDefaultTimezone() {
		return importProfile != null && ObjectUtil.isTrue(importProfile.getProfile().defaultLocalTimezone);
	}

	/**
	 * A signature passed in by the caller is kept; a new one is generated only when none was
	 * given.
	 */
	void initSignature() {
		if (jobSignature == null) {
			jobSignature = ImportJob.generateSignature();
		}
	}

	void initSourceDevice() {
		// The device comes from the asset import default device in the init settings.
		sourceDevice = logic.deviceLogic().getSource(logic.getInitSettings().getAssetImportDefaultDevice());
	}

	/**
	 *
	 * Perform housekeeping initialisation of import. At the conclusion of this state we will have a signature and a import job.
	 *
	 */
	void initialiseImport() {
		// Runs outside the try, so the job has a signature for the logs even when the rest fails.
		initSignature();
		try {
			initSourceDevice();
			// An existing job is reused; otherwise the service creates one with this manager's
			// signature and settings.
			if (importJob == null) {
				importJob = importService.initialiseImport(sourceDir.toString(), importProfile, loggedInAs, jobSignature, isAutomatic(), getAuditSession(), importTemp);
			}

			// Registering the job pairs with the removeRunningJob call in run after the loop.
			logic.importLogic().addRunningJob(importJob);
			importJob.setRunning(true);
			logic.importLogic().notifyJobAdded(importJob);
			state = ImportState.STARTING;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	void startProcessing() {
		try {
			// Set again here because resumed jobs start at STARTING without passing through
			// initialiseImport.
			importJob.setRunning(true);
			reportProgress("assetImportProgressStarting", 0);
			importService.startProcessing(importJob);
			state = ImportState.DIRECTORY_SCAN;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	void directoryScan() {
		try {
			// Null when the manager was built from an existing job.
			if (sourceDevice == null) {
				initSourceDevice();
			}
			reportProgress("assetImportProgressDirectoryScan", 2);
			rootResource = importService.filesForProfile(sourceDir, importProfile, this);
			// Scans only when the antivirus policy is enabled and the licence is present. A
			// missing licence logs a warning and skips the scan instead of failing the job.
			if (logic.getSettings().getAntivirusPolicySettings().opswatEnabled) {
				if(PssOptionalFeature.hasAntivirus()) {
                    state = ImportState.AV_SCAN;
                } else {
				    state = ImportState.METADATA_EXTRACT;
					LOG.warn("Antivirus licence is no longer present. Re-license Antivirus or disable the feature");
                }
			} else {
                state = ImportState.METADATA_EXTRACT;
			}

		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	void antivirusScan() {
		try {
			reportProgress("assetImportProgressAntivirusScan", 3);
			importService.antivirusScan(rootResource, this);
			state = ImportState.METADATA_EXTRACT;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	void metadataExtract() {
		try {
			reportProgress("assetImportProgressMetadataExtract", 4);
			importService.extractMetadata(rootResource, this);
			state = ImportState.MAP_REFERENCES;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	void mapReferences() {
		try {
			reportProgress("assetImportProgressMapReferences", 10);
			importService.mapReferences(rootResource, this);
			state = ImportState.COMPUTE_CONVERSION;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	void computeConversion() {
		try {
			// Conversion progress is reported within the 11 to 19 percent band.
			importService.computeRequiredConversion(rootResource, this, new ImportProgressHelper("assetImportProgressComputeConversion", 11, 19));
			// Cleared before rebuilding, so a repeated run of this step does not append the tree
			// twice.
			resources.clear();
			buildResources(rootResource);
			// Runs after the flat list is built, once all resources are known.
			importService.extractOwnerFromMetadata(importJob, this);
			state = ImportState.CONFIGURE_SPACE;
		} catch (Throwable e) {
			failedWithException(e);
			// Restore the interrupt flag on the current thread
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Fails differently from the other steps. It sets FAILED itself and calls failImportJob only
	 * if the service has not already marked the job with a failed space reservation, to avoid
	 * failing the job twice.
	 */
	void configureSpace() {
		try {
			importService.reserveSpace(importJob, resources, sourceDevice, this, new ImportProgressHelper("assetImportProgressConfigureSpace", 20, 34));
			state = ImportState.IMPORT_FILES;
		} catch (Throwable e) {
			state = ImportState.FAILED;
			// Only fail the job if the space reservation has not already failed it
			if (!getImportJob(true).hasFailedSpaceReservation()) {
				importService.failImportJob(importJob, e, this);
			}
		}
	}

	/**
	 * Copies the files within the 35 to 86 percent band, then moves on to apply exporter-supplied
	 * UUIDs.
	 */
	void importFiles() {
		try {
			importService.importFiles(importJob, resources, sourceDevice, this, new ImportProgressHelper("assetImportProgressImportFiles", 35, 86));
			state = ImportState.APPLY_MEDIA_UUID;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	/**
	 * Writes no progress; it only moves on to UPDATE_METADATA.
	 */
	void applyExportingSystemSpecifiedUuidsToImportedMedia() {
		try {
			importService.applyUuidsToImportedMedia(resources);
			state = ImportState.UPDATE_METADATA;
		} catch (Throwable e) {
			failedWithException(e);
		}
	}


	/**
	 * Next state: an automatic job goes to GENERATE_AUTO_IMPORT_CONFIRMATION whatever the
	 * timestamp setting. A manual job goes to PROCESS_TIMESTAMP when trusted timestamping is on,
	 * else to POST_PROCESS.
	 */
	void updateMetadata() {
		try {
			reportProgress("assetImportProgressUpdateMetadata", 90);
			importService.updateMetadata(importJob, resources, this);
			if (logic.getInitSettings().getTrustedTimestamping()) {
				state = importJob.isAutomatic() ? ImportState.GENERATE_AUTO_IMPORT_CONFIRMATION : ImportState.PROCESS_TIMESTAMP;
			} else {
				state = importJob.isAutomatic() ? ImportState.GENERATE_AUTO_IMPORT_CONFIRMATION : ImportState.POST_PROCESS;
			}
		} catch (Throwable e) {
			failedWithException(e);
		}
	}

	private void failedWithException(Throwable e) {
		failedWithException(e, false);
	}

	/**
	 * The service records the failure first, then the state becomes FAILED so the run loop stops
	 * after this step.
	 */
	private void failedWithException(Throwable e, boolean failedAtPostProcessStage) {
		importService.failImportJob(importJob, e, failedAtPostProcessStage, this);
		state = ImportState.FAILED;
	}

	/**
	 * Reports 95%; success here is the only path to COMPLETED.
	 */
	void postProcess() {
		try {
			reportProgress("assetImportProgressPostProcess", 95);
			importService.postProcess(importJob, importProfile, this);
			state = ImportState.COMPLETED;
		} catch (Throwable e) {
			// Failure here is flagged as happening at the post processing stage
			failedWithException(e, true);
		}
	}

	/**
	 * Generates the commit and confirmation files for an automatic import, then moves on to
	 * timestamping or post processing. Failures here are flagged as post processing failures.
	 */
	void generateAutoImportConfirmationFiles() {
		try {
			reportProgress("assetImportAutoImportFilesProcess", 90);
			// The helper bundles the resources, the incident list, the job, the profile and the
			// service for template rendering.
			AutoImportDelegate.createImportCommitAndConfirmFiles(AutoImportDelegate.HelperInfo.with(logic, resources, getIncidents(), importJob, importProfile, importService));
			if (logic.getInitSettings().getTrustedTimestamping()) {
				state = ImportState.PROCESS_TIMESTAMP;
			} else {
				state = ImportState.POST_PROCESS;
			}
		} catch (ParseException e) {
			String errorString = String.format("Freemarker parsing error:\n\"%s\"\n in \"%s\" profile template for \"%s\"", e.getMessage(), importProfile.getName(), e.getTemplateName());
			failedWithException(new Exception(errorString), true);
		} catch (TemplateException e) {
			String errorString = String.format("Import profile: there was an error creating import confirmation files:\nProblem with the field \"%s\" in the \"%s\" profile template for \"%s\"", e.getBlamedExpressionString(), importProfile.getName(), e.getTemplateSourceName());
			failedWithException(new Exception(errorString), true);
		} catch (Throwable e) {
			failedWithException(e, true);
		}
	}

	/**
	 * The two cleanup parts sit in separate try blocks, so an error closing file systems still
	 * lets the service cleanup run. It is called from run and, when requested, from the resuming
	 * constructor.
	 */
	void cleanupResources() {
		try {
			for (FileSystem fileSystem : fileSystems) {
				fileSystem.close();
			}
			fileSystems.clear();
		} catch (Throwable e) {
			LOG.error(e, "Failed attempting to clean up file systems");
		}

		try {
			importService.cleanupImports(this);
		} catch (Throwable e) {
			LOG.error(e, "Failed attempting to clean up import resources");
		}
	}

	/**
	 * A null parent means the root, and a file means its container. Direct children are checked
	 * first, then containers are searched depth-first, and the first match wins. For example,
	 * "a.xml" inside folder X under the root is not a direct child, so the search recurses into X.
	 * Needs rootResource, which is set in DIRECTORY_SCAN.
	 */
	public AssetResource getResource(AssetResource parent, String filename) {
		if (parent == null) {
			parent = rootResource;
		}
		if (!parent.isContainer()) {
			parent = parent.getParent();
		}
		for (AssetResource assetRef : parent.getChildren()) {
			if (StringUtils.equals(assetRef.getFilename(), filename)) {
				return assetRef;
			}
		}
		// Not a direct child, so do a deep search through the child containers
		AssetResource resource = null;
		for (AssetResource assetRef : parent.getChildren()) {
			if (assetRef.isContainer()) {
				resource = getResource(assetRef, filename);
				if (resource != null) {
					return resource;
				}
			}
		}
		return null;
	}

	/*
	 *  Attempt to find resource for media item attached to other object
	 *  (e.g. related media for SA object)
	 */
	public AssetResource getResourceForMediaFile(AssetResource parent, ImportMediaFile mediaFile) {
		if (parent == null) {
			parent = rootResource;
		}
		if (!parent.isContainer()) {
			parent = parent.getParent();
		}
		for (AssetResource assetRef : parent.getChildren()) {
			if (mediaFile.equals(assetRef.getMediaFile())) {
				return assetRef;
			}
		}

		AssetResource resource = null;
		for (AssetResource assetRef : parent.getChildren()) {
			if (assetRef.isContainer()) {
				resource = getResourceForMediaFile(assetRef, mediaFile);
				if (resource != null) {
					return resource;
				}
			}
		}
		return null;
	}

	/**
	 * Pre-order depth-first walk: each child is added before its descendants. contains skips a
	 * resource already in the list.
	 */
	void buildResources(AssetResource parent) {
		for (AssetResource resource : parent.getChildren()) {
			if (!resources.contains(resource)) {
				resources.add(resource);
			}

			if (resource.isContainer()) {
				buildResources(resource);
			}
		}
	}

	public AssetResource getRootResource() {
		return rootResource;
	}

	public boolean hasGlobalMetadata() {
		return getGlobalMetadata() != null;
	}

	/**
	 * Looks up the file named by the profile's global setting and caches it. If it is not found,
	 * the field stays null and the search repeats on the next call.
	 */
	public AssetResource getGlobalMetadata() {
		if (globalMetadataResource == null && importProfile.getProfile().global != null) {
			globalMetadataResource = getResource(null, importProfile.getProfile().global);
		}
		return globalMetadataResource;
	}

	/**
	 * true returns this manager's job object; false looks the job up through importLogic.
	 */
	public ImportJob getImportJob(boolean getLive) {
		if (getLive) {
			return importJob;
		} else {
			return logic.importLogic().getImportJob(importJob);
		}
	}

	ImportState getState() {
		return state;
	}

	/**
	 * Only sets the flag; run notices it before starting the next step, so the current step
	 * completes first.
	 */
	void cancel() {
		cancelled.set(true);
	}

	boolean isAutomatic() {
		return startedAutomatically;
	}

	void reportProgress(String message, int percentComplete) {
		importJob.updateProgress(message, percentComplete);
		logic.importLogic().notifyJobUpdated(importJob);
	}

	/**
	 * Also passes the item count and the helper's total, with the percentage derived from the
	 * count.
	 */
	void reportProgress(ImportProgressHelper progress, int count) {
		importJob.updateProgress(progress.message, progress.percentComplete(count), count, progress.totalCount);
		logic.importLogic().notifyJobUpdated(importJob);
	}

	public ImportProfile getImportProfile() {
		return importProfile;
	}

	public List<AssetResource> getIncidents() {
		return incidentResources;
	}

	public Device getSourceDevice() {
		return sourceDevice;
	}

	public Map<String, ImportSession.ImportFile> getFileMapping() {
		return fileMapping;
	}

	public void addFileSystem(FileSystem fileSystem) {
		fileSystems.add(fileSystem);
	}

	/**
	 *
	 * Add incident to list of incidents to search. An incident that contains
	 * other incidents is added at the end, any other at the front.
	 *
	 * @param incidentResource
	 */

	public void addIncident(AssetResource incidentResource) {
		for (AssetResource resource : incidentResource.getChildren()) {
			if (resource.getIncident() != null) {
				incidentResources.addLast(incidentResource);
				return;
			}
		}
		incidentResources.addFirst(incidentResource);
	}

	/**
	 * Thread safe; successive calls return 1, 2, 3 and so on.
	 */
	public int getNextIndex() {
		return index.incrementAndGet();
	}

	public ZoneId getZoneId() {
		return zoneId;
	}

	public AuditSession getAuditSession() {
		return auditSession;
	}

	public Incident incidentForResource(AssetResource resource) {
		return incidentForResource(resource, incidentResources);
	}

	/**
	 * Depth-first. Only resources that carry an incident are examined or descended into. It
	 * returns the incident whose direct child equals the resource, otherwise the first match found
	 * among its children.
	 */
	Incident incidentForResource(AssetResource resource, List<AssetResource> resources) {
		for (AssetResource incidentResource : resources) {
			if (incidentResource.getIncident() != null) {
				for (AssetResource childResource : incidentResource.getChildren()) {
					if (ObjectUtil.areEqual(resource, childResource)) {
						return incidentResource.getIncident();
					}
				}
				Incident incident = incidentForResource(resource, incidentResource.getChildren());
				if (incident != null) {
					return incident;
				}
			}
		}
		return null;
	}

	/**
	 * The mapped field name is tried first, then the plain name. For example, with mapped "Case
	 * Ref" and name "Reference", a field named "Case Ref" wins, and "Reference" is used only if
	 * none exists. Returns null when no fields were supplied.
	 */
	public Variant getFromUserMetadataFields(String mapped, String name) {
		if (userMetadataFields == null) {
			return null;
		}

		Variant data = null;
		if (mapped != null) {
			data = userMetadataFields.entrySet().stream().filter(x -> StringUtil.areEqual(mapped, x.getKey().getName())).map(Map.Entry::getValue).findFirst().orElse(null);
		}

		if (data == null) {
			data = userMetadataFields.entrySet().stream().filter(x -> StringUtil.areEqual(name, x.getKey().getName())).map(Map.Entry::getValue).findFirst().orElse(null);
		}

		return data;
	}

	public PssUserOrGroup getLoggedInAs() {
		return loggedInAs;
	}

	public Map<Pattern, AntivirusScanMode> getFilePatternToAntivirusScanModeMap() {
		return filePatternToAntivirusScanModeMap;
	}

	public ImportTemp getImportTemp() {
		return importTemp;
	}

	/**
	 * Each call replaces the stored latch with a new one for count tasks.
	 */
	public CountDownLatch getTasksLatch(int count) {
		tasksLatch = new CountDownLatchWithShutdown(count);
		return tasksLatch;
	}

	public InitSettings getInitSettings() {
        return logic.getInitSettings();
    }
}
