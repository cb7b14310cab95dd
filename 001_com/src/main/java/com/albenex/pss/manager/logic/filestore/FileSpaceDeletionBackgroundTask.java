/*
 * Deletes the objects stored in one filespace in batches, passing each one to the logic for its
 * type and excluding from the iterator any object it cannot or does not handle, so later batches
 * skip it. Any failure clears everythingDeleted. When the iterator runs dry, or at once for a
 * footage filespace, finished closes the iterator and reports the outcome to the evacuation logic.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.Collections;

/**
 * Background task that deletes the objects stored in a filespace, a few at a time,
 * and reports completion to the evacuation logic.
 */
public class FileSpaceDeletionBackgroundTask implements DeletionThread.BackgroundPurgeTask {
	
	private Logic logic;
	private FileSpaceObjectIterator fsObjIterator;
	private FileSpace fs;
	private AuditSession as;
	/**
	 * Starts true and is cleared only when deleting an object throws.
	 */
	private boolean everythingDeleted;

	public FileSpaceDeletionBackgroundTask(Logic logic, FileSpace fs, AuditSession as) {
		this.logic = logic;
		this.fs = fs;
		this.as = as;
		everythingDeleted = true;
		fsObjIterator = new FileSpaceObjectIterator(logic, fs);
	}

	@Override
	public boolean purge(long timeLimit) throws InterruptedException {

		// Footage filespaces are reported finished without deleting anything here.
		if (fs.getCategory() == Filesystem.FileSpaceCategory.FOOTAGE) {
			return finished();
		}
		
		// Handles at most ten objects per call, then returns false so that purge is called again.
		for (int i = 0; i < 10; i++) {
				
			FileSpaceObject fsObj = fsObjIterator.getNext();
			
			if (fsObj == null) {
				return finished();
			}
			
			try {
				if (fsObj instanceof ExportJob) {
					ExportJob job;
					try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
						job = ctxt.db.exportJobs.findWithJoins(fsObj.getId());
					}
					logic.exportLogic().deleteExportJob(job, as);
				}
				else if (fsObj instanceof ReportJob) {
					// Anything other than exactly one deleted report counts as a failure.
					if (logic.reportLogic().deleteReportJobs(Collections.singletonList((ReportJob) fsObj), as) != 1) {
						throw new Exception("Failed to delete report");
					}
				}
				else if (fsObj instanceof BackupFile) {
					logic.backupsLogic().deleteBackup((BackupFile) fsObj);
				}
				else if (fsObj instanceof AttachedFile) {
					AttachedFile file = (AttachedFile) fsObj;
					
					switch (file.getAttachmentType()) {
					case THEMED_RESOURCE:
						deleteThemeResourceFromAttachedFile(file);
						break;
					case DEVICE_IMAGE:
						logic.deviceLogic().images().attachedFileDeleted(file);
						break;
					case HELP_FILE:
						logic.localeLogic().helpFileDeleted(file);
						break;
					default:
						// Other attachment types are excluded, but their space is still unreserved
						// below.
						fsObjIterator.addExcludedObject(fsObj.getId());
						break;
					}
					
					logic.unreserveSpaceForAttachment(file);
				}
				else {
					fsObjIterator.addExcludedObject(fsObj.getId());
				}
			}
			catch (Throwable t) {
				// Catches errors as well as exceptions, so one bad object never ends the task;
				// excluding it lets the next batch move past it.
				everythingDeleted = false;
				fsObjIterator.addExcludedObject(fsObj.getId());
			}
		}
		
		return false;
	}

	/**
	 * Returning true tells the caller that the task is done.
	 */
	private boolean finished() {
		
		fsObjIterator.close();
		logic.evacuationLogic().fileSpaceDeletionBackgroundTaskComplete(
				fs, as, everythingDeleted);
		
		return true;
	}
	
	private void deleteThemeResourceFromAttachedFile(AttachedFile file) {
		
		ThemeResource themeResource;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			themeResource = ctxt.db.themeResources.find(file);
		}
		
		if (themeResource != null) {
			logic.themeResourceLogic().updateThemeResource(themeResource, AuditSession.SYSTEM, true);
		}
		else {
			// A file with no matching theme resource is excluded so the iterator does not return
			// it again.
			fsObjIterator.addExcludedObject(file.getId());
		}
	}
}
