/*
 * JPA static metamodel for DeviceAuxFile. The persistence provider fills the volatile attribute
 * fields at startup, giving typed paths for criteria queries, and the string constants give the
 * same attribute names for string-based lookups. Each name must match a DeviceAuxFile property, so
 * renaming a property there means renaming it here too.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(DeviceAuxFile.class)
public abstract class DeviceAuxFile_ extends HibernateEntity_ {

	/**
	 * These fields stay null until the provider has initialised the metamodel.
	 */
	public static volatile SingularAttribute<DeviceAuxFile, Date> lastModifiedTimeStamp;
	public static volatile SingularAttribute<DeviceAuxFile, Long> size;
	public static volatile SingularAttribute<DeviceAuxFile, Boolean> contentOkay;
	public static volatile SingularAttribute<DeviceAuxFile, String> name;
	public static volatile SingularAttribute<DeviceAuxFile, FileSpace> fileSpace;
	public static volatile SingularAttribute<DeviceAuxFile, Date> downloadTimeStamp;
	public static volatile SingularAttribute<DeviceAuxFile, Date> deletionTimeStamp;
	public static volatile EntityType<DeviceAuxFile> class_;
	public static volatile SingularAttribute<DeviceAuxFile, Device> device;

	public static final String LAST_MODIFIED_TIME_STAMP = "lastModifiedTimeStamp";
	public static final String SIZE = "size";
	public static final String CONTENT_OKAY = "contentOkay";
	public static final String NAME = "name";
	public static final String FILE_SPACE = "fileSpace";
	public static final String DOWNLOAD_TIME_STAMP = "downloadTimeStamp";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	public static final String DEVICE = "device";

}
