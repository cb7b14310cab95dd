package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.reports.ReportJob;

/**
 * The kinds of FileSpaceObject, with the entity class of each, so that an object can be named by
 * kind and id between processes (e.g. in the grid's file lock requests).
 */
public enum FileSpaceObjectType {
	/**
	 * Each class must implement FileSpaceObject and have a no-arg constructor, which
	 * createInstance calls.
	 */
	VIDEO_FILE(VideoFile.class),
	ORIGINAL_FILE(OriginalFile.class),
	DEVICE_AUX_FILE(DeviceAuxFile.class),
	EXPORT_JOB(ExportJob.class),
	REPORT_JOB(ReportJob.class),
	BACKUP_FILE(BackupFile.class),
	ATTACHED_FILE(AttachedFile.class),
	MOVING_FILE_SPACE_OBJECT(MovingFileSpaceObject.class);

	private final Class<? extends FileSpaceObject> entityClass;

	private FileSpaceObjectType(Class<? extends FileSpaceObject> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * An empty object of this kind, e.g. to be given the id of one to look up.
	 */
	public FileSpaceObject createInstance() {
		try {
			var constructor = entityClass.getDeclaredConstructor();
			// Needed because the entity no-arg constructors may be protected, as the JPA ones in
			// this package are.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			// An Error, not a checked exception: every listed class must be constructible, so a
			// failure here is a programming error.
			throw new Error("Cannot create " + entityClass.getName(), e);
		}
	}
}
