/*
 * The JPA static metamodel for DeviceImage. The persistence provider fills the volatile attribute
 * fields at startup so that criteria queries can refer to properties with type checks. The string
 * constants give the same property names for string-based lookups.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(DeviceImage.class)
public abstract class DeviceImage_ extends SerializableHibernateEntity_ {

    public static volatile SingularAttribute<DeviceImage, String> imageVersion;
    public static volatile SingularAttribute<DeviceImage, Boolean> isDefault;
    public static volatile SingularAttribute<DeviceImage, String> imageId;
    public static volatile SingularAttribute<DeviceImage, AttachedFile> imageFile;
    public static volatile SingularAttribute<DeviceImage, String> name;
    public static volatile SingularAttribute<DeviceImage, String[]> hwRevisions;
    public static volatile SingularAttribute<DeviceImage, Date> deletionTimeStamp;
    /**
     * Refers to the DeviceImage entity type itself, not to one of its attributes.
     */
    public static volatile EntityType<DeviceImage> class_;
    public static volatile SingularAttribute<DeviceImage, DeviceImage.DeviceImageType> imageType;

    /**
     * Each constant must equal the property name implied by the matching getter, e.g. getIsDefault
     * gives "isDefault".
     */
    public static final String IMAGE_VERSION = "imageVersion";
    public static final String IS_DEFAULT = "isDefault";
    public static final String IMAGE_ID = "imageId";
    public static final String IMAGE_FILE = "imageFile";
    public static final String NAME = "name";
    public static final String HW_REVISIONS = "hwRevisions";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
    public static final String IMAGE_TYPE = "imageType";

}
