/*
 * JPA static metamodel for FileSpace, adding its attributes to those inherited from
 * SerializableHibernateEntity_. The persistence provider fills the static volatile fields when its
 * metamodel starts, and they stay null before that. Criteria queries use them to refer to
 * FileSpace attributes with checked types. The string constants give the same attribute names for
 * code that builds paths from strings.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(FileSpace.class)
public abstract class FileSpace_
    extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<FileSpace, Boolean> active;
	public static volatile SingularAttribute<FileSpace, Boolean> readOnly;
	public static volatile SingularAttribute<FileSpace, FileSpaceEncryptionKey> encryptionKey;
	public static volatile SingularAttribute<FileSpace, Integer> priority;
	public static volatile SingularAttribute<FileSpace, Date> deletionTimeStamp;
	public static volatile SingularAttribute<FileSpace, Integer> clusterSize;
	public static volatile SingularAttribute<FileSpace, String> path;
	public static volatile SingularAttribute<FileSpace, Integer> randomId;
	public static volatile SingularAttribute<FileSpace, Boolean> evacuate;
	public static volatile SingularAttribute<FileSpace, String> name;
	public static volatile SingularAttribute<FileSpace, Long> maxBytes;
	public static volatile SingularAttribute<FileSpace, Filesystem.FileSpaceCategory> category;
	public static volatile SingularAttribute<FileSpace, FileContainer> fileContainer;
	/**
	 * Entity type for FileSpace, also filled in by the provider.
	 */
	public static volatile EntityType<FileSpace> class_;
	public static volatile SingularAttribute<FileSpace, Boolean> upgradeRequired;

	/**
	 * Each constant must match the name of its attribute field above, and of the entity property,
	 * or lookups by string will fail.
	 */
	public static final String ACTIVE = "active";
	public static final String READ_ONLY = "readOnly";
	public static final String ENCRYPTION_KEY = "encryptionKey";
	public static final String PRIORITY = "priority";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	public static final String CLUSTER_SIZE = "clusterSize";
	public static final String PATH = "path";
	public static final String RANDOM_ID = "randomId";
	public static final String EVACUATE = "evacuate";
	public static final String NAME = "name";
	public static final String MAX_BYTES = "maxBytes";
	public static final String CATEGORY = "category";
	public static final String FILE_CONTAINER = "fileContainer";
	public static final String UPGRADE_REQUIRED = "upgradeRequired";

}
