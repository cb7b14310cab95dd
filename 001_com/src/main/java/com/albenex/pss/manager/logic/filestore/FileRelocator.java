package com.albenex.pss.manager.logic.filestore;

import static com.albenex.pss.manager.logic.filestore.FileRelocator.FileRelocationResultCode.*;

import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FileSpaceObjectSubFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;

public class FileRelocator {

	public enum FileRelocationResultCode {
		
		// File was moved.
		OK,
		
		// File was moved, but its length on disk did not match the length recorded in the database.
		OK_WRONG_LENGTH,
		
		// File was moved(ish), but the source didn't exist. The database was updated, but the destination does
		// not exist on disk.
		OK_MISSING,
		
		// The record for the file has already been deleted or moved.
		GONE,
		
		// Source file missing
		ERR_SRC_MISSING,
		
		// Source file is in use
		ERR_SRC_LOCK,
		
		// Could not reserve space in the destination filespace
		ERR_NO_SPACE,
		
		// File system unavailable
		ERR_FS_UNAVAILABLE,
		
		// Destination file locked
		ERR_DEST_LOCK,
		
		// Existing destination file cannot be deleted
		ERR_DEST_BLOCKED,
		
		// Wrong length on disk
		ERR_WRONG_LENGTH,
		
		// Could not copy file
		ERR_IO_ERROR,
		
		// Unexpected file on disk
		ERR_UNEXPECTED_SUBFILE,
		
		// Temporary import directory is in use, but expected to be unlocked
		ERR_TEMP_IN_USE;
		
		/**
		 * A failed result leaves the object where it was; a moved or GONE result means it is no
		 * longer in this filespace.
		 */
		boolean isFileStillInFilespace() {
			return !wasFileMoved() && this != GONE;
		}
		
		/**
		 * These codes affect the whole destination or environment rather than one object, so
		 * retrying other objects in the same run would fail the same way.
		 */
		boolean isFatalToRun() {
			return (this == ERR_NO_SPACE || this == ERR_FS_UNAVAILABLE || this == ERR_TEMP_IN_USE);
		}
		
		// Every result except a missing or wrong-length source may be retried indefinitely.
		public boolean shouldRetryIndefinitely() {
			return (this != ERR_SRC_MISSING && this != ERR_WRONG_LENGTH);
		}
		
		// Whether the object was moved as part of this run.
		// Returns true IFF the object filespace has been updated to the new location.
		public boolean wasFileMoved() {
			return (this == OK || this == OK_WRONG_LENGTH || this == OK_MISSING);
		}
		
		/**
		 * Returns a phrase that completes a sentence about a group of files.
		 * ERR_UNEXPECTED_SUBFILE has no case here and yields null.
		 */
		public String getDescription() {
			
			switch (this) {
			case OK:
				return "ok";
				
			case OK_WRONG_LENGTH:
				return "were possibly the wrong length";
				
			case OK_MISSING:
				return "were possibly missing";
				
			case GONE:
				return "were already deleted";
				
			case ERR_SRC_MISSING:
				return "were missing on disk";
				
			case ERR_SRC_LOCK:
				return "were in use";
				
			case ERR_NO_SPACE:
				return "could not be moved as there was no space available";
				
			case ERR_FS_UNAVAILABLE:
				return "could not be moved as the file space was unavailable";
				
			case ERR_DEST_LOCK:
				return "could not be moved as the destination was in use";
				
			case ERR_DEST_BLOCKED:
				return "could not be moved as the destination file could not be deleted";
				
			case ERR_WRONG_LENGTH:
				return "were the wrong length on disk";
				
			case ERR_IO_ERROR:
				return "encountered an error while copying";
				
			case ERR_TEMP_IN_USE:
				return "import temp in use";
				
			default:
				return null;
			}
		}
	}
	
	/**
	 * Pairs a result code with a human-readable detail message; the shared OK instance carries a
	 * null message.
	 */
	public static class FileRelocationResult {
		
		public static final FileRelocationResult OK = new FileRelocationResult(FileRelocationResultCode.OK, null);
		
		public final FileRelocationResultCode result;
		public final String message;

		public FileRelocationResult(FileRelocationResultCode result, String message) {
			this.result = result;
			this.message = message;
		}

		@Override
		public String toString() {
			return result + " " + message;
		}
	}
	
	private static final Log LOG = Log.makeLog();
	
	private Logic logic;

	public FileRelocator(Logic logic) {
		this.logic = logic;
	}

	/**
	 * Clears the object id list table and removes any moving file space objects
	 * left over from a previous, interrupted relocation.
	 */
	public void cleanupPreviousRelocation() {
		
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ctxt.db.objectLists.clearObjectIdListTable();
			ctxt.commit();
		}
		
		List<MovingFileSpaceObject> allocatedMovingObjects;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			allocatedMovingObjects = ctxt.db.movingFileSpaceObjects.getAll();
		}
		
		// The moving objects are read up front so no context is held open while cleaning up.
		for (MovingFileSpaceObject mfso : allocatedMovingObjects) {
			
			LOG.info("Removing allocated moving object at %s for %s filespace", mfso.getPath(),
					mfso.getFileSpace() == null ? "null" : mfso.getFileSpace().getName());
			
			try (LockedFileStoreNode node = mfso.isDirectory() ?
					logic.getLockedFileStoreDir(mfso) :
					logic.getLockedFileStoreFile(mfso)) {
				
				cleanupRelocation(mfso, node);
				
			} catch (FileStoreLockException e) {
				// A leftover moving object that cannot be locked is treated as unrecoverable
				// rather than skipped, so reserved space is never left orphaned silently.
				throw new Error("Cannot clean moving file space object", e);
			}
		}
	}

	/**
	 * Given an object that already exists in a filespace, attempt to move it elsewhere,
	 * either to the given filespace, or else wherever would ideally place a new object
	 * of this category.
	 * @param srcObj - the object to move.
	 * @param destFileSpace - the filespace to move the object to. If null, will be reallocated.
	 * @param applyOnError - return true to apply the change to the database even though
	 * 			the attached file is missing, wrong length, etc.
	 *
	 * @return the result of the relocation
	 */
	public FileRelocationResult relocateFile(FileSpaceObject srcObj, FileSpace destFileSpace,
			Predicate<FileRelocationResultCode> applyOnError) {
		
		LockedFileStoreNode srcNode = null;
		LockedFileStoreNode destNode = null;
		MovingFileSpaceObject destAlloc = new MovingFileSpaceObject();
		boolean cleanupAllocation = false;
		boolean cleanupDestinationObject = false;
		FileRelocationResult result = null;
		
		try {
			//
			// Check that the object is still in its filespace, and lock it.
			//
			
			long oldId;
			FileSpace oldFileSpace = srcObj.getFileSpace();
			if (oldFileSpace == null) {
				return new FileRelocationResult(GONE, "Object has been deleted");
			}
			else {
				oldId = oldFileSpace.getId();
			}
			
			// With a null destination the filespace is chosen by allocation, so this check only
			// applies when a destination is given.
			if (destFileSpace != null && ObjectUtil.areEqual(oldFileSpace, destFileSpace)) {
				return new FileRelocationResult(GONE, "Object is already in the destination filespace");
			}
			
			try {
				if (srcObj.isStoredAsDirectory()) {
					srcNode = logic.getLockedFileStoreDir(srcObj);
				}
				else {
					srcNode = logic.getLockedFileStoreFile(srcObj);
				}
			}
			catch (FileStoreLockException e) {
				return new FileRelocationResult(ERR_SRC_LOCK, "Source " +
						(srcObj.isStoredAsDirectory() ? "directory" : "file") + " is in use");
			}
			

			// The object's filespace is read again once the lock is held; a change means another
			// relocation finished in between.
			if (srcNode.getFileSpaceId() != oldId) {
				return new FileRelocationResult(GONE, "Object has already been moved");
			}

			boolean isDirectory = srcObj.isStoredAsDirectory();
			assert srcNode instanceof FileStoreDir == isDirectory;
			
			//
			// Now allocate space to move the object and store the details.
			//
			
			try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {

				srcNode.checkFileSpaceAvailable();
				
				destAlloc.setDirectory(isDirectory);
				destAlloc.setPath(srcObj.getPath());
				destAlloc.setFileSpaceCategory(srcObj.getFileSpaceCategory());
				
				// The returned object replaces destAlloc so the finally block releases the
				// persisted reservation rather than the unsaved template.
				destAlloc = logic.reserveSpaceForMovingFile(destAlloc, srcObj.getSize(), srcObj.getFileSpace(), destFileSpace);
				ctxt.commit();
				// Set only after the commit, so a failed reservation never tries to release space
				// it never held.
				cleanupAllocation = true;
			}
			catch (FileStoreUnavailableException e) {
				return new FileRelocationResult(ERR_FS_UNAVAILABLE, e.getMessage());
			}
			catch (FilesystemFull e) {
				return new FileRelocationResult(ERR_NO_SPACE, "No space available");
			}
			catch (MovingObjectAllocatedInOwnFilespaceException e) {
				// Evacuation was disabled just before the relocation.
				return new FileRelocationResult(ERR_FS_UNAVAILABLE, "Evacuation disable just prior to relocation");
			}
			
			//
			// Copy the file to the destination and double check its length.
			//
			
			Long revisedDestAllocationSize = null;
			
			if (isDirectory) {
				LockedFileStoreDir srcDir = (LockedFileStoreDir) srcNode;
				ExclusiveFileStoreDir destDir;
				try {
					destDir = logic.getExclusiveFileStoreDir(destAlloc);
				}
				catch (FileStoreLockException e) {
					return new FileRelocationResult(ERR_DEST_LOCK, "Could not lock destination directory");
				}
				
				destNode = destDir;
				
				// A stale copy scheduled for deletion at the destination path would clash with the
				// new copy; it must go first.
				if (!logic.fileStorageLogic().tryPerformPendingDeletionIfAny(destAlloc.getFileSpace(), destAlloc.getPath())) {
					return new FileRelocationResult(ERR_DEST_BLOCKED, "Existing directory " + destAlloc.getPath()
						+ " at destination cannot be deleted");
				}
				
				MutableLong totalConsumedDestSize = new MutableLong(0);
				
				try {
					destNode.checkFileSpaceAvailable();
					// From here on a failure must remove what was copied into the destination.
					cleanupDestinationObject = true;
					
					// Keys are prefixed with the directory name plus slash so they match the names
					// the tree walk reports; a null map means no per-subfile checks are made.
					HashMap<String,FileSpaceObjectSubFile> directoryEntryMap = getDirectoryMap(srcObj, srcDir.nameWithSlash());
					MutableObject<FileRelocationResult> error = new MutableObject<>(null);
					MutableBoolean isEmpty = new MutableBoolean(true);
					
					srcDir.walkTree(srcFile -> {
						
						try {
							isEmpty.setValue(false);
							Long expectedLength = null;
							
							if (directoryEntryMap != null) {
								// Entries are removed as they are matched, so anything left
								// afterwards is recorded in the database but absent on disk.
								FileSpaceObjectSubFile expectedEntry = directoryEntryMap.remove(srcFile.name);
								
								if (expectedEntry == null) {
									error.setValue(new FileRelocationResult(ERR_UNEXPECTED_SUBFILE,
											"File on disk is not recorded in database " + srcFile)); 
									return false;
								}
								
								if (expectedEntry.isContentOkay()) {
									expectedLength = expectedEntry.getSize();
								}
							}
							
							ExclusiveFileStoreFile destFile = destDir.fileAtPath(srcFile);
							FileSpaceFileSize dstFileSpaceFileSize = logic.fileStorageLogic().copyFile(srcFile, destFile);
							
							// A recorded size is only checked when the entry's content was marked
							// okay.
							if (expectedLength != null && expectedLength != dstFileSpaceFileSize.getSize()) {
								error.setValue(new FileRelocationResult(ERR_WRONG_LENGTH,
										"Size recorded in database does not match file " + srcFile.name +
										" on disk; database:" + expectedLength + " on disk:" + dstFileSpaceFileSize.getSize()));
								return false;
							}
							
							// The size on disk, not the logical size, is summed to become the
							// revised destination allocation.
							totalConsumedDestSize.add(dstFileSpaceFileSize.getSizeOnDisk());
						}
						catch (SourceNotFoundException e) {
							// The walk continues after a caught exception only when the callback
							// returns true; setting error makes it return false.
							error.setValue(new FileRelocationResult(ERR_IO_ERROR, "File on disk is missing " + srcFile)); 
						}
						catch (FileStoreUnavailableException e) {
							error.setValue(new FileRelocationResult(ERR_FS_UNAVAILABLE, e.getMessage()));
						}
						catch (IOException e) {
							error.setValue(new FileRelocationResult(ERR_IO_ERROR,
									"Error copying file " + srcFile + ": " + e.getClass() + " " + e.getMessage()));
						}
						
						return error.getValue() == null;
					});
					
					// The walk stops at the first error, which is returned here.
					if (error.getValue() != null) {
						return error.getValue();
					}
					
					// Subfiles recorded in the database but absent on disk are an error only if their
					// content was recorded as okay.
					if (directoryEntryMap != null && !directoryEntryMap.isEmpty()) {
						boolean missingFileWithContentOkay = false;
						StringBuilder sb = new StringBuilder();
						for (Map.Entry<String, FileSpaceObjectSubFile> entry : directoryEntryMap.entrySet()) {
							
							if (entry.getValue().isContentOkay()) {
								missingFileWithContentOkay = true;
								String name = entry.getKey();
								
								if (sb.length() == 0) {
									sb.append(name);
								}
								else {
									sb.append(", ").append(name);
								}
							}
						}
						
						if (missingFileWithContentOkay) {
							return new FileRelocationResult(ERR_SRC_MISSING, "Subfiles from database are missing on disk: " + sb);
						}
					}
					
					if (isEmpty.booleanValue()) {
						// The directory is complete and has a size in the database, but there is no content
						// on the disk. Treat it as missing so that the content is not silently lost.
						if (srcObj.getSize() > 0 && srcObj.isFileSpaceObjectComplete()) {
							// Thrown to reach the shared missing-source handling below instead of
							// duplicating it.
							throw new FileNotFoundException();
						}
					}
				}
				catch (FileStoreUnavailableException e) {
					return new FileRelocationResult(ERR_FS_UNAVAILABLE, "Filespace is unavailable");
				}
				catch (FileNotFoundException e) {
					if (applyOnError.test(ERR_SRC_MISSING)) {
						result = new FileRelocationResult(OK_MISSING, "Location updated, but directory on disk " +
								(srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
					}
					else {
						return new FileRelocationResult(ERR_SRC_MISSING, "Directory on disk " + 
								(srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
					}
				}
				catch (IOException e) {
					return new FileRelocationResult(ERR_IO_ERROR, "Error scanning directory: " + e.getClass() + " " + e.getMessage());
				}
				
				// In the missing-source case this is the total copied so far, normally 0.
				revisedDestAllocationSize = totalConsumedDestSize.longValue();
			}
			else {
				LockedFileStoreFile srcFile = (LockedFileStoreFile) srcNode;
				ExclusiveFileStoreFile destFile;
				
				try {
					destFile = logic.getExclusiveFileStoreFile(destAlloc);
				}
				catch (FileStoreLockException e) {
					return new FileRelocationResult(ERR_DEST_LOCK, "Destination file is in use");
				}
				
				destNode = destFile;
				
				if (!logic.fileStorageLogic().tryPerformPendingDeletionIfAny(destAlloc.getFileSpace(), destAlloc.getPath())) {
					return new FileRelocationResult(ERR_DEST_BLOCKED, "Existing file " + destAlloc.getPath()
						+ " at destination cannot be deleted");
				}
				
				long destFileLength;
				try {
					destNode.checkFileSpaceAvailable();
					cleanupDestinationObject = true;
					
					FileSpaceFileSize dstFileSpaceFileSize = logic.fileStorageLogic().copyFile(srcFile, destFile);
					destFileLength = dstFileSpaceFileSize.getSize();
				}
				catch (SourceNotFoundException e) {
					if (applyOnError.test(ERR_SRC_MISSING)) {
						result = new FileRelocationResult(OK_MISSING, "Location updated, but file on disk " +
								(srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
						// Zero length with a result already set skips the length check below.
						destFileLength = 0;
					}
					else {
						return new FileRelocationResult(ERR_SRC_MISSING, "File on disk " + 
								(srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
					}
				}
				catch (FileStoreUnavailableException e) {
					return new FileRelocationResult(ERR_FS_UNAVAILABLE, e.getMessage());
				}
				catch (IOException e) {
					return new FileRelocationResult(ERR_IO_ERROR, "Error copying file: " + e.getClass() + " " + e.getMessage());
				}
				
				// Incomplete objects may legitimately differ from the recorded size, so only
				// complete ones are checked.
				if (result == null && srcObj.isFileSpaceObjectComplete() && srcObj.getSize() != destFileLength) {
					if (applyOnError.test(ERR_WRONG_LENGTH)) {
						result = new FileRelocationResult(OK_WRONG_LENGTH, "File moved, but size recorded in database " +
								"does not match file on disk; database:" + srcObj.getSize() + " on disk:" + destFileLength);
					}
					else {
						return new FileRelocationResult(ERR_WRONG_LENGTH, "Size recorded in database does not match file on disk; database:" +
								srcObj.getSize() + " on disk:" + destFileLength);
					}
				}
			}
			
			if (result == null) {
				result = FileRelocationResult.OK;
			}
			
			//
			// The file is in the destination, so swap the allocations over, delete the source on disk
			// and release the moving allocation.
			//

			logic.swapAllocations(srcObj, destAlloc, revisedDestAllocationSize);
			// After the swap the destination copy belongs to srcObj and must not be deleted by the
			// cleanup.
			cleanupDestinationObject = false;
			// Deletes the old source only after the database points at the new location, so a
			// crash never leaves the record pointing at a deleted file.
			srcNode.deleteEventually();
			logic.unreserveAndDeleteMovingFileSpaceObject(destAlloc);
			cleanupAllocation = false;

			return result;
		}
		finally {
			// On failure, release the destination allocation and remove any partially copied destination.
			if (cleanupAllocation) {
				cleanupRelocation(destAlloc, cleanupDestinationObject ? destNode : null);
			}
			
			// Closes both nodes whether or not the move succeeded; either may still be null on
			// early returns.
			IoUtil.close(destNode, srcNode);
		}
	}

	private void cleanupRelocation(MovingFileSpaceObject destAlloc, LockedFileStoreNode destNode) {
		
		if (destNode != null) {
			destNode.deleteEventually();
		}
		
		// A transient allocation was never persisted, so there is nothing to unreserve.
		if (!destAlloc.isTransient()) {
			logic.unreserveAndDeleteMovingFileSpaceObject(destAlloc);
		}
	}

	private HashMap<String, FileSpaceObjectSubFile> getDirectoryMap(FileSpaceObject object, String dir) {
		
		if (object.hasDirectoryEntries()) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				FileSpaceObject initialisedSrcObj = ctxt.db.fileSpaces.getEntity(object);
				List<FileSpaceObjectSubFile> directoryEntries = initialisedSrcObj.getDirectoryEntries();
				
				if (directoryEntries != null) {
					HashMap<String, FileSpaceObjectSubFile> directoryEntryMap = new HashMap<>();
					for (FileSpaceObjectSubFile entry : directoryEntries) {
						String key = dir + entry.getName();
						directoryEntryMap.put(key, entry);
					}
					return directoryEntryMap;
				}
			}
		}
		
		return null;
	}
}
