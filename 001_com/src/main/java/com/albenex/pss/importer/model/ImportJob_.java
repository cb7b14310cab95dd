/*
 * JPA static metamodel for ImportJob. The persistence provider fills the volatile attribute fields
 * when it starts, and typed criteria queries refer to them. The string constants give the same
 * property names for string-based queries. It lists no attributes for running, progress or the
 * space-reservation flag, since those are transient in ImportJob.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ImportJob.class)
public abstract class ImportJob_ extends SerializableHibernateEntity_ {

    /**
     * These fields are null until the persistence unit has initialised the metamodel, so queries
     * may use them only after startup.
     */
    public static volatile SingularAttribute<ImportJob, PssUserOrGroup> owner;
    public static volatile SingularAttribute<ImportJob, String> profileName;
    public static volatile SingularAttribute<ImportJob, String> signature;
    public static volatile SingularAttribute<ImportJob, ImportProfile> profile;
    public static volatile SingularAttribute<ImportJob, String> errorMessage;
    /**
     * mediaFiles is a ListAttribute because the mapped list is ordered by the idx column.
     */
    public static volatile ListAttribute<ImportJob, ImportMediaFile> mediaFiles;
    public static volatile SingularAttribute<ImportJob, Boolean> automatic;
    public static volatile SingularAttribute<ImportJob, Date> lastFailedTimeStamp;
    public static volatile SingularAttribute<ImportJob, Date> jobDeletionTimeStamp;
    public static volatile SingularAttribute<ImportJob, Integer> retries;
    public static volatile SingularAttribute<ImportJob, Date> jobCreationTimeStamp;
    public static volatile SingularAttribute<ImportJob, ImportJob.ImportJobState> state;
    /**
     * class_ gives the entity type itself, for use as a criteria query root.
     */
    public static volatile EntityType<ImportJob> class_;
    public static volatile SingularAttribute<ImportJob, Date> jobCompletionTimeStamp;
    public static volatile SingularAttribute<ImportJob, String> sourcePath;

    /**
     * Each constant must match the property name derived from the ImportJob getter. Renaming a
     * getter without updating its constant breaks any query built from the string.
     */
    public static final String OWNER = "owner";
    public static final String PROFILE_NAME = "profileName";
    public static final String SIGNATURE = "signature";
    public static final String PROFILE = "profile";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String MEDIA_FILES = "mediaFiles";
    public static final String AUTOMATIC = "automatic";
    public static final String LAST_FAILED_TIME_STAMP = "lastFailedTimeStamp";
    public static final String JOB_DELETION_TIME_STAMP = "jobDeletionTimeStamp";
    public static final String RETRIES = "retries";
    public static final String JOB_CREATION_TIME_STAMP = "jobCreationTimeStamp";
    public static final String STATE = "state";
    public static final String JOB_COMPLETION_TIME_STAMP = "jobCompletionTimeStamp";
    public static final String SOURCE_PATH = "sourcePath";


}
