/*
 * JPA static metamodel for VdsSiteExport: one typed attribute per persisted property, filled by
 * the persistence provider when it starts, plus string constants naming the same properties. The
 * lists include incremental, which has no mapping annotation and so is persisted by default. They
 * leave out originalRequest and the Transient helpers such as isMetadata and getLoggableId.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.VideoFile;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteExport.class)
public abstract class VdsSiteExport_ extends HibernateEntity_ {
	/**
	 * Static and volatile because the provider assigns them at runtime; until it does, they are
	 * null, so criteria code must run after the persistence unit has started.
	 */
	public static volatile SingularAttribute<VdsSiteExport, Boolean> incidentFlag;
	public static volatile SingularAttribute<VdsSiteExport, String> signature;
	public static volatile SingularAttribute<VdsSiteExport, ExportProfileType> exportProfileType;
	public static volatile SingularAttribute<VdsSiteExport, Boolean> incremental;
	public static volatile SingularAttribute<VdsSiteExport, Date> deletionTimeStamp;
	public static volatile SingularAttribute<VdsSiteExport, Integer> percentProcessed;
	public static volatile SingularAttribute<VdsSiteExport, String> statusMessage;
	public static volatile SingularAttribute<VdsSiteExport, ExportFailReason> exportFailCode;
	public static volatile SingularAttribute<VdsSiteExport, Boolean> createdAtSite;
	public static volatile SingularAttribute<VdsSiteExport, VdsSiteAccount> site;
	public static volatile SingularAttribute<VdsSiteExport, String> createdBy;
	public static volatile SingularAttribute<VdsSiteExport, String> siteExportSignature;
	public static volatile SingularAttribute<VdsSiteExport, VdsSiteExport.VdsSiteExportState> state;
	public static volatile SingularAttribute<VdsSiteExport, Date> creationTimeStamp;
	public static volatile SingularAttribute<VdsSiteExport, VideoFile> videoFile;
	public static volatile EntityType<VdsSiteExport> class_;
	public static volatile SingularAttribute<VdsSiteExport, Date> completionTimeStamp;
	/**
	 * Each value equals the matching attribute's name, so a query written with strings and one
	 * written with the typed attributes address the same property.
	 */
	public static final String INCIDENT_FLAG = "incidentFlag";
	public static final String SIGNATURE = "signature";
	public static final String EXPORT_PROFILE_TYPE = "exportProfileType";
	public static final String INCREMENTAL = "incremental";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	public static final String PERCENT_PROCESSED = "percentProcessed";
	public static final String STATUS_MESSAGE = "statusMessage";
	public static final String EXPORT_FAIL_CODE = "exportFailCode";
	public static final String CREATED_AT_SITE = "createdAtSite";
	public static final String SITE = "site";
	public static final String CREATED_BY = "createdBy";
	public static final String SITE_EXPORT_SIGNATURE = "siteExportSignature";
	public static final String STATE = "state";
	public static final String CREATION_TIME_STAMP = "creationTimeStamp";
	public static final String VIDEO_FILE = "videoFile";
	public static final String COMPLETION_TIME_STAMP = "completionTimeStamp";
}
