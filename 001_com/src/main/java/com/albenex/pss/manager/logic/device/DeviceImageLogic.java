/*
 * Manages device firmware images. It imports the built-in image files named in the init settings
 * and keeps a per-hardware cache of default images. It saves image changes with audit entries, can
 * move each auto-manageable type's default to its newest standard version, and downloads image
 * files that a row lacks on a single background thread. Writes go through updateDeviceImage, which
 * commits and then fires a configuration change with deviceImagesUpdated set; the inner listener
 * reacts by clearing the cache, optionally recomputing latest defaults, and scheduling a
 * re-evaluation of every device's auto-upgrade status. The default cache is guarded by its own
 * monitor, while the fetch queue, the image being fetched and the fetch thread handle share
 * cvmFetchMutex.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.DeviceUpgradeAllowedStatus;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.firmware.FirmwareUpgradeChecker;
import com.albenex.pss.manager.logic.device.firmware.VB400UpgradeChecker;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.metadata.DeviceImageMetadata;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceImage.DeviceImageType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFileLoadMode;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsResponse.VdsResponseStatus;
import com.albenex.pss.manager.util.FirmwareVersion;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.output.CountingOutputStream;

public class DeviceImageLogic extends BaseLogic {

	private static final Log LOG = Log.makeLog();

	/**
	 * Boundary version for crossgrade images: isNonStandardDcImage compares crossgrade and
	 * after-crossgrade image versions against it.
	 */
	static final String MASTER_CROSSGRADE_DC_IMAGE_VERSION = "V12.0.2";
	private static final String VB400_VM_21848_FIRMWARE_END = "V14.4.0";
	private static final String VB400_VM_21848_FIRMWARE_SAFE_VERSION = "V14.6.7";
	private static final String VB400_VM_21855_FIRMWARE_FIXED_VERSION = "V15.0.8";

	private final DeviceLogic deviceLogic;
	/**
	 * Memo of getDefaultDeviceImage results keyed by hardware requirements. A null result is
	 * stored too, so a miss is remembered until the map is cleared by an image change or by
	 * deletion of a default image's file. Access it only while holding the map's own monitor.
	 */
	private final Map<DeviceImageHwRequirements, DeviceImage> defaultImageCache = new HashMap<>();
	private final PssServerListener defaultImageCacheConfigChangeListener;
	private final TracingExecutor externalAgentExecutor;
	/**
	 * Guards fetchFromCvmQueue, cvmFetchingImage and cvmFetchThread together, so at most one fetch
	 * thread runs and an image is not queued twice.
	 */
	private final Object cvmFetchMutex = new Object();
	private final LinkedList<DeviceImage> fetchFromCvmQueue = new LinkedList<>();
	/**
	 * Replaced by each cycleDefaultFirmwareImages call and cancelled by shutdown.
	 */
	private ScheduledFuture<?> cycleDefaultFirmwareTask;
	private Thread cvmFetchThread;
	private DeviceImage cvmFetchingImage;
	/**
	 * Images that came from built-in firmware files; when one of their attached files is deleted,
	 * handleImageFileDeleted reimports it from that file's path.
	 */
	private final HashSet<DeviceImage> builtInDeviceImages = new HashSet<>();

	/**
	 * Registers the cache listener with logic during construction, so shutdown is needed to
	 * unregister it.
	 */
	public DeviceImageLogic(Logic logic, DeviceLogic deviceLogic,
			PssServerListenerSet listeners,
			TracingExecutor externalAgentExecutor) {
		super(logic, listeners);
		this.deviceLogic = deviceLogic;
		this.externalAgentExecutor = externalAgentExecutor;
		this.defaultImageCacheConfigChangeListener =
				new DefaultImageCacheConfigChangeListener(externalAgentExecutor);
		logic.addServerListener(defaultImageCacheConfigChangeListener);
	}

	public void shutdown() {
		logic.removeServerListener(defaultImageCacheConfigChangeListener);
		if (cycleDefaultFirmwareTask != null) {
			cycleDefaultFirmwareTask.cancel(true);
		}
	}

	/**
	 * Imports each configured built-in image. The pss 14.6.7 image and the fex-to-dt dock
	 * controller image are passed setAsDefault false; the others become default when auto-upgrade
	 * is off or the database held no images yet. If anything was imported, a change event is
	 * fired, and the listener may recompute latest defaults; otherwise latest defaults are set
	 * here when the setting asks for it.
	 */
	public void importBuiltInFirmwareImage() {
		boolean existingDeviceImages;
		// Read before any import, so a fresh database makes the built-in images default even with
		// auto-upgrade on.
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			existingDeviceImages =
					ctxt.db.deviceImages.getImages(false, null, null).size() > 0;
		}
		boolean imported = false;
		boolean setAsDefault = !logic.getSettings().isFirmwareAutoUpgradeEnabled() || !existingDeviceImages;
		// The non-short-circuit |= runs every import regardless of earlier results and is true if
		// any one of them imported.
		imported |= importBuiltInImage(getInitSettings().getPss3FirmwareImage(),
				DeviceImage.DeviceImageType.pss3, setAsDefault, false);
		imported |= importBuiltInImage(getInitSettings().getPss4FirmwareImage(),
				DeviceImage.DeviceImageType.pss4, setAsDefault, false);
		imported |= importBuiltInImage(getInitSettings().getPss14_6_7FirmwareImage(),
				DeviceImage.DeviceImageType.pss4, false, false);
		imported |= importBuiltInImage(getInitSettings().getDockControllerFexToDtFirmwareImage(),
				DeviceImage.DeviceImageType.dock_controller, false, false);
		imported |= importBuiltInImage(getInitSettings().getDockControllerDtFirmwareImage(),
				DeviceImage.DeviceImageType.dock_controller, setAsDefault, false);
		imported |= importBuiltInImage(getInitSettings().getSmartDockFirmwareImage(),
				DeviceImage.DeviceImageType.smart_dock, setAsDefault, false);
		if (imported) {
			fireDeviceImagesUpdated();
		} else if (logic.getSettings().getFirmwareUseLatestByDefault()) {
			setLatestFirmwareAsDefault();
		}
	}

	/**
	 * A null path or a missing file is logged and reported as false rather than thrown.
	 */
	private boolean importBuiltInImage(String path, DeviceImageType imageType, boolean setAsDefault,
			boolean reimporting) {
		if (path == null) {
			LOG.error("Auto import %s: No path to built-in firmware image", imageType);
			return false;
		}
		File sourceFile = new File(path);
		if (!sourceFile.exists()) {
			LOG.error("Auto import %s: files %s not found", imageType, sourceFile);
			return false;
		}
		return executeImportBuiltInImage(path, imageType, setAsDefault, reimporting, sourceFile);
	}

	private boolean executeImportBuiltInImage(String path, DeviceImageType imageType, boolean setAsDefault,
			boolean reimporting, File sourceFile) {
		boolean imported = false;
		try {
			// Only the header is loaded, enough to get the file's type and id; a type other than
			// the expected one throws an Error, which the catch below turns into a logged false.
			DeviceImageFile dif = DeviceImageFile.create(sourceFile, imageType, DeviceImageFileLoadMode.HEADER_OF_FULL_IMG);
			DeviceImageType fileType = dif.getFileType();
			if (imageType != fileType) {
				throw new Error("Invalid image file type: " + fileType);
			}
			try (PssHibernateThreadContext ctxt = getOuterContext()) {
				// Three cases follow. A live row without a file (replicated metadata only) gets
				// this file attached. Any other existing row is just recorded as built-in and
				// skipped. No row, or a reimport, creates a new image.
				DeviceImage deviceImage = ctxt.db.deviceImages.getByImageId(dif.getId(), true);
				if (deviceImage != null && !reimporting) {
					if (!deviceImage.isDeleted() && deviceImage.getImageFile() == null) {
						LOG.info(
								"Auto import %s: importing default device image"
										+ " (replicated but not downloaded from CVM): %s",
								imageType, path);
						doImportDeviceImage(ctxt, sourceFile, deviceImage, dif, setAsDefault, false);
						imported = true;
					} else {
						builtInDeviceImages.add(deviceImage);
						LOG.info("Auto import %s: skipped %s%s",
								imageType, path,
								deviceImage.isDeleted() ? " (deleted)" : "");
					}
				} else {
					LOG.info("Auto import %s: importing default device image: %s", imageType, path);
					doImportDeviceImage(ctxt, sourceFile, null, dif, setAsDefault, false);
					imported = true;
				}
				ctxt.commit();
			}
		} catch (Throwable e) {
			imported = false;
			LOG.error(e, "Error loading %s: %s", imageType, path);
		}
		return imported;
	}

	/**
	 * The attached-file row is saved and committed before space is reserved and the bytes are
	 * copied into the file store. An existing image only gets the new file, and setAsDefault is
	 * ignored for it. A new image is built from the header and takes the default flag.
	 * updateDeviceImage then saves and audits it.
	 */
	private void doImportDeviceImage(PssHibernateThreadContext ctxt, File f, DeviceImage image,
			DeviceImageFile dif, boolean setAsDefault, boolean fireChangeListener)
			throws FilesystemFull, IOException, FileStoreLockException {
		AttachedFile afile = new AttachedFile(
				logic.getServerBundle().getString(UiBundle.Key.BuiltInFirmwareImageName),
				AttachedFile.AttachmentType.DEVICE_IMAGE);
		ctxt.db.attachedFiles.save(afile);
		ctxt.commit();
		long length = f.length();
		logic.reserveSpaceForAttachment(afile, length);
		// try-with-resources releases the exclusive file-store handle once the copy ends.
		try (ExclusiveFileStoreFile fsfile = logic.getExclusiveFileStoreFile(afile)) {
			fsfile.copyFrom(f);
		}
		if (image == null) {
			image = new DeviceImage(afile, dif);
			image.setIsDefault(setAsDefault);
		} else {
			image.setImageFile(afile);
		}
		builtInDeviceImages.add(image);
		updateDeviceImage(image, AuditSession.SYSTEM, fireChangeListener);
	}

	/**
	 * Returns an empty list without touching the database when the requirements or their
	 * hwRevision are null or empty. Otherwise it gathers the matching images of every type in
	 * DEVICE_IMAGE_TYPES.
	 */
	public List<DeviceImage> getCompatibleDeviceImages(DeviceImageHwRequirements hwRequirements) {
		ArrayList<DeviceImage> result = new ArrayList<>();
		if (hwRequirements != null && !StringUtil.isEmpty(hwRequirements.hwRevision)) {
			try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				for (DeviceImageType imageType : DeviceImage.DEVICE_IMAGE_TYPES) {
					for (DeviceImage img : ctxt.db.deviceImages.getImages(false, imageType, hwRequirements)) {
						result.add(img);
					}
				}
			}
		}
		return result;
	}

	public DeviceImage getDefaultDeviceImage(DeviceImageHwRequirements hwRequirements) {
		synchronized (defaultImageCache) {
			DeviceImage image;
			if (defaultImageCache.containsKey(hwRequirements)) {
				image = defaultImageCache.get(hwRequirements);
			} else {
				// Picks the first compatible image flagged default, or null. For example,
				// requirements with an empty hwRevision give an empty list, so null is returned
				// and cached for that key.
				image = getCompatibleDeviceImages(hwRequirements).stream()
						.filter(DeviceImage::getIsDefault)
						.findFirst()
						.orElse(null);
			}
			// Storing even a null result lets later calls with the same key skip the query.
			defaultImageCache.put(hwRequirements, image);
			return image;
		}
	}

	public void updateDeviceImage(DeviceImage newImage, AuditSession auditSession) {
		updateDeviceImage(newImage, auditSession, true);
	}

	/**
	 * A transient image clears the previous default if it is itself default, then is saved and
	 * audited as an add. A persisted image is merged into the stored copy. Nothing is written or
	 * logged when the merge reports no changes. The change event fires after the context closes
	 * and only when requested.
	 */
	public void updateDeviceImage(DeviceImage newImage, AuditSession auditSession,
			boolean fireChangeListener) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			if (newImage.isTransient()) {
				if (newImage.getIsDefault()) {
					ctxt.db.deviceImages.clearOldDefault(newImage);
				}
				ctxt.db.deviceImages.save(newImage);
				logic.auditLogic()
						.logAudit(
								AuditEntryBuilder.create(auditSession),
								AuditTemplateType.DEVICE_IMAGE_ADD,
								newImage.getAuditName());
			} else {
				DeviceImage oldImage = ctxt.db.deviceImages.get(newImage);
				// Taken before the merge so the audit text names the image as it was.
				String name = oldImage.getAuditName();
				// True only for a move from live to deleted, which is logged as a delete instead
				// of an update.
				boolean deleted = newImage.isDeleted() && !oldImage.isDeleted();
				Changes changes = oldImage.update(newImage);
				if (changes.hasChanged()) {
					// Checked after the merge, so an update that sets the default flag clears the
					// type's previous default.
					if (oldImage.getIsDefault()) {
						ctxt.db.deviceImages.clearOldDefault(oldImage);
					}
					ctxt.db.deviceImages.update(oldImage);
					if (deleted) {
						log(AuditLog.roleEvent(AuditEntry.EventType.DEVICE_IMAGE_DELETE, auditSession,
								"\"" + name + "\" deleted"));
					} else {
						log(AuditLog.roleEvent(AuditEntry.EventType.DEVICE_IMAGE_UPDATE, auditSession,
								"\"" + name + "\" updated:{" + changes.changedString() + "}"));
					}
				}
			}
			ctxt.commit();
		}
		if (fireChangeListener) {
			fireDeviceImagesUpdated();
		}
	}

	/**
	 * Index of the first image flagged default, or 0 when none is flagged. With three images and
	 * the default at index 2, cycling picks (2 + 1) % 3 = 0; with none flagged it picks index 1.
	 */
	private int getDefaultFirmwareIndex(List<DeviceImage> images) {
		return IntStream.range(0, images.size())
						.filter(i -> images.get(i).getIsDefault())
						.findFirst()
						.orElse(0);
	}

	/**
	 * Cancels any running cycle. Then, only for a positive interval, it schedules a task that runs
	 * at once and every given number of minutes after that, moving the default of pss, pss3 and
	 * pss4 to the next image in list order. Zero or negative minutes just stop cycling.
	 */
	public synchronized void cycleDefaultFirmwareImages(int minutes) {
		if (cycleDefaultFirmwareTask != null) {
			cycleDefaultFirmwareTask.cancel(true);
		}
		if (minutes > 0) {
			cycleDefaultFirmwareTask = externalAgentExecutor.scheduleWithFixedDelay(
					"cycle-firmware",
					() -> {
						LOG.info("cycling default firmware images");
						for (DeviceImageType type : Arrays.asList(
								DeviceImageType.pss, DeviceImageType.pss3, DeviceImageType.pss4)) {
							DeviceImage image = null;
							// The image is chosen in a read-only context that closes before
							// updateDeviceImage opens its own.
							try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
								List<DeviceImage> images =
										ctxt.db.deviceImages.getImages(false, type, null);
								if (!images.isEmpty()) {
									image = images.get(
											(getDefaultFirmwareIndex(images) + 1) % images.size());
								}
							}
							if (image != null) {
								image.setIsDefault(true);
								updateDeviceImage(image, AuditSession.SYSTEM);
							}
						}
					}, 0L, minutes, TimeUnit.MINUTES);
		}
	}

	/**
	 * Entries with a null imageType2 are skipped. Each other entry claims the first unclaimed
	 * existing image with the same id and type, so a duplicate entry gets a fresh row. Existing
	 * images left unclaimed are deleted, all in one committed context.
	 */
	public void importImagesMetadata(List<DeviceImageMetadata> images) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			List<DeviceImage> existingDeviceImages =
					ctxt.db.deviceImages.getImages(false, null, null);
			for (DeviceImageMetadata imgMeta : images) {
				if (imgMeta.imageType2 == null) {
					continue;
				}
				DeviceImage img = CollectionUtil.removeFirst(existingDeviceImages,
						i -> StringUtil.areEqual(i.getImageId(), imgMeta.imageId)
								&& i.getImageType() == imgMeta.imageType2);
				if (img == null) {
					img = new DeviceImage();
				}
				imgMeta.updateEntity(img);
				if (img.isTransient()) {
					ctxt.db.deviceImages.save(img);
				}
			}
			for (DeviceImage oldImg : existingDeviceImages) {
				oldImg.delete();
			}
			ctxt.commit();
		}
	}

	/**
	 * Validity is decided by FirmwareVersion.
	 */
	public static boolean isValidFirmwareVersion(String version) {
		return FirmwareVersion.get(version).isValid();
	}

	/**
	 * True when lhs is newer than rhs, as FirmwareVersion.isNewerIgnoreInvalid rates them.
	 */
	public static boolean isNewerFirmwareVersion(String lhs, String rhs) {
		return FirmwareVersion.isNewerIgnoreInvalid(lhs, rhs);
	}

	/**
	 * Returns the text before the first " - ", or the whole string if it has none; for example
	 * "V14.6.7 - build" gives "V14.6.7".
	 */
	public static String getBareSoftwareVersionFor(String version) {
		String[] versionSplit = version.split(" - ");
		return versionSplit[0];
	}

	/**
	 * Marks the newest standard image of each auto-manageable type as default. Each change goes
	 * through updateDeviceImage, so one change event fires per changed type.
	 */
	private void setLatestFirmwareAsDefault() {
		Map<DeviceImageType, DeviceImage> latestImages = workOutLatestFirmwareImageForEachType();
		for (DeviceImage image : latestImages.values()) {
			if (!image.getIsDefault()) {
				image.setIsDefault(true);
				updateDeviceImage(image, AuditSession.SYSTEM);
			}
		}
		// Logs one type=version pair per type that had a qualifying image.
		LOG.info("Computed latest firmware: %s", latestImages.entrySet().stream()
				.map(e -> e.getKey().name() + "=" + e.getValue().getBareSoftwareVersion())
				.collect(Collectors.joining(", ")));
	}

	private Map<DeviceImageType, DeviceImage> workOutLatestFirmwareImageForEachType() {
		HashMap<DeviceImageType, DeviceImage> latestImages = new HashMap<>();
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			for (DeviceImageType type : DeviceImage.AUTO_MANAGEABLE_IMAGE_TYPES) {
				DeviceImage latestImage = getDefaultDeviceImageForType(ctxt, type);
				if (latestImage != null) {
					latestImages.put(type, latestImage);
				}
			}
		}
		return latestImages;
	}

	/**
	 * Skips images with an invalid version and non-standard crossgrade images, then keeps the
	 * newest of the rest. Returns null when no image of the type qualifies; despite the name, the
	 * current default flag plays no part.
	 */
	private static DeviceImage getDefaultDeviceImageForType(PssHibernateThreadContext ctxt, DeviceImageType type) {
		List<DeviceImage> images = ctxt.db.deviceImages.getImages(false, type, null);
		DeviceImage latestImage = null;
		for (DeviceImage image : images) {
			if (!isValidFirmwareVersion(image.getBareSoftwareVersion())) {
				continue;
			}
			if (isNonStandardDcImage(image)) {
				continue;
			}
			if (latestImage == null || isNewerFirmwareVersion(image.getBareSoftwareVersion(),
					latestImage.getBareSoftwareVersion())) {
				latestImage = image;
			}
		}
		return latestImage;
	}

	// A crossgrade image newer than the master crossgrade version, or an after-crossgrade
	// image that is not newer than it, is treated as non-standard.
	private static boolean isNonStandardDcImage(DeviceImage image) {
		// Images that are neither crossgrade nor after-crossgrade count as standard. For example,
		// an after-crossgrade image at exactly V12.0.2 is not newer than the boundary, so it
		// counts as non-standard.
		boolean result = false;
		if (image.isCrossgrade()) {
			result = isNewerFirmwareVersion(image.getBareSoftwareVersion(),
					MASTER_CROSSGRADE_DC_IMAGE_VERSION);
		} else if (image.isAfterCrossgrade()) {
			result = !isNewerFirmwareVersion(image.getBareSoftwareVersion(),
					MASTER_CROSSGRADE_DC_IMAGE_VERSION);
		}
		return result;
	}

	/**
	 * Applies the same filters as getDefaultDeviceImageForType, then compares the image with the
	 * current default of its type. It returns true when there is no current default or that
	 * default's version is invalid.
	 */
	public boolean wouldSelectAsNewDefault(DeviceImage deviceImage) {
		if (!isValidFirmwareVersion(deviceImage.getBareSoftwareVersion())) {
			return false;
		}
		if (isNonStandardDcImage(deviceImage)) {
			return false;
		}
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			DeviceImage currentDefault =
					ctxt.db.deviceImages.getDefaultImage(deviceImage.getImageType());
			if (currentDefault != null && isValidFirmwareVersion(currentDefault.getBareSoftwareVersion())) {
				return isNewerFirmwareVersion(deviceImage.getBareSoftwareVersion(),
						currentDefault.getBareSoftwareVersion());
			}
			return true;
		}
	}

	/**
	 * Returns ALLOWED without any check when compatibility checking is off. VB_400 and VB_400N get
	 * VB400UpgradeChecker, every other type gets the base FirmwareUpgradeChecker, and the verdict
	 * comes from check().
	 */
	public static DeviceUpgradeAllowedStatus isAllowedUpgrade(AuditDeviceType type,
			String deviceFirmware, String targetFirmware, Set<String> firmwareCaps,
			Set<String> firmwareRequiredCaps, Set<String> imageCapabilities,
			Set<String> imageDeviceRequiredCapabilities, boolean isCompatibilityCheckEnabled) {
		if (!isCompatibilityCheckEnabled) {
			return DeviceUpgradeAllowedStatus.ALLOWED;
		}

		FirmwareUpgradeChecker checker;
		switch (type) {
			case VB_400:
			case VB_400N:
				checker = new VB400UpgradeChecker(
						type, deviceFirmware, targetFirmware, firmwareCaps, firmwareRequiredCaps,
						imageCapabilities, imageDeviceRequiredCapabilities);
				break;
			default:
				checker = new FirmwareUpgradeChecker(
						type, deviceFirmware, targetFirmware, firmwareCaps, firmwareRequiredCaps,
						imageCapabilities, imageDeviceRequiredCapabilities);
				break;
		}
		return checker.check();
	}

	/**
	 * An image already queued or currently downloading is ignored. A daemon thread starts only
	 * when none is running; the thread clears cvmFetchThread under this same mutex when the queue
	 * runs dry, so a later call starts a new one.
	 */
	public void initiateFetchFromCvm(DeviceImage img) {
		synchronized (cvmFetchMutex) {
			if (fetchFromCvmQueue.contains(img)
					|| ObjectUtil.areEqual(cvmFetchingImage, img)) {
				return;
			}
			fetchFromCvmQueue.add(img);
			if (cvmFetchThread == null) {
				cvmFetchThread = new Thread(this::cvmFetchThreadProc);
				cvmFetchThread.setDaemon(true);
				cvmFetchThread.setName("cvmImageFetch");
				cvmFetchThread.start();
			}
		}
	}

	/**
	 * Each pass takes the next image under the mutex, and finding the queue empty clears the
	 * thread reference in the same locked step, so no image is queued without a thread to take it.
	 * The download and storage run outside the lock. A failure for one image is logged and the
	 * loop moves on to the next.
	 */
	private void cvmFetchThreadProc() {
		try {
			for (;;) {
				synchronized (cvmFetchMutex) {
					cvmFetchingImage = fetchFromCvmQueue.poll();
					if (cvmFetchingImage == null) {
						cvmFetchThread = null;
						return;
					}
				}
				// One fixed file name suffices because only one fetch thread runs at a time; it is
				// removed before and after each download.
				File tmpImg = new File(logic.getAppTempDir(), "cvmImage.tmp");
				try {
					if (tmpImg.exists()) {
						IoUtil.deleteFile(tmpImg);
					}
					long imageSize =
							fetchImageFromCvmWithRetries(cvmFetchingImage.getImageId(), tmpImg);
					try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
						AttachedFile afile = new AttachedFile(
								"cvm-image-" + cvmFetchingImage.getImageId(),
								AttachedFile.AttachmentType.DEVICE_IMAGE);
						ctxt.db.attachedFiles.save(afile);
						ctxt.commit();
						logic.reserveSpaceForAttachment(afile, imageSize);
						try (ExclusiveFileStoreFile fsfile = logic.getExclusiveFileStoreFile(afile)) {
							fsfile.copyFrom(tmpImg);
						}
						// The row is reloaded in this context because the queued object comes from
						// the caller.
						DeviceImage img = ctxt.db.deviceImages.get(cvmFetchingImage);
						afile.setUploaded(true);
						img.setImageFile(afile);
						ctxt.commit();
					}
					fireDeviceImagesUpdated();
				} catch (Throwable t) {
					LOG.error(t, "Error fetching CVM image %s -> %s",
							cvmFetchingImage.getImageId(), tmpImg);
					if (t instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
				} finally {
					if (tmpImg.exists()) {
						IoUtil.deleteFile(tmpImg);
					}
				}
			}
		} catch (Throwable t) {
			LOG.error(t, "Fatal error on CVM fetch thread");
			synchronized (cvmFetchMutex) {
				cvmFetchingImage = null;
				cvmFetchThread = null;
				fetchFromCvmQueue.clear();
			}
			if (t instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Writes through a counting stream so that each retry resumes at the byte count already
	 * written. New bytes reset the attempt counter and retry after one second. A rate-control
	 * reply waits RETRY_MS (default 30000) without counting. An OFFLINE reply is not counted
	 * either. Any other failure counts, and the twentieth throws an IOException with the status
	 * message; otherwise it waits ten seconds.
	 */
	private long fetchImageFromCvmWithRetries(String imageId, File f)
			throws IOException, InterruptedException {
		try (CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(f))) {
			int attempt = 0;
			int maxAttempts = 20;
			LOG.info("Fetching image file %s -> %s", imageId, f);

			for (;;) {
				VdsClient vdsClient = logic.getVdsClient();
				// Blocks until the vault connection is up before every attempt, including resumed
				// ones.
				vdsClient.waitForVaultConnection();

				long offset = cos.getByteCount();
				attempt++;
				VdsResponse response = vdsClient.fetchImage(null, imageId, null, null, offset, cos);
				if (response.isOk()) {
					LOG.info("Fetched image file %s -> %s (%s bytes)", imageId, f,
							cos.getByteCount());
					return cos.getByteCount();
				}
				try {
					if (cos.getByteCount() > offset) {
						LOG.info("Fetch image file %s interrupted at @%s - retry in 1 second",
								imageId, cos.getByteCount());
						attempt = 0;
						Thread.sleep(1000);
					} else if (response.isRateControl()) {
						long retryMs = response.getLongParam("RETRY_MS", 30000L);
						LOG.info("Fetch image file %s rate controlled - delay for %s", imageId, retryMs);
						// Undoes the increment above, so rate-controlled replies never use up
						// attempts.
						attempt--;
						Thread.sleep(retryMs);
					} else {
						if (response.getStatus() == VdsResponseStatus.OFFLINE) {
							attempt--;
						}
						if (attempt >= maxAttempts) {
							throw new IOException(response.getStatusMessage());
						}
						LOG.error("Failed to fetch image file %s attempt %s/%s @%s - retry in 10 seconds",
								imageId, attempt, maxAttempts, cos.getByteCount());
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while retrying download", e);
				}
			}
		}
	}

	/**
	 * Files that belong to no image are ignored. The full path is built from the file space path
	 * and the file's own path while the context is open. For a default image the cache is cleared
	 * and the deletion handled under the cache lock, so a concurrent getDefaultDeviceImage waits
	 * for the deletion instead of caching the image again.
	 */
	public void attachedFileDeleted(AttachedFile attachedFile) {
		DeviceImage deviceImage;
		String filePath;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			deviceImage = ctxt.db.deviceImages.find(attachedFile);
			if (deviceImage == null) {
				return;
			}
			attachedFile = ctxt.db.attachedFiles.get(attachedFile);
			filePath = Path.of(attachedFile.getFileSpace().getPath(), attachedFile.getPath())
					.toString();
		}
		if (deviceImage.getIsDefault()) {
			synchronized (defaultImageCache) {
				defaultImageCache.clear();
				handleImageFileDeleted(deviceImage, filePath);
			}
		} else {
			handleImageFileDeleted(deviceImage, filePath);
		}
	}

	/**
	 * A built-in image is dropped from the set and reimported from the deleted file's path as a
	 * reimport, which creates a new row carrying the old default flag. The old image is then
	 * marked deleted and saved through deviceLogic's image logic.
	 */
	private void handleImageFileDeleted(DeviceImage deviceImage, String filePath) {
		if (builtInDeviceImages.contains(deviceImage)) {
			// if the deleted image file was a built-in firmware image, reimport it.
			builtInDeviceImages.remove(deviceImage);
			importBuiltInImage(filePath, deviceImage.getImageType(), deviceImage.getIsDefault(),
					true);
		}
		deviceImage.delete();
		logic.deviceLogic().images().updateDeviceImage(deviceImage, AuditSession.SYSTEM);
	}

	/**
	 * Listeners, including the cache listener below, receive this with only deviceImagesUpdated
	 * set.
	 */
	private void fireDeviceImagesUpdated() {
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.deviceImagesUpdated = true;
		logic.fireConfigurationChanged(changes);
	}

	/**
	 * Image changes clear the default cache. Image or image-settings changes also recompute latest
	 * defaults when the setting is on, and queue a re-evaluation of every device's auto-upgrade
	 * status on the executor, so the caller does not wait for it.
	 */
	private class DefaultImageCacheConfigChangeListener implements ConfigChangeListener {

		private final TracingExecutor executor;

		public DefaultImageCacheConfigChangeListener(TracingExecutor executor) {
			this.executor = executor;
		}

		@Override
		public void configurationChanged(ConfigChangeInfo changes) {
			if (changes.deviceImagesUpdated) {
				synchronized (defaultImageCache) {
					defaultImageCache.clear();
				}
			}
			if (changes.deviceImageSettingsUpdated || changes.deviceImagesUpdated) {
				if (logic.getSettings().getFirmwareUseLatestByDefault()) {
					setLatestFirmwareAsDefault();
				}
				executor.execute("reeval-auto-upgrade",
						() -> deviceLogic.getAllDevices().forEach(
								device -> device.evaluateAutoUpgradeStatus(false)));
			}
		}

		/**
		 * Same steps as the outer method; calls inside this listener resolve to this copy.
		 */
		private void setLatestFirmwareAsDefault() {
			Map<DeviceImageType, DeviceImage> latestImages = workOutLatestFirmwareImageForEachType();
			for (DeviceImage image : latestImages.values()) {
				if (!image.getIsDefault()) {
					image.setIsDefault(true);
					updateDeviceImage(image, AuditSession.SYSTEM);
				}
			}
			LOG.info("Computed latest firmware: %s", latestImages.entrySet().stream()
					.map(e -> e.getKey().name() + "=" + e.getValue().getBareSoftwareVersion())
					.collect(Collectors.joining(", ")));
		}

		/**
		 * Uses its own read-only context, closed before any update runs.
		 */
		private Map<DeviceImageType, DeviceImage> workOutLatestFirmwareImageForEachType() {
			HashMap<DeviceImageType, DeviceImage> latestImages = new HashMap<>();
			try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				for (DeviceImageType type : DeviceImage.AUTO_MANAGEABLE_IMAGE_TYPES) {
					DeviceImage latestImage = getDefaultDeviceImageForType(ctxt, type);
					if (latestImage != null) {
						latestImages.put(type, latestImage);
					}
				}
			}
			return latestImages;
		}
	}
}
