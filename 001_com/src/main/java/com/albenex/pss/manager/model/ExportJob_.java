/*
 * Static JPA metamodel for the ExportJob entity, extending the metamodel of its
 * SerializableHibernateEntity base. The persistence provider fills in the volatile attribute
 * fields when it starts. These give type-safe handles for criteria queries on each persistent
 * field, while the String constants carry the same names for queries built from attribute names.
 * Each attribute field stays null until the provider has initialized this class, so none should be
 * read before persistence bootstrap.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ExportJob.class)
public abstract class ExportJob_ extends SerializableHibernateEntity_ {

   /**
    * Declared volatile so that values written during the provider's initialization are visible to
    * threads that read them later.
    */
   public static volatile SingularAttribute<ExportJob, String> signature;
   public static volatile SingularAttribute<ExportJob, String> description;
   /**
    * Clip ids are modelled as one array-valued singular attribute, not a collection, so criteria
    * queries treat them as a single value and cannot join into them.
    */
   public static volatile SingularAttribute<ExportJob, Long[]> selectedClipIds;
   public static volatile SingularAttribute<ExportJob, FileSpace> fileSpace;
   public static volatile SingularAttribute<ExportJob, String> downloadFilename;
   public static volatile SingularAttribute<ExportJob, CCVaultUploadRecord> ccVaultIncidentUploadRecord;
   public static volatile SingularAttribute<ExportJob, String> nonFilespaceDirName;
   public static volatile SingularAttribute<ExportJob, Boolean> transientJob;
   public static volatile SingularAttribute<ExportJob, String> externalIdentifier;
   /**
    * The job's enum state; ExportJobFilter groups these values into pending, running, succeeded
    * and failed.
    */
   public static volatile SingularAttribute<ExportJob, ExportJob.ExportJobState> state;
   /**
    * Handle for the entity type itself, for places where the metamodel API asks for the managed
    * type.
    */
   public static volatile EntityType<ExportJob> class_;
   public static volatile SingularAttribute<ExportJob, Date> jobCompletionTimeStamp;
   /**
    * Ordered child collections use ListAttribute, which criteria queries can join.
    */
   public static volatile ListAttribute<ExportJob, ExportJobExportFile> exportFiles;
   public static volatile SingularAttribute<ExportJob, Long> metadataVersionWindowStart;
   public static volatile SingularAttribute<ExportJob, PssUserOrGroup> owner;
   public static volatile ListAttribute<ExportJob, ExportJobUploadFile> uploadFiles;
   public static volatile SingularAttribute<ExportJob, ExportProfile> profile;
   public static volatile SingularAttribute<ExportJob, String> errorMessage;
   public static volatile SingularAttribute<ExportJob, Boolean> automatic;
   public static volatile SingularAttribute<ExportJob, ExportJob.ExportJobPriority> priority;
   public static volatile SingularAttribute<ExportJob, String> url;
   public static volatile SingularAttribute<ExportJob, Date> jobDeletionTimeStamp;
   public static volatile SingularAttribute<ExportJob, Long> size;
   public static volatile SingularAttribute<ExportJob, String> createdBy;
   /**
    * Creation and completion timestamps are java.util.Date values, matching the Date comparisons
    * that ExportJobFilter uses for its time windows.
    */
   public static volatile SingularAttribute<ExportJob, Date> jobCreationTimeStamp;
   public static volatile SingularAttribute<ExportJob, ExportRecording> exportRecording;
   public static volatile SingularAttribute<ExportJob, VideoFile> videoFile;
   public static volatile SingularAttribute<ExportJob, Incident> incident;
   public static volatile SingularAttribute<ExportJob, String> errorStack;
   public static volatile SingularAttribute<ExportJob, Long> contentFlags;
   public static volatile SingularAttribute<ExportJob, Date> retryAfterTimeStamp;
   public static volatile SingularAttribute<ExportJob, Integer> failedRetryCount;
   /**
    * Each string must equal the entity's field name exactly, because queries resolve attributes
    * through these strings; renaming a field means changing the matching constant too.
    */
   public static final String SIGNATURE = "signature";
   public static final String DESCRIPTION = "description";
   public static final String SELECTED_CLIP_IDS = "selectedClipIds";
   public static final String FILE_SPACE = "fileSpace";
   public static final String DOWNLOAD_FILENAME = "downloadFilename";
   public static final String CC_VAULT_INCIDENT_UPLOAD_RECORD = "ccVaultIncidentUploadRecord";
   public static final String TRANSIENT_JOB = "transientJob";
   public static final String EXTERNAL_IDENTIFIER = "externalIdentifier";
   public static final String STATE = "state";
   public static final String JOB_COMPLETION_TIME_STAMP = "jobCompletionTimeStamp";
   public static final String EXPORT_FILES = "exportFiles";
   public static final String METADATA_VERSION_WINDOW_START = "metadataVersionWindowStart";
   public static final String OWNER = "owner";
   public static final String UPLOAD_FILES = "uploadFiles";
   public static final String NON_FILESPACE_DIR_NAME = "nonFilespaceDirName";
   public static final String PROFILE = "profile";
   public static final String ERROR_MESSAGE = "errorMessage";
   public static final String AUTOMATIC = "automatic";
   public static final String CC_VAULT_IDS = "ccVaultIds";
   public static final String PRIORITY = "priority";
   public static final String URL = "url";
   public static final String JOB_DELETION_TIME_STAMP = "jobDeletionTimeStamp";
   public static final String SIZE = "size";
   public static final String CREATED_BY = "createdBy";
   public static final String JOB_CREATION_TIME_STAMP = "jobCreationTimeStamp";
   public static final String EXPORT_RECORDING = "exportRecording";
   public static final String VIDEO_FILE = "videoFile";
   public static final String INCIDENT = "incident";
   public static final String ERROR_STACK = "errorStack";
   public static final String CONTENT_FLAGS = "contentFlags";
   public static final String RETRY_AFTER_TIME_STAMP = "retryAfterTimeStamp";
   public static final String FAILED_RETRY_COUNT = "failedRetryCount";

}
