package com.albenex.pss.manager.model;

import static com.albenex.pss.i18n.UiBundle.Key.*;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.filesystem.StorageCheckReport;
import com.albenex.pss.manager.model.filesystem.StorageSpaceChecker;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.UpdateReport;
import com.albenex.pss.manager.model.validation.UpdateReport.UpdateResult;
import com.albenex.pss.manager.model.validation.UpdateValidationError.ValidationErrorCode;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a file space change against the other file spaces, the mount points, drive space and
 * the object storage licence, and records the first failure in the given report.
 */
public class SettingsValidator {
	
	private static final Log LOG = Log.makeLog();

	public static class SettingsUpdateReport extends UpdateReport {
		private static final long serialVersionUID = 1475654096098554651L;

		static public final String AREA_FILE_SPACES = "File spaces";
		static public final String AREA_LOGIN = "Login";

		private boolean firedConfigChange;

		public boolean getFiredConfigChange() {
			return firedConfigChange;
		}

		public void setFiredConfigChange(boolean b) {
			firedConfigChange = b;
		}
	}

	/**
	 * Validates a change for a single file space.
	 * 
	 * Note the file spaces may or may not have IDs depending on whether they are being
	 * created or updated.
	 */
	public SettingsUpdateReport validateFilespaceUpdate(SettingsUpdateReport report, Logic logic,
			List<FileSpace> oldFileSpaces, FileSpace singleChangedFileSpace) {

		// Check that the changed file space does not share its path with another one
		// and is not nested inside another one (or contains another one).

		if (report.canContinue()) {
			// Validate the single file space here.
			checkSingleFileSpaceUpdate(logic, report,  oldFileSpaces, singleChangedFileSpace);
			// Runs after the single-space checks, even when they have already marked the report
			// invalid.
			logic.checkBrokenFileSpaces();
		}

		// The result only becomes OK when no check marked the report invalid.
		if (report.canContinue()) {
			report.result = UpdateResult.OK;
		}
 		return report;
	}

	private void checkSingleFileSpaceUpdate(Logic logic, SettingsUpdateReport report,
			List<FileSpace> oldFileSpaces, FileSpace changedFileSpace) {

		List<File> mountPoints = OsUtil.getMountpoints();
		// A report for a space that is not on a standard file system never gets an error set here,
		// so it always passes this first check.
		FileSpaceReport fsReport = FileSpaceReport.init(logic, mountPoints, changedFileSpace);

		// If a new file space has path issues and it is not deleted, stop.
		if (!fsReport.isValid() && fsReport.isLive()) {
			// Let the storage logic re-check the existing file space.
			if (!changedFileSpace.isTransient()) {
				// Only a space that was already saved is re-checked; a transient one has nothing
				// stored to re-check.
				logic.fileStorageLogic().checkExistingFileSpace(changedFileSpace);
			}
			report.invalid(fsReport.errorCode, fsReport.errorArea, fsReport.errorMessage);
			return;
		}

		// Generate reports for existing paths. We'll compare them to the new one.
		List<FileSpaceReport> oldFsReports = new ArrayList<>();
		for (FileSpace fs : oldFileSpaces) {
			// Every old space gets a report, the previous version of the changed space among them,
			// so the comparisons below can find it.
			oldFsReports.add(FileSpaceReport.init(logic, mountPoints, fs));
		}

		// Check if the file space existed before and it is still valid. The new file space
		// might have changed to a new path or moved to a new container.
		FileSpaceReport oldFsReport = findOldFileSpace(oldFsReports, fsReport);
		checkFileSpace(logic, report, fsReport, oldFsReport, oldFsReports);
		if (!report.canContinue()) {
			return;
		}

		// Storage check checks that the new file space values would fit with the installed drives.
		// Only live, managed file spaces on a standard file system are checked.
		boolean checkStorage = fsReport.isLive() && !logic.getInitSettings().getSkipFileSpaceStorageCheck()
				&& changedFileSpace.hasStandardFileSystem() && !changedFileSpace.isUnmanagedFileSpace();
		if (checkStorage) {
			// Gather file spaces in this root, new and old
			List<FileSpace> sharedRootFileSpaces = null;
			// The changed space is listed first, then every other live space whose root is the
			// same mount point or path top.
			sharedRootFileSpaces = new ArrayList<>();
			sharedRootFileSpaces.add(fsReport.fileSpace);
			for (FileSpaceReport fsOtherReport : oldFsReports) {
				// An old report for the changed space stands for its previous version and is never
				// counted as a sharing neighbour.
				if (!fsOtherReport.isFor(changedFileSpace)) {
					if (fsOtherReport.isLive() && fsReport.root.equals(fsOtherReport.root)) {
						sharedRootFileSpaces.add(fsOtherReport.fileSpace);
					}
				}
				// This is the previous version of the changed file space.
				else {
					// If we don't need to check the individual space, then we never
					// have to check for overall drive space.
					if (!shouldCheckAvailableDriveSpace(fsReport, fsOtherReport)) {
						// If the space neither grew, moved nor became live, the drive check is
						// skipped for the whole root.
						checkStorage = false;
						break;
					}
				}
			}

			if (checkStorage) {
				// Runs only when no previous version ruled the drive check out.
				checkStorage(logic, report, fsReport.root, sharedRootFileSpaces);
			}
		}

		// Check object store space
		checkIfObjectStorageSpaceBreachesLicence(logic, report, changedFileSpace, fsReport, oldFsReports);
	}

	/**
	 * Rejects the change only when it raises the total object-store bytes and the new total
	 * exceeds the licensed capacity. For example, with a 10 GB capacity and 12 GB already in use,
	 * shrinking one space to give 11 GB passes, but any growth is rejected.
	 */
	private void checkIfObjectStorageSpaceBreachesLicence(Logic logic, SettingsUpdateReport report,
			FileSpace changedFileSpace, FileSpaceReport fsReport,
			List<FileSpaceReport> oldFsReports) {
		
		long oldObjectStoreUsed = 0;
		long newObjectStoreUsed = 0;
		
		for (FileSpaceReport fsOldReport : oldFsReports) {
			if (fsOldReport.needsObjectStoreLicence) {
				// The old total counts every licensed space, the previous version of the changed
				// one included.
				oldObjectStoreUsed += fsOldReport.maxBytes;
				if (!fsOldReport.isFor(changedFileSpace)) {
					// The new total swaps the previous version of the changed space for its new
					// values.
					newObjectStoreUsed += fsOldReport.maxBytes;
				}
			}
		}
		// The changed file space is always counted if it needs
		// the licence, even if deleted.
		if (fsReport.needsObjectStoreLicence) {
			newObjectStoreUsed += fsReport.maxBytes;
		}
		
		long objectStorageCapacity = logic.licenceLogic().getObjectStorageCapacity();
		if (newObjectStoreUsed > oldObjectStoreUsed && newObjectStoreUsed > objectStorageCapacity) {
			report.invalid(ValidationErrorCode.OUT_OF_RANGE, SettingsUpdateReport.AREA_FILE_SPACES, logic.getServerBundle()
					.formatString(CheckObjectStorageErrorTooBig.addArgs(FormatUtil.bytesToShortString(newObjectStoreUsed),
							FormatUtil.bytesToShortString(objectStorageCapacity))));
		}
	}

	private FileSpaceReport findOldFileSpace(List<FileSpaceReport> oldReports, FileSpaceReport newReport) {
		// Matches by object identity or by ID, so a space that has no ID yet only matches itself.
		// Gives null for a new space.
		return oldReports.stream()
			.filter(fsr -> fsr.isFor(newReport.fileSpace))
			.findFirst().orElse(null);
	}

	/**
	 * Check that the new file space does not have conflicts with other file spaces.
	 * The path checks are skipped if the file space is not live.
	 */
	private void checkFileSpace(Logic logic, SettingsUpdateReport report, FileSpaceReport fsReport,
			FileSpaceReport oldReport, List<FileSpaceReport> fsReports) {

		// Deleted spaces never conflict and never count as the remaining footage space.
		List<FileSpaceReport> allOtherReports = fsReports.stream()
				.filter(r -> !r.isFor(fsReport.fileSpace) && !r.fileSpace.isDeleted())
				.toList();

		// Paths are only compared within one container; two containers may hold the same path.
		List<FileSpaceReport> otherReportsInSameContainer = allOtherReports.stream()
				.filter(r -> ObjectUtil.areEqual(r.getContainer(), fsReport.getContainer()))
				.toList();

		// Only a live file space is checked for a duplicate or nested path.
		if (fsReport.isLive()) {
			for (FileSpaceReport fsOtherReport : otherReportsInSameContainer) {
				if (fsOtherReport.comparePath().equals(fsReport.comparePath())) {
					report.invalid(ValidationErrorCode.INVALID, SettingsUpdateReport.AREA_FILE_SPACES, logic.getServerBundle()
							.formatString(CheckFileSpaceErrorSamePath.addArgs(fsReport.path)));
					return;
				}
			}

			// Is nested (after canon)
			for (String parentPath : fsReport.parentPaths) {
				for (FileSpaceReport fsOtherReport : otherReportsInSameContainer) {
					if (fsOtherReport.comparePath().equals(parentPath)) {
						// this is inside another
						report.invalid(ValidationErrorCode.INVALID, SettingsUpdateReport.AREA_FILE_SPACES,
								logic.getServerBundle().formatString(CheckFileSpaceErrorInside.addArgs(fsReport.path, fsOtherReport.path)));
						return;
					}
				}
			}

			// Does any other nest this one (after canon)
			for (FileSpaceReport fsOtherReport : otherReportsInSameContainer) {
				// this is contained by another
				for (String parentPath : fsOtherReport.parentPaths) {
					if (parentPath.equals(fsReport.comparePath())) {
						report.invalid(ValidationErrorCode.INVALID, SettingsUpdateReport.AREA_FILE_SPACES,
								logic.getServerBundle().formatString(CheckFileSpaceErrorInside.addArgs(fsOtherReport.path, fsReport.path)));
						return;
					}
				}
			}

			// Check that we can create files in this folder
			try {
				// A space counts as moved when its path or its container changed; the status check
				// is told whether it is new or moved.
				boolean isNew = oldReport == null;
				boolean hasMoved = !isNew && (!oldReport.path.equals(fsReport.path)
						|| !ObjectUtil.areEqual(fsReport.getContainer(), oldReport.getContainer()));
				FileSpaceValidationResult result = logic.checkFileSpaceStatus(fsReport.fileSpace, isNew, hasMoved);
				if (!result.getValidationResult().isSuccess()) {
					report.invalid(ValidationErrorCode.INVALID, SettingsUpdateReport.AREA_FILE_SPACES, logic.getServerBundle().formatString(
							CheckFileSpaceErrorFailedInitMessage.addArgs(fsReport.path, result.getValidationResult().getResultMessage())));
					return;
				}
				// The cluster size comes from the file space status check.
				fsReport.fileSpace.setClusterSize(result.getClusterSize());
			} catch (Throwable t) {
				LOG.error(t, "Unexpected error trying to initialise the filespace folder '%s'", fsReport.path);
				report.invalid(ValidationErrorCode.OTHER, "Error", logic.getServerBundle().formatString(CheckFileSpaceErrorFailedInit.addArgs(
						fsReport.path)));
				return;
			}
		}

		// At least one live footage file space must remain.
		if (!fsReport.isLive() || !fsReport.isFootage()) {
			boolean hasFootageFileSpace = allOtherReports.stream().anyMatch(fsr -> fsr.isLive() && fsr.isFootage());
			if (!hasFootageFileSpace) {
				report.invalid(ValidationErrorCode.NO_LIVE_FOOTAGE, "Error", logic.getServerBundle()
						.formatString(CheckFileSpaceErrorNoActiveFootage));
				return;
			}
		}

		// If the new file space has less space than the old one, we need to check that
		// the contents will fit. This doesn't have to be on the same drive.
		
		// Transient file spaces are not checked.
		if (shouldCheckContentsFitFileSpace(fsReport, oldReport)) {
			long bytes = logic.getUsedOrReservedBytes(fsReport.fileSpace);
			// A result of -1 means the used size is unknown, so the size check is skipped.
			if (bytes != -1 && fsReport.maxBytes < bytes) {
				report.invalid(ValidationErrorCode.OUT_OF_RANGE, SettingsUpdateReport.AREA_FILE_SPACES,
						logic.getServerBundle().formatString(CheckFileSpaceErrorSizeTooSmall.addArgs(fsReport.path,
								FormatUtil.bytesToShortString(fsReport.maxBytes), FormatUtil.bytesToShortString(bytes))));
			}
		}
	}
	
	/**
	 * The drive is checked when the space is new, newly live, moved to another canonical path, or
	 * grown. A live space that only shrank is not checked.
	 */
	private boolean shouldCheckAvailableDriveSpace(FileSpaceReport newReport, FileSpaceReport oldReport) {
		if (!newReport.isLive()) {
			// Do not check a file space that is not live
			return false;
		}
		return oldReport == null
				|| !oldReport.isLive()
				|| !StringUtil.areEqual(oldReport.canon, newReport.canon)
				|| newReport.maxBytes > oldReport.maxBytes;
	}
	
	private boolean shouldCheckContentsFitFileSpace(FileSpaceReport newReport, FileSpaceReport oldReport) {
		// Only an existing, non-transient space that shrinks has to be checked against its current
		// contents.
		if (oldReport == null || newReport.fileSpace.isTransient()) {
			// No need to check if the new file space is new or transient
			return false;
		}
		return newReport.maxBytes < oldReport.maxBytes;
	}

	/**
	 * Only the file spaces passed in are checked against the free space on the drive under this
	 * root.
	 */
	private void checkStorage(Logic logic, SettingsUpdateReport report, File root, List<FileSpace> fileSpaces) {
		if (logic.getInitSettings().getSkipFileSpaceStorageCheck()) {
			return;
		}
		StorageCheckReport check = StorageSpaceChecker.checkFileSpaces(logic, root, fileSpaces);
		if (!check.isOk()) {
			 report.invalid(ValidationErrorCode.OUT_OF_RANGE, SettingsUpdateReport.AREA_FILE_SPACES, logic.getServerBundle()
					.formatString(CheckStorageErrorTooBig.addArgs(check.fileSpaceNames(), FormatUtil.bytesToShortString(check.getRequestedBytes()),
							check.getPartition(), FormatUtil.bytesToShortString(check.getAvailableBytes()))));
		}
	}
	
	/**
	 * Path facts worked out once for each file space: its canonical path, its mount root and its
	 * chain of parent paths. The first error found is kept here.
	 */
	private static class FileSpaceReport {

		private FileSpace fileSpace;
		private String path;
		private File dir;
		private long maxBytes;
		private boolean needsObjectStoreLicence;
		// Canonical path of the directory.
		private String canon;
		private File root = null;
		private List<String> parentPaths = new ArrayList<>();

		private ValidationErrorCode errorCode;
		private String errorArea;
		private String errorMessage;

		private FileSpaceReport(FileSpace fileSpace) {
			this.fileSpace = fileSpace;
		}

		public static FileSpaceReport init(Logic logic, List<File> mountPoints, FileSpace fileSpace) {

			FileSpaceReport report = new FileSpaceReport(fileSpace);

			report.path = fileSpace.getPath();
			report.dir = new File(report.path);
			report.maxBytes = fileSpace.getMaxBytes();
			report.needsObjectStoreLicence = fileSpace.getFileContainer().getType().requiresObjectStoreLicence();

			if (report.hasStandardFileSystem()) {

				try {
					// The canonical path is compared between the old and new versions to tell
					// whether the space moved.
					report.canon = report.dir.getCanonicalPath();
				} catch (IOException iox) {
					report.invalid(ValidationErrorCode.OTHER,
							logic.getServerBundle().formatString(FileSpaceReportErrorParsingPath.addArgs((report.path))));
				}
				if (report.isValid()) {
					if (report.dir.exists() && !report.dir.isDirectory()) {
						report.invalid(ValidationErrorCode.INVALID,
								logic.getServerBundle().formatString(FileSpaceReportErrorNotADirectory.addArgs(report.path)));
					}
					// A missing folder is only an error for a non-transient file space.
					else if (!fileSpace.isTransient() && !report.dir.exists()) {
						report.invalid(ValidationErrorCode.INVALID,
								logic.getServerBundle().formatString(FileSpaceReportErrorDirectoryNotFound.addArgs(report.path)));
					}
				}

				// Obtain the list of all paths leading up the file system root including actual mount points.
				// For instance /mnt/camera/ is not a valid mount point but a regular directory inside mount /mnt/filesystem.
				// For checking if two file systems is the same, we stop as soon as we find a mount point.
				if (report.isValid()) {
					File dir = report.dir;
					// Walks up toward the top of the path, stopping at the first directory whose
					// canonical form is a mount point. That directory becomes the root, so spaces
					// under one mount share a root.
					while (true) {
						// Must be canon because we care about the drive it will be written on
						File canonicalDir;
						try {
							canonicalDir = dir.getCanonicalFile();
						}
						catch (IOException e) {
							report.invalid(ValidationErrorCode.OTHER,
									logic.getServerBundle().formatString(FileSpaceReportErrorFailedToValidateDir.addArgs(dir)));
							break;
						}

						File parent = FileUtil.getParentFile(dir);
						// The mount point is matched by its canonical form, so a linked path still
						// finds the drive it lands on.
						if (parent == null || mountPoints.contains(canonicalDir)) {
							// Reached a mount point or the top of the path.
							report.root = canonicalDir;
							break;
						}

						try {
							String canon = parent.getCanonicalPath();
							report.parentPaths.add(canon);
							dir = parent;
						} catch (IOException iox) {
							report.invalid(ValidationErrorCode.OTHER,
									logic.getServerBundle().formatString(FileSpaceReportErrorFailedToValidateSpace.addArgs(parent)));
							break;
						}
					}
				}
			} else {
				// List the parent paths of a non-standard file system path, up to its container.
				String path = fileSpace.getPath();
				// For example "a/b/c/" gives the parent paths "a/b", "a" and then "".
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				// The loop always ends, because each pass drops the last segment until the path is
				// empty.
				while (!StringUtil.isEmpty(path)) {
					int slashIndex = path.lastIndexOf('/');
					path = path.substring(0, (slashIndex == -1) ? 0 : slashIndex);
					report.parentPaths.add(path);
				}
			}

			return report;
		}

		public boolean isLive() { return fileSpace != null && fileSpace.isActive() && !fileSpace.isDeleted(); }

		public boolean isFootage() { return fileSpace != null && fileSpace.getCategory() == FileSpaceCategory.FOOTAGE; }

		/**
		 * Two distinct objects match only if both have the same non-null ID.
		 */
		public boolean isFor(FileSpace fs) {
			return fs != null && fileSpace != null
					&& (fileSpace == fs || fileSpace.getId() != null && fileSpace.getId().equals(fs.getId()));
		}

		public boolean isValid() { return errorCode == null; }

		// The form of the path that the parent paths are listed in.
		private String comparePath() { return (canon != null) ? canon : StringUtil.stripFromEnd(path, '/'); }

		public FileContainer getContainer() { return (fileSpace != null) ? fileSpace.getFileContainer() : null; }

		/**
		 * A report with no file space counts as a standard file system.
		 */
		public boolean hasStandardFileSystem() { return fileSpace == null || fileSpace.hasStandardFileSystem(); }

		/**
		 * The area is always file spaces; msg is a format string filled by String.format.
		 */
		public FileSpaceReport invalid(ValidationErrorCode errorCode, String msg, Object... args) {
			this.errorCode = errorCode;
			this.errorArea = SettingsUpdateReport.AREA_FILE_SPACES;
			this.errorMessage = String.format(msg, args);
			return this;
		}

	}
}
