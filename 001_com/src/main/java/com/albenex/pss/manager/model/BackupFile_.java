/*
 * JPA static metamodel for BackupFile, with one typed attribute and one name constant for each
 * persisted property. The persistence provider fills the volatile fields at startup. Queries can
 * use either the typed attributes or the string names.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(BackupFile.class)
public abstract class BackupFile_ extends HibernateEntity_ {
	public static volatile SingularAttribute<BackupFile, BackupFile.BackupFileType> backupFileType;
	public static volatile SingularAttribute<BackupFile, Long> size;
	public static volatile SingularAttribute<BackupFile, String> name;
	public static volatile SingularAttribute<BackupFile, FileSpace> fileSpace;
	public static volatile SingularAttribute<BackupFile, Date> creationTimeStamp;
	public static volatile SingularAttribute<BackupFile, Boolean> complete;
	public static volatile EntityType<BackupFile> class_;

	public static final String BACKUP_FILE_TYPE = "backupFileType";
	public static final String SIZE = "size";
	public static final String NAME = "name";
	public static final String FILE_SPACE = "fileSpace";
	public static final String CREATION_TIME_STAMP = "creationTimeStamp";
	public static final String COMPLETE = "complete";
}
