/*
 * JPA static metamodel for ExportRecordingVideoFile. The provider fills in the volatile attribute
 * fields at startup for type-checked criteria queries, and the string constants give the same
 * attribute names for queries built by name.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExportRecordingVideoFile.class)
public abstract class ExportRecordingVideoFile_ {
	public static volatile SingularAttribute<ExportRecordingVideoFile, Integer> index;
	public static volatile SingularAttribute<ExportRecordingVideoFile, ExportRecordingVideoFile.ExportRecordingFileState> state;
	public static volatile EmbeddableType<ExportRecordingVideoFile> class_;
	public static volatile SingularAttribute<ExportRecordingVideoFile, Boolean> endOfRecording;
	public static volatile SingularAttribute<ExportRecordingVideoFile, Long> videoFileId;
	public static volatile SingularAttribute<ExportRecordingVideoFile, Boolean> multi;

	/**
	 * These must match the property names from ExportRecordingVideoFile's getters, because that
	 * class uses property access.
	 */
	public static final String INDEX = "index";
	public static final String STATE = "state";
	public static final String END_OF_RECORDING = "endOfRecording";
	public static final String VIDEO_FILE_ID = "videoFileId";
	public static final String MULTI = "multi";
}
