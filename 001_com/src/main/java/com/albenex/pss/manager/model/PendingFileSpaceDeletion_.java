/*
 * Static JPA metamodel for PendingFileSpaceDeletion, with volatile attribute handles the provider
 * fills at startup and matching name constants.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PendingFileSpaceDeletion.class)
public abstract class PendingFileSpaceDeletion_ extends HibernateEntity_
{
    public static volatile SingularAttribute<PendingFileSpaceDeletion, String> path;
    /**
     * Boolean wrappers stand for the entity's primitive boolean properties.
     */
    public static volatile SingularAttribute<PendingFileSpaceDeletion, Boolean> canDefer;
    public static volatile SingularAttribute<PendingFileSpaceDeletion, FileSpace> fileSpace;
    public static volatile EntityType<PendingFileSpaceDeletion> class_;
    /**
     * Named directory because the entity's getter is isDirectory; criteria queries must use this
     * name.
     */
    public static volatile SingularAttribute<PendingFileSpaceDeletion, Boolean> directory;

    public static final String PATH = "path";
    public static final String CAN_DEFER = "canDefer";
    public static final String FILE_SPACE = "fileSpace";
    public static final String DIRECTORY = "directory";

}
