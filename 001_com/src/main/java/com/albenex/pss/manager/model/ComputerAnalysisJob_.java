/*
 * Holds the JPA static metamodel for ComputerAnalysisJob, so criteria queries can name its
 * persistent properties with type checking instead of bare strings. The persistence provider fills
 * the static attribute fields when it starts up; before that they are null. Only mapped properties
 * appear here, so the @Transient running flag, progress and upload list have no attribute, and the
 * id and other inherited attributes come from SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

@StaticMetamodel(ComputerAnalysisJob.class)
public abstract class ComputerAnalysisJob_ extends SerializableHibernateEntity_
{

	/**
	 * Volatile makes the values the provider assigns at startup visible to every thread reading
	 * them.
	 */
	public static volatile SingularAttribute<ComputerAnalysisJob, PssUserOrGroup> owner;
	public static volatile SingularAttribute<ComputerAnalysisJob, UUID> signature;
	public static volatile SingularAttribute<ComputerAnalysisJob, String> errorMessage;
	public static volatile SingularAttribute<ComputerAnalysisJob, ComputerAnalysisData> analysisResult;
	public static volatile SingularAttribute<ComputerAnalysisJob, ComputerAnalysisJob.AnalysisType> type;
	public static volatile SingularAttribute<ComputerAnalysisJob, Boolean> requiresTranscoding;
	public static volatile SingularAttribute<ComputerAnalysisJob, Date> jobDeletionTimeStamp;
	/**
	 * ListAttribute matches the ordered many-to-many list of videos rather than a single value.
	 */
	public static volatile ListAttribute<ComputerAnalysisJob, VideoFile> videoFiles;
	public static volatile SingularAttribute<ComputerAnalysisJob, Date> startTimeStamp;
	public static volatile SingularAttribute<ComputerAnalysisJob, Date> jobCreationTimeStamp;
	public static volatile SingularAttribute<ComputerAnalysisJob, Date> endTimeStamp;
	public static volatile SingularAttribute<ComputerAnalysisJob, ComputerAnalysisJob.AnalysisState> state;
	public static volatile EntityType<ComputerAnalysisJob> class_;
	public static volatile SingularAttribute<ComputerAnalysisJob, Date> jobCompletionTimeStamp;
	public static volatile SingularAttribute<ComputerAnalysisJob, Device> device;
	public static volatile SingularAttribute<ComputerAnalysisJob, Incident> incident;

	/**
	 * These string names must match the property names derived from the entity's getters, or
	 * string-based queries will fail to find the property.
	 */
	public static final String OWNER = "owner";
	public static final String SIGNATURE = "signature";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String ANALYSIS_RESULT = "analysisResult";
	public static final String TYPE = "type";
	public static final String REQUIRES_TRANSCODING = "requiresTranscoding";
	public static final String JOB_DELETION_TIME_STAMP = "jobDeletionTimeStamp";
	public static final String VIDEO_FILES = "videoFiles";
	public static final String START_TIME_STAMP = "startTimeStamp";
	public static final String JOB_CREATION_TIME_STAMP = "jobCreationTimeStamp";
	public static final String END_TIME_STAMP = "endTimeStamp";
	public static final String STATE = "state";
	public static final String JOB_COMPLETION_TIME_STAMP = "jobCompletionTimeStamp";
	public static final String DEVICE = "device";
	public static final String INCIDENT = "incident";

}
