/*
 * JPA static metamodel for the ExportRecording entity, extending the metamodel of its base entity
 * so that inherited attributes come from there. The persistence provider assigns the volatile
 * attribute fields when it starts, so they are null until then. The string constants name the same
 * attributes for use in criteria paths or query text.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

@StaticMetamodel(ExportRecording.class)
public abstract class ExportRecording_ extends SerializableHibernateEntity_ {
	/**
	 * Typed as a map attribute so that criteria queries can join on the video file entries by key
	 * and by value.
	 */
	public static volatile MapAttribute<ExportRecording, Long, ExportRecordingVideoFile> videoFiles;
	public static volatile SingularAttribute<ExportRecording, Date> recordingStartTimeStamp;
	public static volatile SingularAttribute<ExportRecording, Date> evidenceCompletionTimeStamp;
	public static volatile SingularAttribute<ExportRecording, Date> createdInEvidenceTimeStamp;
	public static volatile SingularAttribute<ExportRecording, String> evidenceId;
	public static volatile SingularAttribute<ExportRecording, Date> createdTimeStamp;
	public static volatile SingularAttribute<ExportRecording, ExportRecording.ExportRecordingState> state;
	public static volatile EntityType<ExportRecording> class_;
	public static volatile SingularAttribute<ExportRecording, Device> device;
	public static volatile SingularAttribute<ExportRecording, UUID> recordingIdentifier;
	public static volatile SingularAttribute<ExportRecording, Date> completionTimeStamp;

	/**
	 * Each constant must equal a property name derived from the entity's getters. Renaming a
	 * getter without updating its constant breaks any query that uses that constant.
	 */
	public static final String VIDEO_FILES = "videoFiles";
	public static final String RECORDING_START_TIME_STAMP = "recordingStartTimeStamp";
	public static final String EVIDENCE_COMPLETION_TIME_STAMP = "evidenceCompletionTimeStamp";
	public static final String CREATED_IN_EVIDENCE_TIME_STAMP = "createdInEvidenceTimeStamp";
	public static final String EVIDENCE_ID = "evidenceId";
	public static final String CREATED_TIME_STAMP = "createdTimeStamp";
	public static final String STATE = "state";
	public static final String DEVICE = "device";
	public static final String RECORDING_IDENTIFIER = "recordingIdentifier";
	public static final String COMPLETION_TIME_STAMP = "completionTimeStamp";
}
