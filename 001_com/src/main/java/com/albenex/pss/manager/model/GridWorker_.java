/*
 * Static JPA metamodel for GridWorker. It provides typed attribute handles for Criteria queries
 * and string constants that name the same attributes. The persistence provider assigns each static
 * attribute field when the persistence unit starts. Before then they are null, so any criteria
 * code that reads them must run after initialisation. Attributes declared on the parent entity
 * type come from SerializableHibernateEntity_, which this class extends.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

/**
 * The annotation ties this class to GridWorker, which is how the provider knows whose attributes
 * to inject into these fields.
 */
@StaticMetamodel(GridWorker.class)
public abstract class GridWorker_ extends SerializableHibernateEntity_ {

	/**
	 * Volatile so that the values the provider writes at startup are seen by every thread that
	 * later builds a query.
	 */
	public static volatile SingularAttribute<GridWorker, Boolean> importer;
	public static volatile SingularAttribute<GridWorker, Long> downloadLimit;
	public static volatile SingularAttribute<GridWorker, Boolean> ccUpload;
	public static volatile SingularAttribute<GridWorker, Integer> codecServers;
	public static volatile SingularAttribute<GridWorker, String> downloadAddress;
	public static volatile SingularAttribute<GridWorker, Integer> exportRunners;
	public static volatile SingularAttribute<GridWorker, GridWorkerHardwareAccelerationConfig> exportHardwareAcceleration;
	public static volatile SingularAttribute<GridWorker, Boolean> media;
	public static volatile SingularAttribute<GridWorker, Boolean> enabled;
	public static volatile SingularAttribute<GridWorker, Instant> lastConnectionTimestamp;
	public static volatile SingularAttribute<GridWorker, String> mediaAddress;
	public static volatile SingularAttribute<GridWorker, Boolean> download;
	/**
	 * A set-valued attribute, so a join through it reaches each GridCore of a worker rather than a
	 * single value.
	 */
	public static volatile SetAttribute<GridWorker, GridCore> cores;
	public static volatile SingularAttribute<GridWorker, String> webUri;
	public static volatile SingularAttribute<GridWorker, Integer> ccUploadRunners;
	public static volatile SingularAttribute<GridWorker, String> name;
	public static volatile SingularAttribute<GridWorker, Boolean> useAffinity;
	public static volatile SingularAttribute<GridWorker, Integer> importProbeRunners;
	/**
	 * The entity type itself, for code that inspects GridWorker's attributes at run time instead
	 * of naming them.
	 */
	public static volatile EntityType<GridWorker> class_;
	public static volatile SingularAttribute<GridWorker, Boolean> export;
	public static volatile SingularAttribute<GridWorker, Integer> importPipeRunners;
	public static volatile SingularAttribute<GridWorker, Instant> firstConnectionTimestamp;

	/**
	 * Each constant equals its field's name, so string-based calls such as
	 * root.get(GridWorker_.NAME) refer to the same property; renaming a property means changing
	 * both.
	 */
	public static final String IMPORTER = "importer";
	public static final String DOWNLOAD_LIMIT = "downloadLimit";
	public static final String CC_UPLOAD = "ccUpload";
	public static final String CODEC_SERVERS = "codecServers";
	public static final String DOWNLOAD_ADDRESS = "downloadAddress";
	public static final String EXPORT_RUNNERS = "exportRunners";
	public static final String EXPORT_HARDWARE_ACCELERATION = "exportHardwareAcceleration";
	public static final String MEDIA = "media";
	public static final String ENABLED = "enabled";
	public static final String LAST_CONNECTION_TIMESTAMP = "lastConnectionTimestamp";
	public static final String MEDIA_ADDRESS = "mediaAddress";
	public static final String DOWNLOAD = "download";
	public static final String CORES = "cores";
	public static final String WEB_URI = "webUri";
	public static final String CC_UPLOAD_RUNNERS = "ccUploadRunners";
	public static final String NAME = "name";
	public static final String USE_AFFINITY = "useAffinity";
	public static final String IMPORT_PROBE_RUNNERS = "importProbeRunners";
	public static final String EXPORT = "export";
	public static final String IMPORT_PIPE_RUNNERS = "importPipeRunners";
	public static final String FIRST_CONNECTION_TIMESTAMP = "firstConnectionTimestamp";

}
