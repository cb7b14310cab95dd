/*
 * Keeps one EvacuationController per filespace id that the file storage logic marks for
 * evacuation, and reconciles that map on each checkForAndStartEvacuations call. State, report and
 * retry requests are answered by looking up the controller by id. It also runs filespace deletion:
 * deleteFileSpace marks the filespace inactive and not evacuating under the settings lock, records
 * the id as deleting and queues a deletion task on the shared deletion thread. That task calls
 * back fileSpaceDeletionBackgroundTaskComplete, which either stamps the deletion time or queues
 * the task again later. Single file moves go through one FileMoveBackgroundTask created on first
 * use.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.webserver.api.dto.EvacuationReportAdto;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileMoveLog;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class EvacuationLogic {
	
	private Logic logic;
	private DeletionThread deletionThread;
	private final Log LOG = Log.makeLog();
	private final FileMoveLog FLOG = FileMoveLog.makeLog();
	/**
	 * Guarded by synchronizing on the map itself, while deletingFileSpaces is a synchronized set
	 * so getState can read it without that lock.
	 */
	private Map<Long, EvacuationController> evacControllers;
    private Set<Long> deletingFileSpaces;

    /**
     * Guarded by this object's monitor through the synchronized methods, and null until the first
     * move is queued.
     */
    private FileMoveBackgroundTask fileMoveBackgroundTask;

	public EvacuationLogic(Logic logic, DeletionThread deletionThread) {
		this.logic = logic;
		this.deletionThread = deletionThread;
		this.evacControllers = new HashMap<>();
		this.deletingFileSpaces = Collections.synchronizedSet(new HashSet<>());
	}
	

	/**
	 * The map changes are made under its lock, and cancel and start run only after the lock is
	 * released, so the controllers' own monitors are not taken while the map lock is held here.
	 * Example: with controllers for 1 and 2 and a list of 2 and 3, the controller for 3 is created
	 * and started, the one for 1 is removed and cancelled, and 2 is left alone.
	 */
	public void checkForAndStartEvacuations() {
		List<FileSpace> fileSpacesToEvacuate = logic.fileStorageLogic().getFilespacesToEvacuate();
		List<EvacuationController> newControllers = new ArrayList<>();
		List<EvacuationController> retiredControllers = new ArrayList<>();
		synchronized( evacControllers ) {
			LOG.info("Checking for filespaces to evacuate - %s found", fileSpacesToEvacuate.size());

			// create new controllers
			HashSet<Long> evacuateIds = new HashSet<>();
			for( FileSpace fs : fileSpacesToEvacuate ) {
				evacuateIds.add(fs.getId());
				EvacuationController evacController = evacControllers.get(fs.getId());
				if (evacController == null) {
					evacControllers.put(fs.getId(), evacController = new EvacuationController(fs, logic, deletionThread));
					newControllers.add(evacController);
				}
			}

			// find and remove removed controllers
			for (Map.Entry<Long, EvacuationController> entry : evacControllers.entrySet()) {
				if (! evacuateIds.contains(entry.getKey())) {
					retiredControllers.add(entry.getValue());
				}
			}
			// Retired entries are removed only after the loop, because removing them during the
			// entry iteration would break it.
			evacControllers.keySet().retainAll(evacuateIds);
		}
		
		// call cancel on all removed controllers
		for (EvacuationController ec : retiredControllers) {
			ec.cancel();
		}
		
		// call start on all new controllers 
		for (EvacuationController ec : newControllers) {
			ec.start();
		}
	}


	@SuppressWarnings("PMD.UnusedFormalParameter")
	public void complete(EvacuationController evacController) {
		// we might want to add some code here to visibly remove the evacuation
		// icon from completed filespaces
	}
	
	
	/**
	 * DELETING takes precedence over any evacuation state, and null means the id is neither being
	 * deleted nor evacuated.
	 */
	public FileSpaceAdto.EvacuationState getState(long fsId) {
		if (deletingFileSpaces.contains(fsId)) {
			return FileSpaceAdto.EvacuationState.DELETING;
		}
		EvacuationController ec = getController(fsId);
		if (ec != null) {
			return ec.getState();
		}
		return null;
	}

	private EvacuationController getController(long fsId) {
		synchronized( evacControllers ) {
			return evacControllers.get(fsId);
		}
	}


	public EvacuationReportAdto getEvacuationReportForFileSpace(long fsId) {
		EvacuationController ec = getController(fsId);
		if (ec != null) {
			return ec.getReport();
		} else {
			return new EvacuationReportAdto(false, "Evacuation not running");
		}
	}


	/**
	 * An id with no controller is ignored without error.
	 */
	public void retryEvacuationForFileSpace(long fsId) {
		EvacuationController ec = getController(fsId);
		if (ec != null) {
			ec.retry();
		}
	}
	

	public void deleteFileSpace(long fsId, AuditSession as) {
		LOG.info("Deletion requested for filespace %s", fsId);
		FileSpace deletingFs = updateFileSpace(fsId, as, fs -> {
			fs.setActive(false);
			fs.setEvacuate(false);
		});
		
		deletingFileSpaces.add(fsId);
		deletionThread.addBackgroundTask(new FileSpaceDeletionBackgroundTask(logic, deletingFs, as));
	}
	
	/**
	 * Edits the new filespace collection inside the try-with-resources lock, applies the update to
	 * every matching entry and passes the last match to logic.updateFileSpace. The lock is
	 * released when the block exits, even on an exception, and the result is null when no id
	 * matches.
	 */
	private FileSpace updateFileSpace(long fsId, AuditSession as, Consumer<FileSpace> update) {
		FileSpace matchingFs = null;
		try ( SettingsController.FileSpaceUpdateLock lockedSettings = logic.getSettings().lockForFileSpaceUpdate() ) { 
			List<FileSpace> fsList = lockedSettings.getNewFileSpaceCollection().getFileSpaces();
			
			for (Iterator<FileSpace> it = fsList.iterator(); it.hasNext();) {
				FileSpace fs = it.next();
				if (fs.getId().longValue() == fsId) {
					matchingFs = fs;
					update.accept(fs);
				}
			}
			logic.updateFileSpace(lockedSettings, matchingFs, as);
		}
		return matchingFs;
	}

	/**
	 * On success the deletion time is stamped and pending deletions are cleaned before the id
	 * leaves the deleting set, so getState shows DELETING until then. Otherwise the id stays in
	 * the set, and a fresh task is queued after 30 seconds, repeating until everything is deleted.
	 */
	void fileSpaceDeletionBackgroundTaskComplete(FileSpace fileSpace, AuditSession as, boolean everythingDeleted) {
		if (everythingDeleted) {
			LOG.info("Filespace %s deletion completed", fileSpace.getId());
			updateFileSpace(fileSpace.getId(), as, fs -> {
				fs.setDeletionTimeStamp(DateUtil.getNow());
			});
			logic.fileStorageLogic().cleanupPendingDeletions(fileSpace);
			deletingFileSpaces.remove(fileSpace.getId());
		} else {
			LOG.info("Filespace %s deletion not completed - files remain - retrying in 30 seconds", fileSpace.getId());
			logic.scheduleLongTask(() -> {
				deletionThread.addBackgroundTask(new FileSpaceDeletionBackgroundTask(logic, fileSpace, as));
			}, 30, TimeUnit.SECONDS);
		}		
	}
	
	public synchronized int countQueuedFileMoves() {
		return fileMoveBackgroundTask == null ? 0 : fileMoveBackgroundTask.count();
	}
	

	/**
	 * addFileMove can throw QueueFullException. The queue line is written to the move log before
	 * the add, so a refused move still appears there.
	 */
	public synchronized void moveFileToFileSpace(FileSpaceObject sourceVideoFile, FileSpace destinationFileSpace, AuditSession auditSession) throws FileMoveBackgroundTask.QueueFullException {
		if (fileMoveBackgroundTask == null) {
			fileMoveBackgroundTask = new FileMoveBackgroundTask(logic, deletionThread, new FileRelocator(logic));
		}
		FLOG.info("++Queue++ Source: %s::%s  Dest: %s::%s:%s  User: %s", 
				sourceVideoFile.getFileSpace().getFileContainer().getName(), sourceVideoFile.getPath(), 
				destinationFileSpace.getFileContainer().getName(), destinationFileSpace.getName(), destinationFileSpace.getPath(), 
				auditSession.getUsername());
		fileMoveBackgroundTask.addFileMove(sourceVideoFile.getId(), sourceVideoFile.getFileSpace().getId(), destinationFileSpace.getId());
	}

}
