package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Iterates through the FileSpaceObject's belonging to a specified FileSpace.  Allows objects to be excluded and the excluded objects won't
 * be returned by getNext().
 * 
 * FileSpaceObject's are fetched from the database one entity type at a time; e.g. first all VideoFiles, then
 * all ExportJobs, then all ReportJobs, and so on.  This class will iterate through these entity types until there are no more FileSpaceObjects to return by
 * getNext().
 */
public class FileSpaceObjectIterator {
	
	/**
	 * Upper bound on objects fetched by one query, and so on the size of the in-memory queue.
	 */
	private static final int FILES_PER_RUN = 1000;

	private FileSpace fs;
	private Logic logic;
	private Queue<FileSpaceObject> fileSpaceObjects;
	private ExcludeObjectIdsList excludedObjectIds;
	private int stage = 0;
	
	/**
	 * Construct a FileSpaceObjectIterator for the given FileSpace.
	 */
	public FileSpaceObjectIterator(Logic logic, FileSpace fs) {
		this.fs = fs;
		this.logic = logic;
		fileSpaceObjects = new LinkedList<>();
		excludedObjectIds = new ExcludeObjectIdsList(logic);
	}
	
	/**
	 * Close the iterator and release resources.  Must be called after iteration is complete.
	 */
	public void close() {
		excludedObjectIds.close();
	}

	/**
	 * Get the next FileSpaceObject in the iteration.  If there are no more files null is returned.
	 * @return The next FileSpaceObject or null if there are no more.
	 */
	public FileSpaceObject getNext() {
		// Refilling only when empty means each query runs with every exclusion added since the
		// previous batch.
		if (fileSpaceObjects.isEmpty()) {
			getFileSpaceObjects();
		}
		return fileSpaceObjects.poll();
	}
	
	/**
	 * Add an object id that should be excluded from subsequent calls to getNext().
	 * @param id The FileSpaceObject id to exclude.
	 */
	public void addExcludedObject(long id) {
		excludedObjectIds.addId(id);
	}
	
	private void getFileSpaceObjects() {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			List<? extends FileSpaceObject> nextObjects = null;
			while (true) {
				switch (stage) {
				case 0:
					nextObjects = ctxt.db.videoFiles.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				case 1:
					nextObjects = ctxt.db.exportJobs.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				case 2:
					nextObjects = ctxt.db.reportJobs.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				case 3:
					nextObjects = ctxt.db.attachedFiles.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				case 4:
					nextObjects = ctxt.db.deviceAuxFiles.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				case 5:
					nextObjects = ctxt.db.backupFiles.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				case 6:
					nextObjects = ctxt.db.originalFiles.find(fs, FILES_PER_RUN, excludedObjectIds);
					break;
				// Stage 7 is terminal: every later call commits and returns with the queue empty,
				// so getNext() keeps returning null.
				case 7:
					ctxt.commit();
					return;
				default:
					throw new Error("Impossible");
				}
				
				// A non-empty batch ends this call so the caller drains it first; the stage stays
				// put, so the next call queries the same entity type again and relies on the
				// exclusion list to skip objects already returned.
				if (!nextObjects.isEmpty()) {
					fileSpaceObjects.addAll(nextObjects);
					ctxt.commit();
					return;
				} else {
					stage++;
					// Moving to the next entity type starts with an empty exclusion list, so ids
					// added for one type never filter the queries for the next.
					excludedObjectIds.clearList();
				}
			}
		}
	}

}
