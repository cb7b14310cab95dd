/*
 * Manages the storage areas ("file spaces") where the server keeps footage, exports, reports,
 * backups, resources and import data. It creates any missing file spaces from site configuration
 * and sizes them, and keeps one FileStoreController per file-space id in a shared concurrent map.
 * Every path lookup, lock and health check goes through that map. Callers get file and directory
 * handles guarded by locks: workers ask the grid logic, while the core takes entity and file locks
 * from its own FileLockManager. The class also computes the server-wide file-space state, retries
 * deferred deletions, and copies files between stores with an optional CRC32 check.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ServerFilespaceState;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.filesystem.FileSystemUpgrader;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.filesystem.StorageSpaceChecker;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

public class FileStorageLogic implements FileStoreFileRefResolver {
	private static final Log LOG = Log.makeLog();

	/**
	 * Default names given to newly created file spaces, chosen per category by
	 * defaultFileSpaceName.
	 */
	public static final String FILE_SPACE_NAME_EXPORTS = "EXPORTS";
	public static final String FILE_SPACE_NAME_FOOTAGE = "FOOTAGE";
	public static final String FILE_SPACE_NAME_REPORTS = "REPORTS";
	public static final String FILE_SPACE_NAME_BACKUPS = "BACKUPS";
	public static final String FILE_SPACE_NAME_RESOURCES = "RESOURCES";
	public static final String FILE_SPACE_NAME_IMPORT_TEMP = "IMPORT_TEMP";
	public static final String ATTACHMENT_DIR = "attachments";

	private final Logic logic;
	private final FileVerificationLogic fileVerifier;
	private final FileStoreDriverFactoryImpl driverFactory;
	private final GridFsRequestHandler gridfs;
	private final FileStorageNearlyFullLogic warningConfigurationLogic;
	/**
	 * Entity and file locks held by this core process; obtainLockHolder and
	 * cleanupPendingDeletions both use it, so a pending deletion cannot remove a file that a READ
	 * or UNRESERVE holder still has locked.
	 */
	private final FileLockManager lockManager = new FileLockManager();
	/**
	 * Created lazily by getFileStoreController, keyed by file-space id. A controller stays in the
	 * map after its file space goes away; initialiseFileSpaces sets its file space to null
	 * instead, so loops over values() must allow a null file space.
	 */
	private final ConcurrentHashMap<Long, FileStoreController> servicesByFileSpaceId = new ConcurrentHashMap<>();
	private File tmpStoreDir;
	/**
	 * False until the first allocation-table initialisation on the DB core; that first call is
	 * passed true and later calls false.
	 */
	private boolean initialisedAllocationTable;
	/**
	 * Loaded or created once in the constructor and attached to every file space that
	 * initialiseFileSpaceSettings creates.
	 */
	private FileContainer defaultFileContainer;

	public FileStorageLogic(Logic logic, PssServerListenerSet listeners) {
		this.logic = logic;
		this.fileVerifier = new FileVerificationLogic(logic, listeners);

		// A single-thread scheduled executor that the driver factory owns; getMediaExecutor
		// returns the same executor.
		ScheduledExecutorService executor = ThreadUtil.newSingleThreadScheduledExecutor("media-executor", 0, true, false);
		this.driverFactory = new FileStoreDriverFactoryImpl(executor, logic, logic.getInitSettings(), logic.getAppTempDir());

		// Ensures a default container exists before any file space is created, because new file
		// spaces take it from getDefaultFileContainer. When the database has none, a standard
		// file-system container named "Filesystem" is saved and committed.
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			defaultFileContainer = ctxt.db.fileContainers.getDefaultFileContainer();
			if (defaultFileContainer == null) {
				defaultFileContainer = new FileContainer();
				defaultFileContainer.setName("Filesystem");
				defaultFileContainer.setType(FileContainer.FileContainerType.STANDARD_FILE_SYSTEM);
				ctxt.db.fileContainers.save(defaultFileContainer);
			}
			ctxt.commit();
		}
		gridfs = new GridFsRequestHandler(this);
		warningConfigurationLogic = new com.albenex.pss.manager.logic.filestore.FileStorageNearlyFullLogic(logic);
	}

	public GridFsRequestHandler getGridFsRequestHandler() {
		return gridfs;
	}

	public FileVerificationLogic getFileVerifier() {
		return fileVerifier;
	}

	/**
	 * One-time migration that replaces each file space's plain key with a copy encrypted by the
	 * certificate encryptor. It runs only when KMS is active and the installation flag is not yet
	 * set. A failure for one file space is logged and the loop goes on, and the flag is then set
	 * regardless, so the pass does not run again.
	 */
	public void encryptFileSpaceEncryptionKeys() {
		try (var ctxt = logic.getOuterContext(true)) {
			var installationFlags = ctxt.db.installationFlags.get();
			if (!installationFlags.isEncryptFileSpaceEncryptionKeys() && logic.keyManagementServiceLogic().isKmsActive()) {
				var fileSpaces = ctxt.db.fileSpaces.findAll();
				fileSpaces.forEach(fileSpace -> {
					try {
						var encryptionKey = fileSpace.getEncryptionKey();
						if (encryptionKey != null) {
							var encryptedCopy = FileSpaceEncryptionKey.encryptedCopy(logic.certificateLogic().getEncryptor(), encryptionKey);
							fileSpace.setEncryptionKey(encryptedCopy);
						}
					} catch (EncryptionKeyException | EncryptionFailureException e) {
						LOG.error(e, "Failed to encrypt the encryption key for filespace %s", fileSpace.getName());
					}
				});
				installationFlags.setEncryptFileSpaceEncryptionKeys(true);
			}
			ctxt.commit();
		}
	}

	public void initialiseFileSpaceSettings() throws InitFileSpaceError {
		InstallationFlags installationFlags;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			installationFlags = ctxt.db.installationFlags.get();
		}
		// A site that still needs initial setup and does not auto-configure storage gets only the
		// INITIAL categories; otherwise every category is created if missing.
		initialiseFileSpaceSettings(
				installationFlags.getRequiresInitialSetup() && !logic.getSite().isAutoConfigureStorage() ? Filesystem.FileSpaceCategory.INITIAL : Filesystem.FileSpaceCategory.ALL,
				logic.hasDefaultFileSpaceEncryption(),
				null,
				null
		);
	}

	/** Initialise file spaces, if the supplied categories are missing.
	 * @param encryptFileSpaces if true, encrypt all new file spaces except backups, resources and import temp
	 */
	public void initialiseFileSpaceSettings(Filesystem.FileSpaceCategory[] fileSpaceCategories, boolean encryptFileSpaces, String storageLocation, Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes) throws InitFileSpaceError {
		// Keeps only the requested categories that the settings have no file space for; if none
		// are missing, the method skips straight to the relocation cleanup at the end.
		List<Filesystem.FileSpaceCategory> missing = Arrays.stream(fileSpaceCategories)
				.filter(cat -> !logic.getSettings().hasFileSpace(cat))
				.collect(Collectors.toList());

		if (!missing.isEmpty()) {
			// Only the DB core may create file spaces; any other grid role with missing categories
			// stops with an Error.
			if (!logic.gridLogic().isDbCore()) {
				throw new Error("No path defined: " + StringUtil.cList(missing));
			}

			LOG.info("No file space defined for: %s", StringUtil.cList(missing));
			// Builds a default path for every category, even though only the missing ones are used
			// below.
			LogicImpl.FileSpaceInitSettings fsSettings = defaultFileSpaceSettings(storageLocation);
			List<FileSpace> newFileSpaces = new ArrayList<>();

			for (Filesystem.FileSpaceCategory category : missing) {
				String path = fsSettings.paths.get(category);
				// An explicit size in the caller's map (in MB) wins over the installation or
				// init-settings default. Both routes go through
				// convertConfiguredFileSpaceMbToMaxBytes, so a negative figure means "leave this
				// much free".
				long fileSpaceMaxBytes = fileSpaceCategorySizes != null && fileSpaceCategorySizes.containsKey(category) ? convertConfiguredFileSpaceMbToMaxBytes(fileSpaceCategorySizes.get(category), category, path) : defaultFileSpaceMaxBytes(category, path);
				if (path == null) {
					throw new Error("No path defined for category " + category);
				}
				var fileSpace = new FileSpace(path, category, defaultFileSpaceName(category), fileSpaceMaxBytes, 1, getDefaultFileContainer());

				// An explicit per-category encryption setting from the site takes priority over
				// the encryptFileSpaces flag and applies even to backups, resources and import
				// temp.
				String encryption = logic.getSite().getStorageEncryption(category.name());
				try {
					if (encryption != null) {
						// The setting must look like "AES-256": splitting on "-" must give exactly
						// two parts, the first "AES" and the second a supported key length. A
						// non-number in the second part makes Integer.parseInt throw
						// NumberFormatException, which the catch below does not handle.
						String[] bits = encryption.split("-");
						if (bits.length != 2 || !bits[0].equals("AES")) {
							throw new Error("Invalid encryption type " + encryption + ", should be of the form AES-<key length>");
						}

						int keyLen = Integer.parseInt(bits[1]);
						if (!FileSpaceEncryptionKey.isSupportedKeyLength(keyLen)) {
							throw new Error("Invalid key length " + keyLen + ", supported values are 128, 192, 256");
						}
						setupKey(fileSpace, keyLen);
					}
					else {
						// Without a site setting, encryptFileSpaces encrypts every new category
						// except BACKUPS, RESOURCES and IMPORT_TEMP.
						if (encryptFileSpaces && !EnumSet.of(Filesystem.FileSpaceCategory.BACKUPS, Filesystem.FileSpaceCategory.RESOURCES, Filesystem.FileSpaceCategory.IMPORT_TEMP).contains(category)) {
							LOG.info("Encrypting file space : %s", category);
							// Uses 256-bit keys when the platform supports them and falls back to
							// 128 bits.
							int keyLen = FileSpaceEncryptionKey.isSupportedKeyLength(256) ? 256 : 128;
							setupKey(fileSpace, keyLen);
						}
					}
				}
				catch (EncryptionKeyException | EncryptionFailureException e) {
					throw new Error("Error creating encryption key", e);
				}

				// Each file space is validated as new before anything is saved, so one failing
				// category throws InitFileSpaceError and none of the file spaces in this batch are
				// stored.
				newFileSpaces.add(fileSpace);
				FileSpaceValidationResult result = checkNewOrUpdatedFileSpace(fileSpace, true);
				if (!result.getValidationResult().isSuccess()) {
					throw InitFileSpaceError.initError(fsSettings, category, path, result.getValidationResult());
				}
				// Use the cluster size found during validation
				fileSpace.setClusterSize(result.getClusterSize());
			}

			// The database save, the commit and the settings update all happen under the
			// file-space update lock. newFileSpaceCollectionSaved is called only after commit
			// succeeds, so the in-memory collection never holds file spaces that are not in the
			// database.
			if (!newFileSpaces.isEmpty()) {
				try (PssHibernateThreadContext ctxt = logic.getContext()) {
					// Get the lock to ensure we have a consistent snapshot of the file spaces and can store the new file spaces atomically.
					try (final SettingsController.FileSpaceUpdateLock lockedSettings = logic.getSettings().lockForFileSpaceUpdate()) {
						FileSpaceCollection fileSpaceCollection = lockedSettings.getNewFileSpaceCollection();
						for (FileSpace fileSpace : newFileSpaces) {
							ctxt.db.fileSpaces.save(fileSpace);
							fileSpaceCollection.getFileSpaces().add(fileSpace);
						}
						ctxt.commit();
						lockedSettings.newFileSpaceCollectionSaved(fileSpaceCollection);
					}
				}
			}
		}


		// Runs on the DB core on every call, even when no file space was missing.
		if (logic.gridLogic().isDbCore()) {
			new FileRelocator(logic).cleanupPreviousRelocation();
		}
	}

	/**
	 * Uses a key encrypted by the certificate encryptor when usesEncryptedKeys is true, otherwise
	 * a random plain key of the same length.
	 */
	private void setupKey(FileSpace fileSpace, int keyLen) throws EncryptionKeyException, EncryptionFailureException {
		if (usesEncryptedKeys()) {
			fileSpace.setEncryptionKey(FileSpaceEncryptionKey.newRandomWithEncryption(keyLen, logic.certificateLogic().getEncryptor()));
		} else {
			fileSpace.setEncryptionKey(FileSpaceEncryptionKey.newRandom(keyLen));
		}
	}

	public void setupFileVerification(DeletionThread deletionThread) {
		this.fileVerifier.setDeletionThread(deletionThread);
	}

	/**
	 * Fills a path for every category in Filesystem.FileSpaceCategory.ALL, so the map lookup in
	 * initialiseFileSpaceSettings is null only if defaultFileSpaceDir returns null.
	 */
	private LogicImpl.FileSpaceInitSettings defaultFileSpaceSettings(String storageLocation) {
		LogicImpl.FileSpaceInitSettings fsSettings = new LogicImpl.FileSpaceInitSettings();
		for (Filesystem.FileSpaceCategory cat : Filesystem.FileSpaceCategory.ALL) {
			fsSettings.paths.put(cat, defaultFileSpaceDir(cat, storageLocation));
		}
		return fsSettings;
	}

	private String defaultFileSpaceDir(Filesystem.FileSpaceCategory cat, String storageLocation) {
		// A path set for this category in the site configuration is used as is; otherwise the
		// category's default directory is built under the chosen parent.
		String path = logic.getSite().getStoragePath(cat.name());
		if (path == null) {
			File dir = logic.getDefaultFileSpaceParentDir();
			// Resources always stay under the default parent dir; other categories use the storage location if given
			if (cat != Filesystem.FileSpaceCategory.RESOURCES && StringUtil.isNotEmpty(storageLocation)) {
				dir = new File(storageLocation);
			}

			path = cat.defaultDir(dir).getPath();
		}
		return path;
	}

	/**
	 * Positive figures are plain MB, where 1 MB is 1,000,000 bytes. A negative figure is the space
	 * to leave free on the volume: -5000 becomes 5,000,000,000 bytes, and with 20,000,000,000
	 * usable bytes the file space gets 15,000,000,000. If the usable space is unknown or smaller
	 * than the reserve, the error is logged and the positive reserve (here 5,000,000,000) is
	 * returned as the size instead.
	 */
	private long convertConfiguredFileSpaceMbToMaxBytes(long fileSpaceSizeMegabytes, Filesystem.FileSpaceCategory cat, String path) {
		long bytes = fileSpaceSizeMegabytes * 1000000; // convert Mb -> bytes
		if (bytes < 0) {
			bytes = -bytes; // positive bytes
			long space = StorageSpaceChecker.getUsableSpace(new File(path));
			if (space > 0) {
				if (space >= bytes) {
					return space - bytes;
				}
				else {
					LOG.error("Free space on %s too small (%s < %s).", path, space, bytes);
				}
			}
			else {
				LOG.error("Could not determine free space on %s.", path);
			}
			LOG.error("Reverting to configured max bytes for file space %s.", cat);
		}
		return bytes;
	}

	private long defaultFileSpaceMaxBytes(Filesystem.FileSpaceCategory cat, String path) {
		// A size from the installation config, including a share of an overall size split, comes
		// first; init-settings byte defaults are used only when it yields null.
		Long mb = getInstallationDefaultFileSpaceSizeMb(cat);
		if (mb != null) {
			return convertConfiguredFileSpaceMbToMaxBytes(mb, cat, path);
		}

		return switch (cat) {
			case FOOTAGE -> logic.getInitSettings().getDefaultMaxFootageBytes();
			case EXPORTS -> logic.getInitSettings().getDefaultMaxExportsBytes();
			case BACKUPS -> logic.getInitSettings().getDefaultMaxBackupBytes();
			case REPORTS -> logic.getInitSettings().getDefaultMaxReportBytes();
			case RESOURCES -> logic.getInitSettings().getDefaultMaxResourceBytes();
			case IMPORT_TEMP -> logic.getInitSettings().getDefaultMaxImportTempBytes();
			default -> throw new UnsupportedOperationException("Unexpected FileSpace category: " + cat);
		};
	}

	/**
	 * Looks up the sizing for one category. A per-category site size wins, then an overall size
	 * split across footage, exports, reports and backups. RESOURCES, IMPORT_TEMP and a split that
	 * cannot fit all return null.
	 */
	private Long getInstallationDefaultFileSpaceSizeMb(Filesystem.FileSpaceCategory cat) {
		// See if size config property for this specific file space category has been set.
		Site site = logic.getSite();
		Long mb = site.getStorageMbSize(cat.name());
		if (mb != null) {
			return mb;
		}

		// See if size config property to use for all backend file spaces has been set.
		mb = site.getStorageMbSize();
		if (mb != null) {
			// Each share is the init default rounded down to whole MB, with at least 1 MB.
			// Example: defaults of 40,000, 5,000, 1,000 and 2,000 MB sum to 48,000; with an
			// overall size of 100,000 MB footage gets 40,000 + 52,000 = 92,000 MB, and the other
			// three keep their defaults.
			long footageMb = Math.max(1, logic.getInitSettings().getDefaultMaxFootageBytes() / 1000000);
			long exportMb = Math.max(1, logic.getInitSettings().getDefaultMaxExportsBytes() / 1000000);
			long reportMb = Math.max(1, logic.getInitSettings().getDefaultMaxReportBytes() / 1000000);
			long backupMb = Math.max(1, logic.getInitSettings().getDefaultMaxBackupBytes() / 1000000);
			long sum = footageMb + exportMb + reportMb + backupMb;
			// When the overall size cannot hold even the defaults, null is returned so each
			// category falls back to its init-settings default in bytes.
			if (sum > mb) {
				LOG.error("Space available too small for automatic file space partitioning: %sMB", mb);
				return null;
			}
			footageMb += (mb - sum);
			switch (cat) {
			case FOOTAGE:
				return footageMb;

			case EXPORTS:
				return exportMb;

			case BACKUPS:
				return backupMb;

			case REPORTS:
				return reportMb;
			}
		}
		return null;
	}

	/**
	 * Maps a category to its fixed file-space name; any category without a name throws
	 * UnsupportedOperationException.
	 */
	public static String defaultFileSpaceName(Filesystem.FileSpaceCategory cat) {
		return switch (cat) {
			case FOOTAGE -> FILE_SPACE_NAME_FOOTAGE;
			case EXPORTS -> FILE_SPACE_NAME_EXPORTS;
			case BACKUPS -> FILE_SPACE_NAME_BACKUPS;
			case REPORTS -> FILE_SPACE_NAME_REPORTS;
			case RESOURCES -> FILE_SPACE_NAME_RESOURCES;
			case IMPORT_TEMP -> FILE_SPACE_NAME_IMPORT_TEMP;
			default -> throw new UnsupportedOperationException("Unexpected FileSpace category: " + cat);
		};
	}

	/** Initialise file store services for provided file spaces. */
	public void initialiseFileSpaces(Collection<FileSpace> fileSpaces) {
		// Collects the controllers given a file space in this call, so the loop below can tell
		// which loaded file spaces are no longer in the supplied collection.
		HashSet<FileStoreController> updatedControllers = new HashSet<>();
		for (FileSpace fs : fileSpaces) {
			FileStoreController fsController = getFileStoreController(fs.getId());
			fsController.setFileSpace(fs);
			updatedControllers.add(fsController);
		}

		// Sums over the controllers as they stand at this point, after the supplied file spaces
		// have been attached.
		reportObjectStorageSpaceUsedToLicenceLogic();

		// Unload file spaces that no longer exist
		for (FileStoreController fsController : servicesByFileSpaceId.values()) {
			// A controller whose file space was not supplied is unloaded by setting its file space
			// to null; the controller itself stays in the map.
			if (fsController.getFileSpace() != null && !updatedControllers.contains(fsController)) {
				fsController.setFileSpace(null);
			}
		}
		if (logic.gridLogic().isDbCore()) {
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				// The flag is passed as true only on the first call in this process; the field is
				// set only after commit succeeds, so a failed first attempt is retried with true.
				ctxt.db.fileSpaces.initializeAllocationTable(!initialisedAllocationTable);
				ctxt.commit();
				initialisedAllocationTable = true;
			}
		}

		// Log each file space with its allocated bytes from the database.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			for (FileSpace fs : fileSpaces) {
				LOG.info("Filespace %s %s initialised - Type: %s, Requested: %s, Allocated: %s", fs.getPathDescription(), fs.getStatusDescription(), fs.getCategory(), fs.getMaxBytes(), ctxt.db.fileSpaces.getAllocatedBytes(fs));
			}
		}
	}

	private void reportObjectStorageSpaceUsedToLicenceLogic() {
		if (logic.gridLogic().isDbCore()) {
			// Calculate total required object storage from all file spaces that use an external file container
			long totalObjectStorageMaxSize = this.servicesByFileSpaceId.values().stream()
					.map(FileStoreController::getFileSpace)
					.filter(fs -> fs != null && fs.isActive() && fs.getFileContainer().getType().requiresObjectStoreLicence())
					.mapToLong(FileSpace::getMaxBytes)
					.sum();
			// Report this to the licence logic
			logic.licenceLogic().setObjectStorageSpaceUsed(totalObjectStorageMaxSize);
		}
	}

	/**
	 * Controllers are updated at once; the full recheck and the driver factory's cleanup of S3
	 * clients for these file spaces are queued as long tasks.
	 */
	public void updateSettings(Collection<FileSpace> updatedFileSpaces) {
		initialiseFileSpaces(updatedFileSpaces);
		logic.addLongTask(() -> checkAllFileSpaces(false));
		logic.addLongTask(() -> driverFactory.garbageS3clients(updatedFileSpaces));
	}

	/** Called when a filecontainer is updated. Updates any filespaces belonging to the filecontainer. */
	public void fileContainerUpdated(FileContainer fileContainer) {
		// Works on the new file-space collection under the update lock and saves it only when some
		// file space pointed at the changed container.
		try (final SettingsController.FileSpaceUpdateLock lockedSettings = logic.getSettings().lockForFileSpaceUpdate()) {
			boolean updated = false;
			FileSpaceCollection fsc = lockedSettings.getNewFileSpaceCollection();

			for (FileSpace fs : fsc.getFileSpaces()) {
				// Reassign updated filecontainer
				if (ObjectUtil.areEqual(fs.getFileContainer(), fileContainer)) {
					fs.setFileContainer(fileContainer);
					updated = true;
				}
			}
			if (updated) {
				lockedSettings.newFileSpaceCollectionSaved(fsc);
				updateSettings(fsc.getFileSpaces());
			}
		}

		// The config change is broadcast after the lock is released, whether or not any file space
		// referenced the container.
		logic.gridLogic().broadcastFileSpaceConfigChange();
	}

	/**
	 * Creates an empty controller for an unknown id, so the result is null rather than an error
	 * when no file space is loaded under that id.
	 */
	public FileSpace getFileSpaceFromId(long fileSpaceId) {
		return getFileStoreController(fileSpaceId).getFileSpace();
	}

	public static String getDeviceDirName(Device device) {
		return "dev" + Device.getDeviceDirName(device.getLongId());
	}

	/**
	 * Reverses getDeviceDirName: the three-letter "dev" prefix is removed and the rest is
	 * formatted as a lower-case MAC address. Names that are empty or lack the prefix throw
	 * IllegalArgumentException.
	 */
	public static String getLongIdFromDirName(String dirName) {
		if (StringUtil.isEmpty(dirName) || !dirName.startsWith("dev")) {
			throw new IllegalArgumentException("Unexpected dir format");
		}

		return StringUtil.formatMacAddress(dirName.substring(3)).toLowerCase();
	}

	public LockedFileStoreFile getLockedExportOutputFile(ExportJob job) throws FileStoreLockException {
		// Takes a READ lock on the export job's directory and then a lock on its output file; the
		// read-only context is closed before the handle is returned.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return getLockedStoreDir(job, false).fileTakingLock(job.getOutputFilename());
		}
	}

	/** Get a dir representing the directory on disk that an object is stored in. */
	public FileStoreDir getStoreDir(FileSpaceObject obj) {
		assert obj.isStoredAsDirectory();
		return getFileSpaceDir(obj.getFileSpace()).subdir(obj.getPath());
	}

	/**
	 * forDelete picks UNRESERVE, which holds an update lock on the entity; otherwise READ. The
	 * store comes from the lock holder's file-space id, read fresh from the database, and the path
	 * comes from the caller's object.
	 */
	public LockedFileStoreDir getLockedStoreDir(FileSpaceObject obj, boolean forDelete) throws FileStoreLockException {
		assert obj.isStoredAsDirectory();

		FileLockHolder holder = obtainLockHolder(obj, forDelete ? LockMode.UNRESERVE : LockMode.READ);
		FileStoreDir rootFsDir = getFileSpaceDirFromFsId(holder.getFileSpaceId());
		return new LockedFileStoreDir(rootFsDir.store, obj.getPath(), holder);
	}

	/**
	 * CREATE locks only the entity; the returned directory is exclusive to the caller while it
	 * holds the lock holder.
	 */
	public ExclusiveFileStoreDir getExclusiveStoreDir(FileSpaceObject obj) throws FileStoreLockException {
		assert obj.isStoredAsDirectory();

		FileLockHolder holder = obtainLockHolder(obj, LockMode.CREATE);
		FileStoreDir rootFsDir = getFileSpaceDirFromFsId(holder.getFileSpaceId());
		return new ExclusiveFileStoreDir(rootFsDir.store, obj.getPath(), holder);
	}

	public boolean doesActiveReportAutoCopyFileSpaceExist() {
		return getReportAutoCopyFileSpace() != null;
	}

	public FileSpace getReportAutoCopyFileSpace() {
		FileSpaceCollection fileSpaceCollection = logic.getSettings().getFileSpaceCollection();
		return fileSpaceCollection.getReportAutoCopyFileSpace();
	}

	/** Return the dir to read/write to for report auto copies. */
	public ExclusiveFileStoreDir getLockedReportAutoCopyFileStoreDir() throws FileStoreLockException {
		FileSpaceCollection fileSpaceCollection = logic.getSettings().getFileSpaceCollection();
		FileSpace fileSpace = fileSpaceCollection.getReportAutoCopyFileSpace();
		if (fileSpace == null) {
			throw new FileStoreLockException("No report auto copy file space found");
		}

		// Try to lock entire file space.
		ExclusiveFileStoreDir dir = getFileSpaceDirFromFsId(fileSpace.getId()).lockedByLogicalDeduction();

		try {
			// When the root does not validate, the file space is checked again through its
			// controller. The lock exception is thrown only if that check also fails; otherwise
			// the directory is returned.
			dir.store.validateRoot();
		} catch (FileStoreValidationException e) {
			FileSpaceValidationResult result = checkExistingFileSpace(fileSpace);
			if (!result.getValidationResult().isSuccess()) {
				throw new FileStoreLockException(e.getMessage());
			}
		}
		return dir;
	}

	/**
	 * Unlocked single-file counterpart of getStoreDir; the path is resolved against the file-space
	 * root.
	 */
	public FileStoreFile getStoreFile(FileSpaceObject obj) {
		assert !obj.isStoredAsDirectory();
		return getFileSpaceDir(obj.getFileSpace()).file(obj.getPath());
	}

	public LockedFileStoreFile getLockedStoreFile(FileSpaceObject obj, boolean forDelete) throws FileStoreLockException {
		assert !obj.isStoredAsDirectory();

		FileLockHolder holder = obtainLockHolder(obj, forDelete ? LockMode.UNRESERVE : LockMode.READ);
		FileStoreDir rootFsDir = getFileSpaceDirFromFsId(holder.getFileSpaceId());
		// Builds the full store path as the root name with a trailing slash plus the holder's path
		// with separators trimmed, e.g. a root named "footage" and a path "/dev1/a.mp4" give
		// "footage/dev1/a.mp4".
		return new LockedFileStoreFile(rootFsDir.store, rootFsDir.nameWithSlash() + FileStoreDir.trimSeparators(holder.getPath()), holder);
	}

	public ExclusiveFileStoreFile getExclusiveStoreFile(FileSpaceObject obj) throws FileStoreLockException {
		assert !obj.isStoredAsDirectory();

		FileLockHolder holder = obtainLockHolder(obj, LockMode.CREATE);
		FileStoreDir rootFsDir = getFileSpaceDirFromFsId(holder.getFileSpaceId());
		// Same path construction as getLockedStoreFile, but with a CREATE holder, so only the
		// entity is locked, not the file.
		return new ExclusiveFileStoreFile(rootFsDir.store, rootFsDir.nameWithSlash() + FileStoreDir.trimSeparators(holder.getPath()), holder);
	}

	/** Get the marker file, which identifies the file space. */
	public FileStoreFile getMarkerFile(long fileSpaceId) {
		return getFileSpaceMarker(fileSpaceId);
	}

	/**
	 * Keys are encrypted when KMS is active or when the core reports it uses encrypted
	 * file-storage keys; setupKey relies on this to choose how new keys are made.
	 */
	public boolean usesEncryptedKeys() {
		return this.logic.keyManagementServiceLogic().isKmsActive() || this.logic.gridLogic().isCoreUsingEncryptedFileStorageKeys();
	}

	/**
	 * Reads every file space from the database, not the loaded controllers, and keeps active,
	 * non-deleted ones that have a key.
	 */
	public List<FileSpace> getEncryptedFilespaces() {
		List<FileSpace> fileSpaces = new LinkedList<>();
		try (final var ctxt = this.logic.getReadOnlyContext()) {
			ctxt.db.fileSpaces.findAll().stream()
					.filter(fs -> fs.isActive() && !fs.isDeleted())
					.filter(fs -> fs.getEncryptionKey() != null)
					.forEach(fileSpaces::add);
		}
		return fileSpaces;
	}

	/**
	 * The modes differ in which locks the holder keeps and where the path comes from; the comment
	 * above obtainLockHolder spells out each case.
	 */
	public enum LockMode { CREATE, READ, UNRESERVE, MOVE_DEST };

	// Obtains a lock holder for the requested mode. Workers delegate to the grid logic.
	//
	// For CREATE, the lock holder contains a lock on the entity (not the file) and the fileSpaceId and path information set from an up to date object from the database
	//
	// For READ, the entity is locked only while it is read from the database; the lock holder keeps a read lock on the file, with the fileSpaceId and path information set from an up to date object from the database
	//
	// For UNRESERVE, the lock holder contains an update lock on the entity and a read lock on the file, with the fileSpaceId and path information set from an up to date object from the database
	//
	// For MOVE_DEST, the lock holder contains an update lock on the file, using the fileSpaceId from the database and the path provided by the caller. The entity is not locked.
	public FileLockHolder obtainLockHolder(FileSpaceObject obj, LockMode lockMode) throws FileStoreLockException {
		// Worker nodes hold no local lock manager state and ask the grid logic for the lock holder
		// instead.
		if (logic.gridLogic().isWorker()) {
			return logic.gridLogic().obtainLockHolder(obj, lockMode);
		} else {
			// The success flag makes the finally block close the holder when any step throws,
			// releasing locks taken so far; on success the caller owns the holder and must close
			// it.
			FileLockCoreHolder holder = new FileLockCoreHolder(lockManager);

			boolean success = false;
			try {
				switch (lockMode) {
				case CREATE:
					// The entity lock is taken before the database read, so the file space and
					// path stored in the holder cannot change under a concurrent update while it
					// is held.
					holder.lockEntity(obj.getId(), FileLockManager.LockType.CREATE, obj.getClass().getName());

					try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
						FileSpaceObject tempObj = ctxt.db.fileSpaces.getEntity(obj);
						throwIfFileSpaceNull(tempObj);
						holder.setFileSpaceAndPath(tempObj.getFileSpace().getId(), tempObj.getPath());
						// The caller's object is refreshed with the current file space and size in
						// every mode, so the caller sees the same allocation the locks were taken
						// for.
						obj.setFileSpaceAllocation(tempObj.getFileSpace(), tempObj.getSize());
					}
					success = true;
					break;
				case READ: 
					// The entity lock is tried without waiting; if it is not free, a lock
					// exception is thrown straight away and nothing needs unlocking.
					if (!lockManager.tryEntityLock(obj.getId(), FileLockManager.LockType.READ, obj.getClass().getName())) {
						throw new FileStoreLockException(obj.getPath(), FileLockManager.LockType.READ);
					}

					try {
						long objFsId;
						String objPath;

						try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
							FileSpaceObject tempObj = ctxt.db.fileSpaces.getEntity(obj);
							throwIfFileSpaceNull(tempObj);
							obj.setFileSpaceAllocation(tempObj.getFileSpace(), tempObj.getSize());
							objFsId = tempObj.getFileSpace().getId();
							objPath = tempObj.getPath();
						}
						// The file is locked before the entity lock is released in the finally
						// block, so there is no gap in which the path could be changed or deleted.
						holder.lockFile(objFsId, objPath, FileLockManager.LockType.READ);

						success = true;
					} finally {
						// The entity is only locked temporarily while it is read from the DB.
						lockManager.unlockEntity(obj.getId(), obj.getClass().getName());
					}
					break;
				case UNRESERVE:
					// Lock the entity while reading it from the database, and lock the file.
					holder.lockEntity(obj.getId(), FileLockManager.LockType.UPDATE, obj.getClass().getName());

					{
						long objFsId;
						String objPath;

						try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
							FileSpaceObject tempObj = ctxt.db.fileSpaces.getEntity(obj);
							throwIfFileSpaceNull(tempObj);
							obj.setFileSpaceAllocation(tempObj.getFileSpace(), tempObj.getSize());
							objFsId = tempObj.getFileSpace().getId();
							objPath = tempObj.getPath();
						}
						holder.lockFile(objFsId, objPath, FileLockManager.LockType.READ);

						success = true;
					}
					break;
				case MOVE_DEST:
					// The file space comes from the database, but the path comes from the provided obj.
					{
						long objFsId;
						String objPath;

						try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
							FileSpaceObject tempObj = ctxt.db.fileSpaces.getEntity(obj);
							throwIfFileSpaceNull(tempObj);
							obj.setFileSpaceAllocation(tempObj.getFileSpace(), tempObj.getSize());
							objFsId = tempObj.getFileSpace().getId();
							// The database supplies only the file-space id here; the path is the
							// destination the caller set on the object.
							objPath = obj.getPath();
						}

						holder.lockFile(objFsId, objPath, FileLockManager.LockType.UPDATE);

						success = true;
					}
					break;
				}
			} finally {
				if (!success) {
					holder.close();
				}
			}
			return holder;
		}
	}

	/**
	 * Raises RemoteVideoException instead of the plain lock exception for a video file with no
	 * local allocation whose content is okay, that has a site set and that has no deletion
	 * timestamp.
	 */
	private void throwIfFileSpaceNull(FileSpaceObject tempObj) throws RemoteVideoException, FileStoreLockException {
		if (tempObj.getFileSpace() == null) {
			if (tempObj instanceof VideoFile vf) {
				// If there is no filespace allocation, then we've not stored this file locally. It may be available remotely.
				if (vf.isContentOkay() && vf.getSite() != null && vf.getDeletionTimeStamp() == null) {
					throw new RemoteVideoException();
				}
			}
			throw new FileStoreLockException("Entity has no FileSpace: " + tempObj.getId() + " / " + tempObj.getPath());
		}
	}

	public FileSpaceValidationResult checkNewOrUpdatedFileSpace(FileSpace fileSpace, boolean isNew) {
		FileStoreDriver driver;
		try {
			// Validation uses a throwaway driver; if it cannot be created the result is
			// ERR_CANNOT_START_DRIVER with status sBROKEN_NEW and cluster size 1.
			driver = driverFactory.createDriver(new FileStoreDriverSettings(fileSpace, false), null);
		} catch (IOException e) {
			LOG.error(e, "cannot create file space driver");
			return new FileSpaceValidationResult(new ValidationResult(ValidationResult.Result.ERR_CANNOT_START_DRIVER, e.getMessage()), FileSpaceStatus.sBROKEN_NEW, 1);
		}
		try {
			ValidationResult result = FileStoreValidator.validateDriver(driver, getMarkerUuid(), isNew, true, false);
			// Cluster size defaults to 1 and is asked of the driver only after validation passed;
			// a failure there is logged and keeps the default.
			long bytesPerCluster = 1;
			if (result.isSuccess()) {
				try {
					bytesPerCluster = driver.getBytesPerCluster();
				} catch (IOException e) {
					LOG.error(e, "Failed to determine bytes per cluster for new filespace");
				}
			}

			// Success gives sOK_NEW for a new file space and sOK for an existing one; any failure
			// gives sBROKEN_NEW, even when isNew is false.
			return new FileSpaceValidationResult(result, result.isSuccess() ? (isNew ? FileSpaceStatus.sOK_NEW : FileSpaceStatus.sOK) : FileSpaceStatus.sBROKEN_NEW, (int)bytesPerCluster);
		} finally {
			// The driver is disposed in every case once driver creation has succeeded, because the
			// result is taken from it before the finally block runs.
			driver.dispose();
		}
	}

	/**
	 * Check all known file spaces. Should be called after any updates to potential filespaces.
	 */
	public void checkAllFileSpaces(boolean cleanupTestFiles) {
		// Checks every controller in the map, including those whose file space has been unloaded,
		// and then publishes the recomputed state.
		for (FileStoreController service : servicesByFileSpaceId.values()) {
			service.check(cleanupTestFiles);
		}
		if (logic.systemHealthCheckLogic().hasSystemError()) {
			LOG.info("The system health check has found an error. Freezing file spaces while error is present");
		}

		logic.setServerFilespaceState(computeServerFilespaceState());
	}

	public ServerFilespaceState computeServerFilespaceState() {
		// A system health error freezes file spaces whatever state each one is in.
		if (logic.systemHealthCheckLogic().hasSystemError()) {
			return ServerFilespaceState.FROZEN;
		}

		ServerFilespaceState result = ServerFilespaceState.GOOD;
		for (FileStoreController service : servicesByFileSpaceId.values()) {
			// Only broken controllers can lower the result. A broken one whose file space is
			// unloaded or read-only makes it DEGRADED, while a broken writable one makes it FROZEN
			// and stops the loop. Example: one read-only broken and one writable broken gives
			// FROZEN; two read-only broken give DEGRADED.
			if (!service.isUnexpectedlyBroken()) continue;

			FileSpace fs = service.getFileSpace();
			if (fs == null || fs.isReadOnly()) {
				// Whatever file space is down, it isn't a takeable file space, so downgrade from GOOD to DEGRADED.
				result = ServerFilespaceState.DEGRADED;
				continue;
			}

			result = ServerFilespaceState.FROZEN;
			break;
		}

		return result;
	}

	public FileSpaceValidationResult checkExistingFileSpace(FileSpace fileSpace) {
		// A transient file space has not been persisted and so has no controller id; it is
		// reported missing with status sBROKEN without a check.
		if (fileSpace.isTransient()) {
			return new FileSpaceValidationResult(new ValidationResult(ValidationResult.Result.ERR_FILESPACE_MISSING, "The filespace cannot be found"), FileSpaceStatus.sBROKEN, 1);
		}

		// Checks one file space, then recomputes the server state from all controllers, since this
		// result may change it.
		FileSpaceValidationResult result = getFileStoreController(fileSpace.getId()).check(false);
		logic.setServerFilespaceState(computeServerFilespaceState());
		return result;
	}

	/**
	 * Controllers are shut down before the driver factory that supplies their drivers is closed.
	 */
	public void shutdown() {
		for (FileStoreController service : servicesByFileSpaceId.values()) {
			service.shutdown();
		}

		driverFactory.close();

		warningConfigurationLogic.shutdown();
	}

	/**
	 * The marker file sits at the root of the file space; checkNewOrUpdatedFileSpace validates
	 * against the UUID from getMarkerUuid.
	 */
	private FileStoreFile getFileSpaceMarker(long fileSpaceId) {
		return getFileStoreController(fileSpaceId).getRoot().file("_PSS_filesystem");
	}

	private FileStoreDir getFileSpaceDir(FileSpace fileSpace) {
		// A null file space or one without an id is routed to the controller for id 0.
		return getFileSpaceDirFromFsId(fileSpace != null && fileSpace.getId() != null ? fileSpace.getId() : 0);
	}

	/** Get the FileStoreDir representing the root of a file space by id. */
	public FileStoreDir getFileSpaceDirFromFsId(long fileSpaceId) {
		return getFileStoreController(fileSpaceId).getRoot();
	}

	/**
	 * get is tried first to avoid building a controller on each call. putIfAbsent with a second
	 * get makes every thread that races here get the same instance, and any extra controller built
	 * is discarded.
	 */
	public FileStoreController getFileStoreController(long fileSpaceId) {
		FileStoreController service = servicesByFileSpaceId.get(fileSpaceId);
		if (service == null) {
			servicesByFileSpaceId.putIfAbsent(
				fileSpaceId,
				new FileStoreController(
					new MyFileStoreControllerOwner(),
					fileSpaceId
				)
			);
			service = servicesByFileSpaceId.get(fileSpaceId);
		}

		return service;
	}

	/**
	 * Looks only at loaded controllers, so a category is active only if one of its file spaces has
	 * been initialised and is active.
	 */
	public boolean isFileSpaceActive(Filesystem.FileSpaceCategory cat) {
		return servicesByFileSpaceId.values().stream()
				.anyMatch(fsc -> fsc.getFileSpace() != null
						&& fsc.getFileSpace().getCategory() == cat
						&& fsc.getFileSpace().isActive());
	}

	/**
	 * Connects each controller to the shared logic: warnings, server state, driver factory,
	 * database contexts, upgrades and the temp directory.
	 */
	private class MyFileStoreControllerOwner implements FileStoreController.FileStoreControllerOwner {
		@Override public boolean useGridFs() {
			return logic.gridLogic().useGridFs();
		}

		@Override public boolean checkFileStoreOnFileNotFound() {
			return true;
		}

		@Override public void addBrokenWarning(Warning warning) {
			logic.addWarning(warning);
		}

		@Override
		public void clearBrokenWarning(Warning warning) {
			logic.clearWarning(warning);
		}

		@Override
		public void notifyServiceBroken() {
			// A controller that breaks triggers a full recompute, so one failing file space can
			// move the whole server to DEGRADED or FROZEN.
			logic.setServerFilespaceState(computeServerFilespaceState());
		}

		@Override
		public FileStoreDriverFactory getFactory() {
			return driverFactory;
		}

		@Override
		public PssHibernateThreadContext getContext() {
			return logic.getContext();
		}

		@Override
		public boolean upgradeFileSpace(FileSpace fileSpace) throws IOException {
			// Only the footage, exports, backups and reports categories can be upgraded; any other
			// throws an Error before the flag is cleared.
			switch (fileSpace.getCategory()) {
				case FOOTAGE:
					FileSystemUpgrader.upgradeFootageFileSpace(logic, fileSpace);
					break;
				case EXPORTS:
					FileSystemUpgrader.upgradeExportFileSpace(logic, fileSpace);
					break;
				case BACKUPS:
					FileSystemUpgrader.upgradeBackupsFileSpace(logic, fileSpace);
					break;
				case REPORTS:
					FileSystemUpgrader.upgradeReportFileSpace(logic, fileSpace);
					break;
				default:
					throw new Error("Can't upgrade files space of type " + fileSpace.getCategory());
			}
			LOG.info("Completed upgrading file space %s", fileSpace.getPath());
			// The upgrade flag is cleared only after the category-specific upgrade returns without
			// an IOException; logic.fileSpaceUpgraded is then called with the updated file space.
			fileSpace.setUpgradeRequired(false);
			logic.fileSpaceUpgraded(fileSpace);
			return true;
		}

		@Override
		public File getTmpDir() throws IOException {
			return getTmpStoreDir();
		}

		@Override
		public boolean shouldValidateDriver() {
			return true;
		}
	}

	public FileStoreDriverFactory getFactory() {
		return driverFactory;
	}

	@Override
	public FileStoreFile resolve(FileStoreFileRef ref) {
		return getFileStoreController(ref.fileSpaceId).getRoot().file(ref.filePath);
	}

	@Override
	public ExclusiveFileStoreFile resolveExclusive(ExclusiveFileStoreFileRef ref) {
		var rootFsDir = getFileStoreController(ref.fileSpaceId).getRoot();
		// The handle is built with a null lock holder, so no lock is taken.
		return new ExclusiveFileStoreFile(rootFsDir.store, rootFsDir.nameWithSlash() + FileStoreDir.trimSeparators(ref.filePath), null);
	}

	@Override
	public FileStoreDir resolveDir(FileStoreFileRef ref) {
		return getFileStoreController(ref.fileSpaceId).getRoot().subdir(ref.filePath);
	}

	@Override
	public Executor getMediaExecutor() {
		return this.driverFactory.getExecutorService();
	}

	public FileSpaceValidationResult getLastValidationResult(long fileSpaceId) {
		FileStoreController fs = getFileStoreController(fileSpaceId);
		return fs.getLastValidationResult();
	}

	/**
	 * A broken controller whose file space is unloaded adds a null entry to the list.
	 */
	public List<FileSpace> getBrokenFilespaces() {
		var brokenFilespaces = new ArrayList<FileSpace>();
		for (FileStoreController service : servicesByFileSpaceId.values()) {
			if (service.isUnexpectedlyBroken()) {
				brokenFilespaces.add(service.getFileSpace());
			}
		}
		return brokenFilespaces;
	}

	/**
	 * Used by cleanupPendingDeletions when no single file space is given, so deferred deletions
	 * are tried only where the controller reports the store available.
	 */
	private List<FileSpace> getWorkingFilespaces() {
		var workingFilespaces = new ArrayList<FileSpace>();
		for (FileStoreController service : servicesByFileSpaceId.values()) {
			if (service.isAvailable()) {
				workingFilespaces.add(service.getFileSpace());
			}
		}
		return workingFilespaces;
	}

	public List<FileSpace> getFilespacesToEvacuate() {
		var fileSpacesToEvacuate = new ArrayList<FileSpace>();

		for (FileStoreController service : servicesByFileSpaceId.values()) {
			if (service.isAwaitingEvacuation()) {
				fileSpacesToEvacuate.add(service.getFileSpace());
			}
		}
		return fileSpacesToEvacuate;
	}

	/**
	 * Synchronized so concurrent callers create the directory once. mkdirs returns false when the
	 * folder already exists, so isDirectory decides whether that is an error.
	 */
	synchronized File getTmpStoreDir() throws IOException {
		if (tmpStoreDir == null) {
			File tmpDir = new File(logic.getAppTempDir(), "tmpStoreFiles");
			if (!tmpDir.mkdirs() && !tmpDir.isDirectory()) {
				throw new IOException("Cannot create folder " + tmpDir);
			}
			tmpStoreDir = tmpDir;
		}

		return tmpStoreDir;
	}

	public boolean isFileSpaceEmpty(FileSpace fs) {
		// TODO call more lightweight method for allocation check
		long usedBytes = logic.getUsedOrReservedBytes(fs);
		return usedBytes <= fs.getClusterSize();
	}

	/**
	 * The UUID of the local base station; without it no marker can be validated, so an Error is
	 * thrown.
	 */
	public static String getMarkerUuid() {
		String uuid = Basestation.LOCAL.getUuid();
		if (uuid == null) {
			throw new Error("Basestation UUID unknown");
		}
		return uuid;
	}

	/**
	 * The controller rounds the size to what the store really consumes, for example to whole
	 * clusters.
	 */
	public long getSpaceConsumedByFile(FileSpace fs, long size) {
		return getFileStoreController(fs.getId()).getSpaceConsumed(size);
	}

	/**
	 * Returns true when no deferred deletion is recorded for this path or when it was carried out
	 * and its record removed. Returns false when the delete failed; the record is then kept for a
	 * later retry.
	 */
	public boolean tryPerformPendingDeletionIfAny(FileSpace fs, String path) {
		boolean success = true;

		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			PendingFileSpaceDeletion pendingDeletion = ctxt.db.pendingFileSpaceDeletions.findDeferredDeletion(fs, path);

			if (pendingDeletion != null) {
				String type = pendingDeletion.isDirectory() ? "directory" : "file";
				FileStoreController controller = logic.fileStorageLogic().getFileStoreController(pendingDeletion.getFileSpace().getId());
				IOException e = controller.tryDelete(pendingDeletion.getPath(), pendingDeletion.isDirectory());
				if (e == null) {
					LOG.info("Deferred delete %s %s %s", type, controller, pendingDeletion.getPath());
					ctxt.db.pendingFileSpaceDeletions.delete(pendingDeletion);
				} else {
					// Failures are logged only while the store is available, to avoid a log entry
					// per file when the whole file space is down.
					if (controller.isAvailable()) {
						LOG.info("Failed deferred delete %s %s %s: %s", type, controller, pendingDeletion.getPath(), e.getMessage());
					}
					success = false;
				}
			}

			ctxt.commit();
		}

		return success;
	}

	/**
	 * Retries deferred deletions in batches of up to 50, either for one file space or for every
	 * working one, and returns how many were skipped because the file was locked.
	 */
	public int cleanupPendingDeletions(FileSpace fs) {
		int inUseCount = 0;
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			final int MAX_DELETIONS = 50;
			var failedDeletions = new ArrayList<Long>();
			List<PendingFileSpaceDeletion> pendingDeletions;
			// Runs again after each full batch, and stops when a batch comes back short of
			// MAX_DELETIONS or more than MAX_DELETIONS have failed. The ids of failed entries are
			// passed to each later query.
			for (boolean done = false; !done; done = pendingDeletions.size() < MAX_DELETIONS || failedDeletions.size() > MAX_DELETIONS) {
				// The list of working file spaces is rebuilt for every batch, so a store that
				// becomes unavailable mid-run drops out of the next query.
				var fileSpaces = fs == null ? getWorkingFilespaces() :
					CollectionUtil.singletonListOrEmpty(fs);
				pendingDeletions = ctxt.db.pendingFileSpaceDeletions.findDeferredDeletions(fileSpaces, failedDeletions, MAX_DELETIONS);
				for (PendingFileSpaceDeletion pendingDeletion : pendingDeletions) {
					long fsId = pendingDeletion.getFileSpace().getId();
					String path = pendingDeletion.getPath();
					String type = pendingDeletion.isDirectory() ? "directory" : "file";
					FileStoreController controller = getFileStoreController(fsId);

					// A CREATE file lock is tried without waiting so the deletion cannot run while
					// a reader holds the file; a file in use is counted and put on the failed list
					// instead of waiting.
					if (lockManager.tryFileLock(fsId, path, FileLockManager.LockType.CREATE)) {
						try {
							IOException e = controller.tryDelete(path, pendingDeletion.isDirectory());
							if (e == null) {
								LOG.info("Deferred delete %s %s %s", type, controller, path);
								ctxt.db.pendingFileSpaceDeletions.delete(pendingDeletion);
							}
							else if (controller.getFileSpace().isDeleted()) {
								ctxt.db.pendingFileSpaceDeletions.delete(pendingDeletion);
							}
							else {
								if (controller.isAvailable()) {
									LOG.info("Failed deferred delete %s %s %s: %s", type, controller, path, e.getMessage());
								}
								failedDeletions.add(pendingDeletion.getId());
							}
						}
						finally {
							// The file lock is released in finally whether the delete succeeded,
							// failed or threw.
							lockManager.unlockFile(fsId, path);
						}
					}
					else {
						LOG.info("Failed deferred delete %s %s %s: file still in use", type, controller, path);
						inUseCount++;
						failedDeletions.add(pendingDeletion.getId());
					}
				}
			}
			ctxt.commit();
		}
		catch (Throwable t) {
			LOG.error(t, "Abandoned performing deferred deletions");
		}

		return inUseCount;
	}

	/**
	 * Errors are logged rather than thrown, so a failing controller does not stop the caller.
	 */
	public void cleanupEmptyDirectories(FileSpace fs) {
		try {
			getFileStoreController(fs.getId()).cleanupEmptyDirectories();
		} catch (Throwable t) {
			LOG.error(t, "Error cleaning up empty directories");
		}
	}

	public FileContainer getDefaultFileContainer() {
		return this.defaultFileContainer;
	}

	public List<FileContainer> getFileContainers() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.fileContainers.findAll();
		}
	}

	public void debugEnumLocks(BiConsumer<String,Boolean> lockReceiver) {
		lockManager.debugEnumLocks(lockReceiver);
	}

	/**
	 * Counts the local file spaces of the same category from the database; the result is true only
	 * when exactly one exists.
	 */
	public boolean isFileSpaceLastInCategory(FileSpace fileSpace) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.fileSpaces.findLocalWithCategory(fileSpace.getCategory(), false).size() == 1;
		}
	}

	public FileStorageNearlyFullLogic getWarningConfiguraionLogic() {
		return this.warningConfigurationLogic;
	}

	/**
	 * Passes null to the repository query for storage use across all categories.
	 */
	public Map<Filesystem.FileSpaceCategory, FileStorageBytes> getAllStorageUse() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.fileSpaces.getStorageUse(null);
		}
	}

	/**
	 * Copies a file between stores, checking that the copied length matches the source and, if the
	 * destination asks for it, comparing CRC32 values of source and destination. A missing source
	 * becomes SourceNotFoundException; a length or checksum mismatch becomes IOException.
	 */
	public FileSpaceFileSize copyFile(FileStoreFile srcFile, ExclusiveFileStoreFile destFile) throws FileStoreUnavailableException, IOException, SourceNotFoundException {
		File srcDirect = srcFile.getDirectAccessFile();

		// 1. get source size
		long srcCrc = 0;
		long srcSize;
		try {
			srcSize = srcFile.getLength();
		}
		catch (FileNotFoundException e) {
			throw new SourceNotFoundException(e);
		}

		// The destination decides whether the copy needs to be verified by checksum.
		boolean verifyDestFileAfterCopy = destFile.fileCopyVerificationRequired();
		if (!verifyDestFileAfterCopy) {
			LOG.trace("Skipping verification of file copy: %s -> %s", srcFile, destFile);
		}

		// 2. copy file
		FileSpaceFileSize dstFileSpaceFileSize;
		// With a local source file the CRC is computed by a separate read before the copy, and the
		// destination copies straight from the file.
		if (srcDirect != null) {
			if (verifyDestFileAfterCopy) {
				try (InputStream fis = new FileInputStream(srcDirect)) {
					srcCrc = getChecksum(fis);
				} catch (FileNotFoundException e) {
					throw new SourceNotFoundException(e);
				}
			}
			dstFileSpaceFileSize = destFile.copyFrom(srcDirect);
		}
		else { // source does not have a directly accessible local file pathname
			InputStream is = null;
			FileStoreOutputStream os = null;
			try {
				try {
					is = srcFile.read();
				} catch (FileNotFoundException e) {
					throw new SourceNotFoundException(e);
				}
				os = destFile.write();
				if (verifyDestFileAfterCopy) {
					CRC32 crc = new CRC32();
					byte[] buf = new byte[4096];
					int len;
					while ((len = is.read(buf)) != -1) {
						crc.update(buf, 0, len);
						os.write(buf, 0, len);
					}
					srcCrc = crc.getValue();
				} else {
					IoUtil.copyInputStreamToOutputStream(is, os, 8192);
				}
				dstFileSpaceFileSize = os.getFileSpaceFileSize();
			} finally {
				// Both streams are closed even when the copy throws partway through.
				IoUtil.close(is, os);
			}
		}
		// The size reported by the destination must equal the source length read at the start;
		// e.g. 1,048,576 read but 1,044,480 written fails here.
		if (dstFileSpaceFileSize.getSize() != srcSize) {
			throw new IOException("File length " + dstFileSpaceFileSize.getSize()
			+ " after copying file does not match source length " + srcSize);
		}

		// 3. verify destination file contains same data as origin file
		if (verifyDestFileAfterCopy) {
			// The destination is read back in full and its CRC compared with the source CRC; a
			// destination that cannot be opened is reported as an IOException, not as a missing
			// source.
			try (InputStream fis = destFile.read()) {
				long destCrc = getChecksum(fis);
				if (srcCrc != destCrc) {
					throw new IOException("Destination file had wrong checksum after writing");
				}
			} catch (FileNotFoundException e) {
				throw new IOException("Cannot read destination file after writing");
			}
		}

		return dstFileSpaceFileSize;
	}

	/**
	 * Reads the stream to the end in 4096-byte chunks and returns the CRC32 value; the caller
	 * closes the stream.
	 */
	long getChecksum(InputStream is) throws IOException {
		CRC32 crc = new CRC32();
		int numBytes;
		var bytes = new byte[4096];
		while ((numBytes = is.read(bytes)) != -1) {
			crc.update(bytes, 0, numBytes);
		}
		return crc.getValue();
	}

	public static String fsPathWithSubDir(FileSpace fs, String subDir, Logic logic) {
		// Trailing slashes are stripped from the root and the joined path is normalized, e.g. a
		// root "/data/footage/" and "../exports" give "/data/exports".
		String rootPath = logic.fileStorageLogic().getFileSpaceDirFromFsId(fs.getId()).toString().replaceAll("/+$", "");
		return Paths.get(rootPath, subDir).normalize().toString();
	}

	/**
	 * A file-space controller paired with a full path and the same path relative to the file-space
	 * root.
	 */
	public static class FileStorePath {
		public FileStoreController fileStore;
		public String fullPath;
		public String path;	// Path relative to the file store.

		public FileStorePath() {}

		public FileStorePath(FileStoreController fileStore, String path) {
			this.fileStore = fileStore;
			this.fullPath = path;
			// Assumes the full path starts with the file-space path and cuts off that many
			// characters, e.g. "/data/footage" and "/data/footage/dev1/a.mp4" give "dev1/a.mp4"
			// after the leading slash is removed.
			this.path = path.substring(fileStore.getFileSpace().getPath().length());
			if (this.path.startsWith("/")) {
				this.path = this.path.substring(1);
			}
		}

		public FileSpace getFileSpace() {
			return this.fileStore.getFileSpace();
		}
	}

	/* Find the file store controller whose file space contains the given path. The path may be prefixed with
	 * a file container name followed by "::". Returns null if no file space matches.
	 */
	public FileStorePath resolveFileSpaceAndPath(String path) {
		// Separators are turned into '/' first so Windows-style paths compare against the
		// normalised file-space paths below.
		if (File.separatorChar != '/') {
			path = path.replace(File.separatorChar, '/');
		}

		String containerName = null;
		// An optional "name::" prefix selects the file container by name, e.g.
		// "archive::/store/dev1/a.mp4" gives container "archive" and path "/store/dev1/a.mp4".
		int containerIndex = path.indexOf("::");
		if (containerIndex >= 0) {
			containerName = path.substring(0, containerIndex);
			path = path.substring(containerIndex + 2);
		}

		// Returns the first match in the map's iteration order, which ConcurrentHashMap does not
		// define.
		for (var controller : servicesByFileSpaceId.values()) {
			var fileSpace = controller.getFileSpace();

			// First, check the file container is reasonable.
			if (fileSpace == null) {
				continue;			// Not a file space.
			}
			else if (containerName == null && fileSpace.hasStandardFileSystem()) {
				// ok -- empty container used for a file space matching a standard file system.
			}
			else if (containerName != null && StringUtil.areEqualIgnoringCase(containerName, fileSpace.getFileContainer().getName())) {
				// ok -- it's the same container name.
			}
			else {
				continue;			// It's not the container we asked for.
			}

			// Setup search paths. If there is no final /, we add one.  This makes matches exact on whole path.
			var searchPath = path;
			if (!path.endsWith("/")) {
				searchPath = searchPath + "/";
			}

			var fileSpacePath = fileSpace.getPath().replace(File.separatorChar, '/');
			if (!fileSpacePath.endsWith("/")) {
				fileSpacePath = fileSpacePath + "/";
			}

			// The prefix test ignores case, but FileStorePath cuts the relative path by the
			// file-space path length, so a match that differs only in case still yields the right
			// relative part.
			if (StringUtil.startsWithIgnoreCase(searchPath, fileSpacePath)) {
				return new FileStorePath(controller, path);
			}
		}

		return null;	// Failed to match.
	}
}
