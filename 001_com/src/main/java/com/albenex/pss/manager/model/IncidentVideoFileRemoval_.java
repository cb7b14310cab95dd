/*
 * Static JPA metamodel for IncidentVideoFileRemoval, listing its five persistent attributes as
 * typed handles and their names as string constants for criteria queries. The provider populates
 * the handles at startup, and they are null until then.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

/**
 * This subclass extends the metamodel for {@link com.albenex.pss.manager.model.IncidentVideoFileRemoval}.
 */
@StaticMetamodel(IncidentVideoFileRemoval.class)
public abstract class IncidentVideoFileRemoval_ extends HibernateEntity_
{
    /**
     * The recording handles point at the copied details, so queries on them avoid joining through
     * videoFile.
     */
    public static volatile SingularAttribute<IncidentVideoFileRemoval, Device> recordingDevice;
    public static volatile SingularAttribute<IncidentVideoFileRemoval, Date> recordingStartTimeStamp;
    public static volatile SingularAttribute<IncidentVideoFileRemoval, Date> removedFromIncidentTime;
    public static volatile SingularAttribute<IncidentVideoFileRemoval, VideoFile> videoFile;

    public static volatile EntityType<IncidentVideoFileRemoval> class_;

    public static volatile SingularAttribute<IncidentVideoFileRemoval, UUID> recordingIdentifier;

    public static final String RECORDING_DEVICE = "recordingDevice";

    public static final String RECORDING_START_TIME_STAMP = "recordingStartTimeStamp";

    public static final String REMOVED_FROM_INCIDENT_TIME = "removedFromIncidentTime";

    public static final String VIDEO_FILE = "videoFile";

    public static final String RECORDING_IDENTIFIER = "recordingIdentifier";
}
